/*
 * Fetches the in-app and inbox campaign payload, falling back to a cached copy, then stores it and
 * splits the campaigns by type. fetchResponse starts a remote fetch and, if a cached result
 * exists, a second job that returns it after delayMillis; both are handed to DeferredAwaiter. The
 * public fetch methods run that on the scope, and for successful results that carry a latency they
 * persist the exit push and campaigns before invoking any callback. A single shared instance is
 * built through getInstance.
 */
package com.minevel.aiqua.sdk

import android.app.Application
import android.content.SharedPreferences
import app.json.optJSONObjects
import com.minevel.aiqua.sdk.event.Result
import com.minevel.aiqua.sdk.inapp.InAppRepository
import com.minevel.aiqua.sdk.inapp.SdkPrefs
import com.minevel.aiqua.sdk.coroutine.DeferredAwaiter
import com.minevel.aideal.ManifestReader
import com.minevel.common.CacheStorage
import com.syleza.sdk.AiqInbox
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONObject

internal class InAppSyncManager(
    private val application: Application,
    private val inAppRepository: InAppRepository,
    private val preferenceRepository: SdkPrefs,
    private val sharedPreferences: SharedPreferences,
    private val inApp: InAppManager,
    private val scope: CoroutineScope = GlobalScope,
    private val delayMillis: Long = 10000L,
) {

    suspend fun fetchResponse(isInitialFetch: Boolean): Result<JSONObject> {

        val appId = sharedPreferences.getString("appId", "") ?: ""
        val userId = Logger.userId(application).toString()
        val debugMode = SdkConfig.debugMode
        // True when no "fep" value is stored yet (missing or empty), so the server is asked for a
        // first exit push only once.
        val needsFirstExitPush = sharedPreferences.getString("fep", "")?.isEmpty() ?: true
        // Compares against 86,400,000 ms; a user id created 3 hours ago gives 10,800,000 ms, so
        // isNewUser is true.
        val isNewUser = (System.currentTimeMillis() - preferenceRepository.userIdCreateTime) < 24 * 60 * 60 * 1000

        // Launch remote fetch
        val jobs = mutableListOf<Deferred<Result<JSONObject>>>()

        jobs += scope.async {
            inAppRepository.fetchInApp(appId, userId, debugMode, needsFirstExitPush,isNewUser, isInitialFetch)
        }

        // Load cached result as backup
        val cacheResult = inAppRepository.loadFromCache(appId, userId, debugMode, needsFirstExitPush, isNewUser)

        // Only launch cache job if cache exists
        if (cacheResult != null) {
            // The cache job only completes after delayMillis (10 s by default), so the remote
            // fetch has that long to finish first.
            jobs += scope.async {
                delay(delayMillis) // gives the remote fetch priority
                cacheResult
            }
        }

        // Await the launched jobs
        val remoteResult = DeferredAwaiter.await(jobs)

        // Fall back to cache if the awaited result is an error and cache exists
        return when {
            // A remote error is replaced by the cached result whenever one was loaded, even if the
            // awaited job already returned it.
            remoteResult is Result.Error && cacheResult != null -> cacheResult
            else -> remoteResult
        }
    }

    fun fetch(isInitialFetch: Boolean) {
        fetchAsync(isInitialFetch, null)
    }

    fun fetchWithCallback(isInitialFetch: Boolean, callback: ResultCallback<JSONObject>) {
        fetchAsync(isInitialFetch) { result ->
            callback.onResult(result)
        }
    }

    fun fetchAsync(isInitialFetch: Boolean, callback: ((Result<JSONObject>) -> Unit)?) {
        scope.launch {
            val result = fetchResponse(isInitialFetch)
            // Only successful results with a non-null latency are saved and split into campaigns;
            // every result, including errors, still reaches the callback.
            if (result is Result.Success && result.latency != null) {
                saveFirstExitPush(result.data)
                processCampaigns(result.data)
            }
            callback?.invoke(result)
        }
    }

    private fun saveFirstExitPush(jsonObject: JSONObject) {
        val firstExitPush = sharedPreferences.getString("fep", "")
        try {
            InAppStore.save(application, jsonObject)
            // The exit push is stored only when nothing is saved under "fep" yet, so later
            // responses never overwrite the first one.
            if (firstExitPush.isNullOrEmpty() && jsonObject.has("exit-push")) {
                val firstExitObj =  jsonObject.optJSONObject("exit-push")
                Logger.log(LogLevel.DEBUG, TAG,"First exit push message: $firstExitObj")
                val edit = sharedPreferences.edit()
                edit.putString("fep", firstExitObj.toString())
                edit.apply()
            }
        } catch (e: Exception) {
            Logger.log(LogLevel.DEBUG, TAG, "Exception in fetch/add first exit push: %s", e)
        }
    }

    private fun processCampaigns(jsonObject: JSONObject) {
        val inAppObject = jsonObject.optJSONObject("inapp")
        val camps: List<JSONObject> = inAppObject.optJSONObjects("campaigns")

        val campList = mutableListOf<JSONObject>()
        val recordInbox = hashMapOf<String, AiqInbox>()

        for (campaign in camps) {
            val inAppData = campaign.optJSONObject("inApp")
            // Type 4 campaigns become inbox records and every other type goes to InAppManager; a
            // type 4 campaign that is skipped below is dropped, not passed to campList.
            if(inAppData.optInt("type") == 4) {
                // Once AiqInbox.recordLimit records are collected, the remaining type 4 campaigns
                // are ignored.
                if(recordInbox.size >= AiqInbox.recordLimit)
                    continue
                val currentTime = System.currentTimeMillis()
                val startTime = campaign.optJSONObject("inApp").optLong("startTime")
                val endTime = campaign.optJSONObject("inApp").optLong("endTime")
                // startTime and endTime are in seconds and are scaled to milliseconds, so a
                // campaign counts only while start ≤ now < end, for example startTime 100 means
                // from 100,000 ms.
                if(currentTime < startTime * 1000 || System.currentTimeMillis() >= endTime * 1000)
                    continue
                val notificationId = inAppData.optLong("notificationId").toString()
                val aiqInbox = AiqInbox.getAiqInbox(campaign)
                // A later campaign with the same notificationId replaces the earlier entry.
                recordInbox[notificationId] = aiqInbox
            } else campList.add(campaign)
        }
        inApp.setCampaigns(campList)
        AiqInbox.updateInboxes(application, recordInbox)
    }

    companion object {
        private const val TAG = "InAppSyncManager"

        @Volatile
        private var INSTANCE: InAppSyncManager? = null

        @JvmStatic
        fun getInstance(application: Application): InAppSyncManager {
            // Double-checked locking: the volatile read skips the lock once an instance exists,
            // and the check inside synchronized keeps concurrent callers from creating two
            // instances.
            return INSTANCE ?: synchronized(this) {
                val cacheStorage = CacheStorage(application)
                val inAppRepository = InAppRepository(cacheStorage, baseUrl = ManifestReader(application).dataUrl)
                val preferenceRepository = SdkPrefs(application)
                val sharedPreferences = Logger.sharedPreferences(application)
                val inApp = InAppManager.getInstance(application)
                INSTANCE ?: InAppSyncManager(
                    application,
                    inAppRepository,
                    preferenceRepository,
                    sharedPreferences,
                    inApp
                ).also { INSTANCE = it }
            }
        }
    }
}
