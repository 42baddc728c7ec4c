/*
 * setCampaigns replaces the campaign list, and each onEvent reads it. setActivity must have been
 * called first, because onEvent works only on that weakly held activity. Matching runs on the
 * caller's thread. Each match queues an image download on one background thread and then adds a
 * BadgeContainer on the UI thread. The badge is recorded in shown by activity and notification id,
 * so a campaign appears once per activity. The Actions object given to each badge opens the deep
 * link or removes the badge; hide and hideAll remove every badge of an activity.
 */
package com.minevel.aiqua.sdk

import android.app.Activity
import android.content.Context
import android.view.ViewGroup
import app.json.getString
import com.minevel.aiqua.sdk.condition.ActionListener
import com.minevel.aiqua.sdk.condition.Condition
import com.minevel.aiqua.sdk.condition.ConditionMatcher
import com.minevel.aiqua.sdk.condition.precondition.Precondition
import com.minevel.aiqua.sdk.condition.precondition.PreconditionMatcher
import com.minevel.aiqua.sdk.event.LoggedEvent
import com.minevel.aiqua.sdk.inapp.ui.BadgeContainer
import com.minevel.aiqua.sdk.inapp.ui.MessageBadge
import com.minevel.aiqua.sdk.schedule.TimeWindow
import java.lang.ref.WeakReference
import java.util.WeakHashMap
import java.util.concurrent.Executors
import org.json.JSONObject

/**
 * Holds the synced in-app campaigns and shows a campaign's badge over the current activity when a
 * logged event meets its trigger: the event name, its conditions on the event's parameters, its
 * precondition on the logged-event history and its daily time window.
 */
internal class InAppManager private constructor(private val context: Context) {

    /**
     * Volatile so that a list set on one thread is seen by onEvent on another. setCampaigns
     * replaces the list whole.
     */
    @Volatile
    private var campaigns: List<JSONObject> = emptyList()

    /**
     * Held weakly so that this process-wide singleton does not keep a destroyed activity alive.
     */
    private var currentActivity: WeakReference<Activity>? = null

    /**
     * Maps each activity to its badges, keyed by notification id. Because the keys are weak, an
     * activity's entry goes away once the activity is collected.
     */
    private val shown = WeakHashMap<Activity, MutableMap<Long, BadgeContainer>>()

    private val conditionMatcher = ConditionMatcher()

    private val imageExecutor = Executors.newSingleThreadExecutor()

    fun setCampaigns(campaigns: List<JSONObject>) {
        this.campaigns = campaigns
    }

    fun setActivity(activity: Activity) {
        currentActivity = WeakReference(activity)
    }

    /** Shows each campaign the event triggers on the current activity. */
    fun onEvent(name: String, parameters: JSONObject?, history: Array<LoggedEvent>) {
        val activity = currentActivity?.get() ?: return
        // One timestamp is taken for every campaign, so the start, end, precondition and time
        // window checks all see the same instant.
        val now = System.currentTimeMillis()
        campaigns.filter { isTriggered(it, name, parameters, history, now) }.forEach { show(activity, it) }
    }

    fun hide(activity: Activity) {
        activity.runOnUiThread {
            shown.remove(activity)?.values?.forEach { (it.parent as? ViewGroup)?.removeView(it) }
        }
    }

    fun hideAll() {
        shown.keys.toList().forEach { hide(it) }
    }

    private fun isTriggered(campaign: JSONObject, name: String, parameters: JSONObject?, history: Array<LoggedEvent>, now: Long): Boolean {
        // The name must match exactly. A campaign without eventName reads as "", so it matches
        // only an empty name.
        if (campaign.optString("eventName") != name) return false
        val inApp = campaign.optJSONObject("inApp") ?: return false
        // Start and end times are in seconds, as for inbox campaigns.
        if (now < inApp.optLong("startTime") * 1000 || (inApp.has("endTime") && now >= inApp.optLong("endTime") * 1000)) {
            // Example: startTime 100 and endTime 200 admit now from 100000 through 199999 ms.
            // Without endTime there is no end, and a missing startTime reads as 0.
            return false
        }
        return try {
            val conditions = campaign.optJSONArray("conditions")
            // Missing or empty conditions pass, because all() over no indices is true. A null
            // parameters object is matched as an empty one.
            val conditionsMet = (0 until (conditions?.length() ?: 0)).all {
                conditionMatcher.matches(Condition(conditions!!.getJSONObject(it)), parameters ?: JSONObject())
            }
            // The checks run in this order and stop at the first failure, so a later part is
            // parsed only if the earlier ones pass. A missing timeWindow gives null, which is not
            // false, so it passes.
            conditionsMet && preconditionMet(campaign, history, now) &&
                campaign.optJSONObject("timeWindow")?.let { TimeWindow.fromJson(it).isWithin(now) } != false
        } catch (e: Exception) {
            // Any exception while parsing rejects only this campaign; the other campaigns are
            // still checked.
            Logger.log(e, TAG, "Campaign ${inApp.optLong("notificationId")} has an unreadable trigger")
            false
        }
    }

    /** The precondition is read against the events logged within its time range. */
    private fun preconditionMet(campaign: JSONObject, history: Array<LoggedEvent>, now: Long): Boolean {
        val json = campaign.optJSONObject("precondition") ?: return true
        val precondition = Precondition.parse(json)
        // For example, a one-hour range keeps only events whose timestamp is at or after now -
        // 3600000.
        val since = now - precondition.timeRange.toMillis()
        return PreconditionMatcher(precondition, conditionMatcher).matches(history.filter { it.timestamp >= since }.toTypedArray())
    }

    /** The badge image is downloaded off the UI thread first, so the badge view reads it from disk. */
    private fun show(activity: Activity, campaign: JSONObject) {
        val prototype = campaign.getJSONObject("inApp")
        // Campaigns without a notificationId all use -1, so only one of them can be shown per
        // activity.
        val notificationId = prototype.optLong("notificationId", -1L)
        imageExecutor.execute {
            // The bitmap itself is discarded. A missing icon or a failed download still lets the
            // badge be shown.
            prototype.getString("icon", null)?.let { ImageLoader.loadBitmap(context, it, "qginapp") }
            activity.runOnUiThread {
                val onActivity = shown.getOrPut(activity) { mutableMapOf() }
                // This is checked on the UI thread after the download. A campaign triggered twice
                // while its image loads is therefore added only once, and a finishing activity
                // gets nothing.
                if (activity.isFinishing || onActivity.containsKey(notificationId)) return@runOnUiThread
                try {
                    val container = BadgeContainer(activity, prototype, Actions(activity, prototype))
                    activity.findViewById<ViewGroup>(android.R.id.content)!!.addView(
                        container, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
                    )
                    // The badge is recorded only after addView succeeds, so a campaign that failed
                    // to show can be tried again on a later event.
                    onActivity[notificationId] = container
                } catch (e: Exception) {
                    Logger.log(e, TAG, "Cannot show campaign $notificationId")
                }
            }
        }
    }

    /** A tap opens the campaign's deep link; close removes its badge. */
    private inner class Actions(private val activity: Activity, prototype: JSONObject) : ActionListener {
        private val notificationId = prototype.optLong("notificationId", -1L)

        /**
         * The container is looked up on every tap, so a tap after close or hide does nothing.
         */
        override fun onClick() {
            (shown[activity]?.get(notificationId)?.draggableView as? MessageBadge)?.openDeepLink()
        }

        override fun onClose() {
            shown[activity]?.remove(notificationId)?.let { (it.parent as? ViewGroup)?.removeView(it) }
        }
    }

    companion object {
        private const val TAG = "InAppManager"

        @Volatile
        private var INSTANCE: InAppManager? = null

        @JvmStatic
        fun getInstance(context: Context): InAppManager = INSTANCE ?: synchronized(this) {
            INSTANCE ?: InAppManager(context.applicationContext).also { INSTANCE = it }
        }
    }
}
