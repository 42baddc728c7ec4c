/*
 * Stores and reads SDK settings in preferences through Utility, using the given context. Each
 * setter writes one string key that the matching property reads back, so the key literals must
 * stay identical on both sides.
 */
package com.minevel.aiqua.sdk.inapp

import android.content.Context
import com.minevel.aiqua.sdk.Utility

/*
 * Read/write access to SDK-level shared preferences:
 *   - first-time-in-app flag
 *   - SDK sub-type and sub-version
 *   - user-identity creation timestamp
 */
internal class SdkPrefs(private val context: Context) {
    fun clear() {
        Utility.clearPreferences(context)
    }

    fun setSdkSubType(sdkType: String) {
        Utility.putPreference("aiq_sdk_sub_type", sdkType, context)
    }

    fun setSdkSubVersion(sdkVersion: String) {
        Utility.putPreference("aiq_sdk_sub_version", sdkVersion, context)
    }

    fun setUserIdCreateTime(time: Long) {
        Utility.putPreference("userIdCreateTime", time, context)
    }

    /**
     * Reads as an empty string when no sub-type was stored.
     */
    val sdkSubType: String
        get() = Utility.getPreference(context, "aiq_sdk_sub_type", "")

    val sdkSubVersion: String
        get() = Utility.getPreference(context, "aiq_sdk_sub_version", "")

    /**
     * Reads 0 when no creation time was stored.
     */
    val userIdCreateTime: Long
        get() = Utility.getPreference(context, "userIdCreateTime", 0L)

    /**
     * Stays false until markFirstLaunchInAppMatched writes true.
     */
    val isFirstLaunchInAppMatched: Boolean
        get() = Utility.getPreference(context, "firstLaunchInAppMatched", false)

    fun markFirstLaunchInAppMatched() {
        Utility.putPreference("firstLaunchInAppMatched", true, context)
    }
}
