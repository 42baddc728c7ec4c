/*
 * Overwrites the single saved in-app response, stored as JSON text, in the SDK preferences file
 * that Logger opens.
 */
package com.minevel.aiqua.sdk

import android.content.Context
import androidx.core.content.edit
import org.json.JSONObject

/** Keeps the latest in-app response. */
object InAppStore {
    private const val KEY = "inAppResponse"

    @JvmStatic
    fun save(context: Context, json: JSONObject) {
        Logger.sharedPreferences(context).edit { putString(KEY, json.toString()) }
    }
}
