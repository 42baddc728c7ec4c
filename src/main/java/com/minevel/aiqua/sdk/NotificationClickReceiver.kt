/*
 * Handles the broadcast that an SDK notification sends when tapped. The click is stored for
 * attribution, then the deep link is opened with the payload as extras.
 */
package com.minevel.aiqua.sdk

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import org.json.JSONObject

/** A tap on one of the SDK's notifications: records the click and opens its deep link. */
class NotificationClickReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // A missing id is recorded as -1. A missing link becomes an empty string, which opens the
        // app.
        Logger.onNotificationClicked(context, intent.getLongExtra(EXTRA_NOTIFICATION_ID, -1L))
        Logger.openDeepLink(
            context,
            intent.getStringExtra(EXTRA_DEEP_LINK).orEmpty(),
            intent.getStringExtra(EXTRA_PAYLOAD)?.let { Logger.jsonToBundle(JSONObject(it)) }
        )
    }

    companion object {
        const val EXTRA_NOTIFICATION_ID = "qgNotificationId"
        const val EXTRA_DEEP_LINK = "qgDeepLink"
        const val EXTRA_PAYLOAD = "qgPayload"
    }
}
