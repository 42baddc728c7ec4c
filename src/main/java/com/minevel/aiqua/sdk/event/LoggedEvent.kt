/*
 * Records a named event with its timestamp and optional JSON parameters. The secondary constructor
 * builds those parameters from a raw string, and a null string gives null parameters without any
 * parsing.
 */
package com.minevel.aiqua.sdk.event

import com.minevel.aiqua.sdk.LogLevel
import com.minevel.aiqua.sdk.Logger
import org.json.JSONException
import org.json.JSONObject

data class LoggedEvent(
    val name: String,
    val timestamp: Long,
    val parameters: JSONObject?
) {

    // Malformed parameter JSON is logged and treated as absent
    @Throws(JSONException::class)
    constructor(
        name: String,
        timestamp: Long,
        jsonString: String?
    ) : this(
        name,
        timestamp,
        try {
            jsonString?.let { JSONObject(it) }
        } catch (e: JSONException) {
            Logger.log(
                LogLevel.DEBUG,
                "LoggedEventDbAdapter",
                "Invalid JSON format: %s",
                jsonString
            )
            // Returning null lets an event with unparsable parameters still be built.
            null
        }
    )
}
