/*
 * Reads the fields of a notification creative from its JSON payload, giving each missing key a
 * fixed default.
 */
package com.minevel.aiqua.sdk

import org.json.JSONArray
import org.json.JSONObject

/**
 * As a data class, equality and hashCode use only jsonObject, and JSONObject compares by identity,
 * so two creatives are equal only when they share the same JSONObject instance.
 */
data class StandardCreative(val jsonObject: JSONObject) {
    /**
     * The only mutable property, so the channel can be changed after parsing.
     */
    var channelId: String = jsonObject.optString("channelId", "")

    val title: String = jsonObject.optString("title", "Empty title")
    val message: String = jsonObject.optString("message", "Empty message")
    val subText: String = jsonObject.optString("subText", "")
    val headsUp: Boolean = jsonObject.optBoolean("headsUp", false)
    val accentColor: String = jsonObject.optString("accentColor", "")
    val pileUp: Boolean = jsonObject.optBoolean("pileUp", false)
    val bgColor: String = jsonObject.optString("bgColor", "")
    val textColor: String = jsonObject.optString("textColor", "")
    val imageUrl: String = jsonObject.optString("imageUrl", "")
    val q10CF: Boolean = jsonObject.optBoolean("q10CF", false)
    /**
     * Unlike most flags here, it defaults to true when "resize_image" is absent.
     */
    val resizeImage: Boolean = jsonObject.optBoolean("resize_image", true)
    val showTextOnly: Boolean = jsonObject.optBoolean("showTextOnly", false)
    /**
     * Set to -1 when the payload has no notificationId.
     */
    val notificationId: Long = jsonObject.optLong("notificationId", -1L)
    val bgColor2: String = jsonObject.optString("bgColor2", "")
    val deepLink: String = jsonObject.optString("deepLink", "")
    val actions: JSONArray? = jsonObject.optJSONArray("actions")
    val isPollCategory: Boolean = jsonObject.optBoolean("poll", false)

    val bigImageUrl: String = jsonObject.optString("bigImageUrl", "")
    val bgGif: String = jsonObject.optString("bgGif", "")
    /**
     * Defaults to true when the key is missing.
     */
    val isCompatibleNetworkType: Boolean = jsonObject.optBoolean("isCompatibleNetworkType", true)
    val soundUrl: String = jsonObject.optString("soundUrl", "")

    val qgPayload: JSONObject? = jsonObject.optJSONObject("qgPayload")

    init {
        // Each construction logs the entire payload at debug level.
        Logger.log(LogLevel.DEBUG, "BasicNotificationData", "jsonObject: $jsonObject")
    }
}
