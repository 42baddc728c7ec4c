package com.minevel.aiqua.sdk.coroutine

import com.minevel.aiqua.sdk.event.Result2
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

object DeferredAwaiter {
    /**
     * Races the jobs: the first successful result wins and the others are cancelled. When none
     * succeeds, the error of the last job to finish is returned.
     */
    suspend fun <T> await(jobs: List<Deferred<Result2<T>>>): Result2<T> = coroutineScope {
        val results = Channel<Result2<T>>(jobs.size)
        val watchers = jobs.map { job ->
            launch {
                results.send(
                    try {
                        job.await()
                    } catch (e: Exception) {
                        Result2.Error(e)
                    }
                )
            }
        }
        var last: Result2<T> = Result2.Error(NoSuchElementException("No jobs to await"))
        repeat(jobs.size) {
            val result = results.receive()
            if (result is Result2.Success) {
                watchers.forEach { it.cancel() }
                jobs.forEach { it.cancel() }
                return@coroutineScope result
            }
            last = result
        }
        last
    }
}
