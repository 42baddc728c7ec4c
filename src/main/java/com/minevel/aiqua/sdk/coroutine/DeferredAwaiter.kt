/*
 * Suspends until one of several Deferred Result jobs succeeds. Thrown exceptions are turned into
 * Result.Error, so every job sends exactly one result to a shared channel.
 */
package com.minevel.aiqua.sdk.coroutine

import com.minevel.aiqua.sdk.event.Result
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

object DeferredAwaiter {
    /**
     * Races the jobs: the first successful result wins and the others are cancelled. When none
     * succeeds, the error of the last job to finish is returned.
     */
    suspend fun <T> await(jobs: List<Deferred<Result<T>>>): Result<T> = coroutineScope {
        // The capacity equals the job count, so every watcher can send without suspending, even
        // after the loop has returned.
        val results = Channel<Result<T>>(jobs.size)
        val watchers = jobs.map { job ->
            launch {
                results.send(
                    try {
                        job.await()
                    } catch (e: Exception) {
                        Result.Error(e)
                    }
                )
            }
        }
        // With an empty list the loop never runs and this error is returned. Example: A fails,
        // then B succeeds, so B is returned and C, still running, is cancelled.
        var last: Result<T> = Result.Error(NoSuchElementException("No jobs to await"))
        repeat(jobs.size) {
            val result = results.receive()
            if (result is Result.Success) {
                watchers.forEach { it.cancel() }
                jobs.forEach { it.cancel() }
                return@coroutineScope result
            }
            last = result
        }
        last
    }
}
