/*
 * Reports closed, clicked and toggled in-app events through the QG instance, each with a JSON
 * payload keyed by notificationId. JvmName exposes these functions to Java as static methods of
 * InAppUtils. A negative id returns without logging anything. A JSONException while the payload is
 * built is logged and not rethrown.
 */
@file:JvmName("InAppUtils")

package com.minevel.aiqua.sdk.condition

import android.content.Context
import com.minevel.aiqua.sdk.Logger
import com.syleza.sdk.QG
import org.json.JSONException
import org.json.JSONObject

fun logInAppClosed(context: Context, notificationId: Long) {
    if (notificationId < 0) return
    try {
        val obj = JSONObject().apply {
            put("notificationId", notificationId)
        }
        QG.getInstance(context).logEvent("qg_inapp_closed", obj)
    } catch (e : JSONException) {
        Logger.log(e, "InAppUtils", "Log qg_inapp_closed failed.")
    }
}

fun logInAppClicked(context: Context, notificationId: Long, qgTag: String) {
    if (notificationId < 0) return
    try {
        val obj = JSONObject().apply {
            put("notificationId", notificationId)
            // An empty tag leaves the qgTag key out of the payload entirely.
            if (qgTag.isNotEmpty()) {
                put("qgTag", qgTag)
            }
        }
        QG.getInstance(context).logEvent("qg_inapp_clicked", obj)
    } catch (e : JSONException) {
        Logger.log(e, "InAppUtils", "Log qg_inapp_clicked failed.")
    }
}

fun logInAppToggled(context: Context, notificationId: Long, state: String) {
    if (notificationId < 0) return
    try {
        val obj = JSONObject().apply {
            put("notificationId", notificationId)
            put("state", state)
        }
        QG.getInstance(context).logEvent("qg_inapp_toggled", obj)
    } catch (e: JSONException) {
        Logger.log(e, "InAppUtils", "Log qg_inapp_toggled failed.")
    }
}
