/*
 * Wraps the SDK's one SharedPreferences file, which holds the user id and the last notification
 * click. Log output goes through android.util.Log, and debug messages are gated by
 * SdkConfig.debugMode. userId creates the id lazily through renewUserId. Both are synchronized on
 * this object, so concurrent first calls create a single id. The other functions are stateless
 * helpers for density conversion, JSON to Bundle conversion and opening deep links.
 */
package com.minevel.aiqua.sdk

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.res.Resources
import android.net.Uri
import android.os.Bundle
import android.util.Log
import androidx.core.content.edit
import com.minevel.aiqua.sdk.inapp.SdkPrefs
import java.security.SecureRandom
import kotlin.math.roundToInt
import org.json.JSONObject

/**
 * The SDK's logging, its preferences and user id, and the helpers its views and notifications
 * share.
 */
object Logger {
    private const val PREFERENCES = "qg_sdk_preferences"
    private const val KEY_USER_ID = "userId"
    internal const val KEY_CLICKED_NOTIFICATION = "clickedNotificationId"
    internal const val KEY_CLICKED_AT = "clickedNotificationAt"

    @JvmStatic
    fun sharedPreferences(context: Context): SharedPreferences =
        context.applicationContext.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)

    /** A stable id for this install, created on first use. */
    @JvmStatic
    @Synchronized
    fun userId(context: Context): Long =
        sharedPreferences(context).getLong(KEY_USER_ID, 0L).takeIf { it != 0L } ?: renewUserId(context)

    /** Replaces the user id with a new one and records when it was created. */
    @JvmStatic
    @Synchronized
    fun renewUserId(context: Context): Long {
        // Math.abs(Long.MIN_VALUE) is still negative, so that one value is mapped to 1. Every
        // other draw becomes its absolute value; for example, -42 becomes 42.
        val userId = SecureRandom().nextLong().let { if (it == Long.MIN_VALUE) 1L else Math.abs(it) }
        sharedPreferences(context).edit { putLong(KEY_USER_ID, userId) }
        SdkPrefs(context).setUserIdCreateTime(System.currentTimeMillis())
        return userId
    }

    /** Debug messages are written only in debug mode; [format] takes [args] as String.format. */
    @JvmStatic
    fun log(level: LogLevel, tag: String, format: String, vararg args: Any?) {
        // Errors are always written. Whether debug output is written depends on the flag at the
        // moment of the call.
        if (level == LogLevel.DEBUG && !SdkConfig.debugMode) return
        // Formatting only when arguments are given lets a plain message such as "50% done" pass
        // unchanged, where String.format would reject it.
        Log.println(level.priority, tag, if (args.isEmpty()) format else String.format(format, *args))
    }

    @JvmStatic
    fun log(throwable: Throwable, tag: String, message: String) {
        Log.e(tag, message, throwable)
    }

    @JvmStatic
    fun dpToPx(dp: Int): Int = (dp * Resources.getSystem().displayMetrics.density).roundToInt()

    @JvmStatic
    fun pxToDp(context: Context, px: Int): Int = (px / context.resources.displayMetrics.density).roundToInt()

    /** Nested objects become nested bundles; other values keep their type where a bundle has it. */
    @JvmStatic
    fun jsonToBundle(json: JSONObject): Bundle = Bundle().apply {
        // Values are read with json.get. A JSONArray therefore falls to the else branch and is
        // stored as its JSON text, and JSONObject.NULL is stored as the string "null".
        json.keys().forEach { key ->
            when (val value = json.get(key)) {
                is JSONObject -> putBundle(key, jsonToBundle(value))
                is Boolean -> putBoolean(key, value)
                is Int -> putInt(key, value)
                is Long -> putLong(key, value)
                is Double -> putDouble(key, value)
                else -> putString(key, value.toString())
            }
        }
    }

    /** Records the click; events logged within the click attribution window carry it. */
    @JvmStatic
    fun onNotificationClicked(context: Context, notificationId: Long) {
        sharedPreferences(context).edit {
            putLong(KEY_CLICKED_NOTIFICATION, notificationId)
            putLong(KEY_CLICKED_AT, System.currentTimeMillis())
        }
    }

    /** Opens the deep link, or the app itself when there is none. */
    @JvmStatic
    fun openDeepLink(context: Context, deepLink: String, extras: Bundle?) {
        // An empty link opens the launch activity. If the package has no launch activity, nothing
        // starts and nothing is logged.
        val intent = if (deepLink.isEmpty()) {
            context.packageManager.getLaunchIntentForPackage(context.packageName) ?: return
        } else {
            Intent(Intent.ACTION_VIEW, Uri.parse(deepLink))
        }
        // NEW_TASK is needed because the context may be an application or receiver context rather
        // than an activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        extras?.let { intent.putExtras(it) }
        try {
            context.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            log(e, "Logger", "No activity for $deepLink")
        }
    }
}
