/*
 * Parses a JSON string into an event argument with an optional id, a required event name, and data
 * read as a JSON object, a JSON array or plain text.
 */
package com.minevel.aideal.model

import android.util.Log
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

internal class EmitArgFromWebView private constructor(
    val id: String? = null,
    val event: String,
    val data: Any? = null
) {

    companion object {
        /**
         * Instead of throwing, it logs a warning and returns null when the string is not a JSON
         * object or has no event key.
         */
        fun fromString(argString: String) = try {
            val jo = JSONObject(argString)
            EmitArgFromWebView(
                jo.optString("id", null),
                jo.getString("event"),
                parseJSON(jo.optString("data"))
            )
        } catch (e: Exception) {
            Log.w("AiDeal", e.message.toString())
            null
        }

        // Tries a JSON object, then a JSON array, and falls back to the raw string
        private fun parseJSON(json: String?): Any? {
            // A missing data key gives an empty string from optString, which becomes null here.
            if (json.isNullOrEmpty()) return null
            try {
                return JSONObject(json)
            } catch (e: JSONException) {
                try {
                    return JSONArray(json)
                } catch (e: JSONException) {
                    return json
                }
            }
        }
    }
}
