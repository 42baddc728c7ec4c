/*
 * Maps the SDK's two log levels to the priority that Log.println receives.
 */
package com.minevel.aiqua.sdk

import android.util.Log

/** The Android log priority of each level. */
enum class LogLevel(val priority: Int) {
    DEBUG(Log.DEBUG),
    ERROR(Log.ERROR),
}
