/*
 * Defines a warning sink, a process-wide registry that passes each warning to every registered
 * sink in order, and a sink that writes to the Android log at warning level.
 */
package com.minevel.common

import android.util.Log
import java.util.concurrent.CopyOnWriteArrayList

/**
 * A sink for the SDK's warnings. Loggers hands each message to every logger added to it.
 */
interface MinevelLogger {
    fun w(message: String)

    object Loggers {
        // The copy-on-write list lets loggers be added while a warning is being dispatched. A
        // logger added twice receives each warning twice.
        private val loggers = CopyOnWriteArrayList<MinevelLogger>()

        fun addLogger(logger: MinevelLogger) {
            loggers.add(logger)
        }

        fun w(message: String) {
            loggers.forEach { it.w(message) }
        }
    }

    /**
     * Writes to the Android log.
     */
    class ShareLogger : MinevelLogger {
        override fun w(message: String) {
            Log.w(TAG, message)
        }

        private companion object {
            const val TAG = "AiDeal"
        }
    }
}
