package com.minevel.aiqua.sdk.inapp

import android.net.Uri
import com.minevel.aiqua.sdk.HttpClient
import com.minevel.aiqua.sdk.JsonResponseParser
import com.minevel.aiqua.sdk.Utility
import com.minevel.aiqua.sdk.event.Result
import com.minevel.common.CacheStorage
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.net.URL
import java.util.concurrent.Executor
import java.util.concurrent.Executors
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine

internal const val BASE_URL = "https://users.data-service.example/aiq-data"

private const val CACHE_TTL_IN_SECONDS = 300

/*
 * Fetches the in-app JSON from the network and persists/loads it from CacheStorage.
 *
 * Thread safety:
 *  - [fetchInApp] can be called from any thread. It switches to [dispatcher]
 *    and serialises concurrent calls with a mutex.
 *  - [loadFromCache] performs a single cache read, ignoring the TTL, without
 *    taking the mutex.
 */
internal class InAppRepository(
    private val cacheStorage: CacheStorage,
    private val dispatcher: CoroutineDispatcher = Dispatchers.IO,
    private val httpClient: HttpClient = HttpClient(),
    private val executor: Executor = Executors.newSingleThreadExecutor(),
    /** Replaces BASE_URL when set. */
    private val baseUrl: String? = null
) {
    /**
     * Each run resumes the continuation once, with the parsed JSON or the thrown exception.
     */
    private class FetchTask(
        private val continuation: Continuation<JSONObject>,
        private val repository: InAppRepository,
        private val url: URL
    ) : Runnable {
        override fun run() {
            try {
                continuation.resume(repository.httpClient.fetch(url, JsonResponseParser()))
            } catch (e: Exception) {
                continuation.resumeWithException(e)
            }
        }
    }

    /*
     * Serialises cache reads, network fetches and cache updates across
     * concurrent [fetchInApp] calls.
     */
    private val mutex = Mutex()

    // --- URL / cache key --- //

    private fun cacheKey(url: URL): String {
        // Only the first 8 characters of the hash go into the key after "in_app_".
        val hash = Utility.sha256hash(url.toString())
        return "in_app_" + hash.take(8)
    }

    /**
     * Parameters are appended in a fixed order, so equal inputs give an equal URL and cache key.
     * exitPush is omitted when false rather than sent as "0".
     */
    private fun buildUrl(
        appId: String,
        userId: String,
        pushNotifications: Boolean,
        exitPush: Boolean,
        firstTime: Boolean
    ): URL = Uri.parse(baseUrl ?: BASE_URL).buildUpon()
        .appendQueryParameter("device", "android")
        .appendQueryParameter("appId", appId)
        .appendQueryParameter("userId", userId)
        .appendQueryParameter("inapp", "1")
        .appendQueryParameter("pushNotifications", if (pushNotifications) "1" else "0").also { uriBuilder ->
            if (exitPush) uriBuilder.appendQueryParameter("exitPush", "1")
        }
        .appendQueryParameter("firstTime", if (firstTime) "1" else "0")
        .build().toString().let { URL(it) }

    // --- Cache I/O --- //

    private fun readCache(url: URL, ignoreTTL: Boolean = false) =
        cacheStorage.getJSONObject(cacheKey(url), null, ignoreTTL)

    /**
     * Entries expire after 300 seconds for reads that enforce the TTL.
     */
    private fun writeCache(url: URL, json: JSONObject) =
        cacheStorage.putJSONObject(cacheKey(url), json, CACHE_TTL_IN_SECONDS)

    // --- Public API --- //

    /**
     * Fetches the in-app payload from the server and transparently updates the
     * cache on success.
     *
     * - Acquires [mutex] for its full duration, serialising concurrent callers.
     * - Dispatches to [dispatcher] internally; safe to call from any thread.
     * - Unless [forceRefresh] is set, cache hits are served with the TTL enforced.
     *
     * @return [Result.Success] with the JSON and latency (ms, null for cache hits), or
     *         [Result.Error] on network/parse failure.
     */
    suspend fun fetchInApp(
        appId: String,
        userId: String,
        pushNotifications: Boolean,
        exitPush: Boolean,
        firstTime: Boolean,
        forceRefresh: Boolean
    ): Result<JSONObject> = withContext(dispatcher) {
        val url = buildUrl(appId, userId, pushNotifications, exitPush, firstTime)

        // Holding the lock across the cache check, fetch and write means a caller waiting on the
        // lock finds the fresh entry instead of fetching again.
        mutex.withLock {
            try {
                if (!forceRefresh) {
                    val cached = readCache(url)
                    if (cached != null) {
                        // withLock still releases the mutex on this early return. A null latency
                        // marks a cache hit.
                        return@withContext Result.Success(cached, null)
                    }
                }
                val fetchStart = System.currentTimeMillis()
                val json = fetchFromNetwork(url)
                // Latency includes time queued on the executor, not just the request itself.
                val latencyMs = System.currentTimeMillis() - fetchStart
                // The cache is written only after a successful fetch. A failing write also yields
                // Result.Error.
                writeCache(url, json)
                Result.Success(json, latencyMs)
            } catch (e: Exception) {
                Result.Error(e)
            }
        }
    }

    /*
     * Fetches the JSON on [executor], resuming with the result or with any
     * network/parse error.
     */
    private suspend fun fetchFromNetwork(url: URL): JSONObject = suspendCoroutine { continuation ->
        executor.execute(FetchTask(continuation, this, url))
    }

    /*
     * Returns the cached in-app payload for the given parameters, ignoring the
     * TTL, or null if nothing is cached.
     */
    fun loadFromCache(
        appId: String,
        userId: String,
        pushNotifications: Boolean,
        exitPush: Boolean,
        firstTime: Boolean
    ): Result<JSONObject>? {
        val url = buildUrl(appId, userId, pushNotifications, exitPush, firstTime)
        // Passing true returns entries even after their TTL has passed.
        readCache(url, true)?.let {
            return Result.Success(it, null)
        }
        return null
    }
}
