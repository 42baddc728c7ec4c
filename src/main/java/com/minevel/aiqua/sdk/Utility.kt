/*
 * Stateless helpers: a SHA-256 hex digest, plus typed writes, reads and clearing of the
 * preferences file shared with Logger.
 */
package com.minevel.aiqua.sdk

import android.content.Context
import androidx.core.content.edit
import java.security.MessageDigest

/** Hashing and the SDK's preferences (Logger.sharedPreferences). */
object Utility {
    /**
     * Each byte becomes two lowercase hex digits, negatives included (-1 becomes ff), so the
     * result is always 64 characters.
     */
    @JvmStatic
    fun sha256hash(text: String): String =
        MessageDigest.getInstance("SHA-256").digest(text.toByteArray()).joinToString("") { "%02x".format(it) }

    @JvmStatic
    fun clearPreferences(context: Context) {
        Logger.sharedPreferences(context).edit { clear() }
    }

    /**
     * Supports only String, Long, Int and Boolean. A value is read back through getPreference with
     * an unchecked cast, so the default passed there must have the same type the value was put
     * with.
     */
    @JvmStatic
    fun putPreference(key: String, value: Any, context: Context) {
        Logger.sharedPreferences(context).edit {
            // An unsupported type throws inside the edit block, before apply runs, so nothing is
            // written.
            when (value) {
                is String -> putString(key, value)
                is Long -> putLong(key, value)
                is Int -> putInt(key, value)
                is Boolean -> putBoolean(key, value)
                else -> throw IllegalArgumentException("Unsupported preference type: ${value::class.java}")
            }
        }
    }

    /** The stored value, or [defValue] when the key is unset. */
    @JvmStatic
    @Suppress("UNCHECKED_CAST")
    fun <T> getPreference(context: Context, key: String, defValue: T): T =
        (Logger.sharedPreferences(context).all[key] ?: defValue) as T
}
