/*
 * Validates each event, folds arrays of objects into comma-joined values, queues it in
 * preferences, and records it in a one-day history. Unless told not to, it then hands the event
 * and that history to InAppManager. Profile values are merged into one queued object, and a send
 * on a single background thread posts both queues together. Afterward it removes only what was
 * posted, under the instance lock that every queue write shares. It also shows push notifications
 * and records their click or view times for attribution. Beyond that it keeps stored
 * notifications, fetches recommendations and exposes a script bridge for web views. The static
 * initialize stores the appId and registers the background flush. getInstance creates the single
 * instance.
 */
package com.minevel.aiqua.sdk

import android.app.Activity
import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.webkit.JavascriptInterface
import android.webkit.WebView
import androidx.core.app.NotificationCompat
import androidx.core.content.edit
import app.state.ApplicationStateDetector
import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.messaging.RemoteMessage
import com.minevel.aideal.ManifestReader
import com.minevel.aiqua.sdk.event.LoggedEvent
import com.minevel.aiqua.sdk.inapp.BASE_URL
import com.minevel.aiqua.sdk.inapp.SdkPrefs
import com.syleza.sdk.AiqInbox
import com.syleza.sdk.Completion
import com.syleza.sdk.CompletionHandler
import java.io.IOException
import java.net.URL
import java.util.UUID
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject

/**
 * The coordinator behind QG. Events and profile changes are queued in the SDK's preferences and
 * posted to the data server by [flush], which also runs when the app goes to the background;
 * what fails to send stays queued. Logged events are kept as the history that in-app
 * preconditions read, and handed to the in-app manager.
 */
class Coordinator private constructor(private val context: Context) {
    /**
     * One preferences store holds the queues, the history, the settings and the appId. Logger's
     * click keys are read from it for attribution.
     */
    private val prefs = Logger.sharedPreferences(context)
    /**
     * A single thread, so sends and recommendation fetches run one at a time in submission order
     * and two sends never overlap.
     */
    private val sender = Executors.newSingleThreadExecutor()
    private val httpClient = HttpClient()
    /**
     * Recommendation results and failures are posted through this handler to the UI thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * The manifest's data URL when it has one, else BASE_URL. getInstance passes the application
     * context, which this cast expects.
     */
    private val dataUrl = ManifestReader(context as Application).dataUrl ?: BASE_URL

    // --- Start --- //

    /** Makes sure the user id exists; with [startService], what earlier sessions queued is sent. */
    fun initialize(startService: Boolean) {
        Logger.userId(context)
        // flush only queues a send on the background thread, so initialize returns before anything
        // is posted.
        if (startService) flush()
    }

    fun renewUserId() {
        Logger.renewUserId(context)
    }

    // --- Events --- //

    fun logEvent(event: String, amount: Double, currency: String) = logEvent(event, null, amount, currency, null, true)

    /**
     * These overloads pass a null uuid, so queueEvent makes a random id, and pushInApp true, so
     * the event reaches InAppManager.
     */
    fun logEvent(event: String, amount: Double) = logEvent(event, null, amount, null, null, true)

    fun logEvent(event: String, data: JSONObject?, amount: Double?, currency: String?) = logEvent(event, data, amount, currency, null, true)

    fun logEvent(event: String, data: JSONObject?, amount: Double?) = logEvent(event, data, amount, null, null, true)

    fun logEvent(event: String, data: JSONObject?) = logEvent(event, data, null, null, null, true)

    fun logEvent(event: String) = logEvent(event, null, null, null, null, true)

    /** An event given as one object: eventName, and optionally parameters, amount and currency. */
    fun logEvent(data: JSONObject) = logEvent(
        data.getString("eventName"), data.optJSONObject("parameters"),
        if (data.has("amount")) data.getDouble("amount") else null, data.optString("currency").ifEmpty { null }, null, true
    )

    /**
     * pushInApp is false, so exceptions are queued and remembered in the history but never handed
     * to the in-app manager.
     */
    fun logException(data: JSONObject) = logEvent(EXCEPTION_EVENT, data, null, null, null, false)

    /**
     * Order matters: validate, flatten, queue, read the history, hand off to in-app, then
     * remember. Example: {"page":"top","items":[{"sku":"a"},{"sku":"b"}]} is queued as
     * {"page":"top","sku":"a,b"}, and the key "items" is lost.
     */
    fun logEvent(name: String, data: JSONObject?, amount: Double?, currency: String?, uuid: String?, pushInApp: Boolean) {
        val parameters = data ?: JSONObject()
        // A refused event is neither queued, remembered nor shown to in-app; only an error is
        // logged.
        if (!isValidEventInfo(parameters)) {
            Logger.log(LogLevel.ERROR, TAG, "Event %s refused: its parameters must be flat, or arrays of flat objects", name)
            return
        }
        val stripped = stripMultiEvents(parameters)
        val flat = stripped.first
        // Joined keys are put after the flat ones, so a joined key overwrites a flat value of the
        // same name.
        joinMultiValues(stripped.second, false).let { joined -> joined.keys().forEach { flat.put(it, joined.get(it)) } }
        queueEvent(name, flat, amount, currency, uuid)
        // The history is read before remember runs, so InAppManager gets the earlier events
        // without the current one.
        val history = history()
        if (pushInApp) InAppManager.getInstance(context).onEvent(name, flat, history)
        // Runs whether or not pushInApp is set, so every accepted event enters the history.
        remember(name, flat)
    }

    /** Logs the multi-value properties as one event, each key's values joined by commas. */
    fun logMultiEvents(event: String, multiValProps: Set<JSONArray>, extraComma: Boolean) =
        queueEvent(event, joinMultiValues(multiValProps, extraComma), null, null, null)

    /** Splits the arrays of flat objects from the flat values. */
    fun stripMultiEvents(input: JSONObject): android.util.Pair<JSONObject, Set<JSONArray>> {
        val flat = JSONObject()
        val arrays = LinkedHashSet<JSONArray>()
        // Each array is kept without its key; only the items' own keys reach joinMultiValues.
        input.keys().forEach { key ->
            when (val value = input.get(key)) {
                is JSONArray -> arrays.add(value)
                else -> flat.put(key, value)
            }
        }
        return android.util.Pair(flat, arrays)
    }

    /**
     * An empty object counts as flat, since none() is true on no keys.
     */
    fun isFlatJSONObject(obj: JSONObject): Boolean = obj.keys().asSequence().none { obj.get(it) is JSONObject || obj.get(it) is JSONArray }

    /**
     * Every element must be a JSONObject that is itself flat, so [1,2] fails. An empty array
     * passes, because all() is true on no elements.
     */
    fun isArrayOfFlatJSONObjects(array: JSONArray): Boolean = (0 until array.length()).all { (array.get(it) as? JSONObject)?.let { obj -> isFlatJSONObject(obj) } == true }

    /** Values must be plain, or arrays of flat objects. */
    fun isValidEventInfo(eventInfo: JSONObject): Boolean = eventInfo.keys().asSequence().all {
        // Example: {"x":{"y":1}} is refused, {"x":[{"y":1}]} is accepted, and {"x":"a"} is
        // accepted.
        when (val value = eventInfo.get(it)) {
            is JSONObject -> false
            is JSONArray -> isArrayOfFlatJSONObjects(value)
            else -> true
        }
    }

    /**
     * Values are grouped by item key across all arrays, in order, and turned into strings.
     * Example: [{"c":"red"},{"c":"blue","s":9}] gives {"c":"red,blue","s":"9"}. With extraComma
     * set, the result is "red,blue," and "9,".
     */
    private fun joinMultiValues(arrays: Set<JSONArray>, extraComma: Boolean): JSONObject {
        val values = LinkedHashMap<String, MutableList<String>>()
        arrays.forEach { array ->
            for (i in 0 until array.length()) {
                // Each item must be an object, since getJSONObject throws JSONException otherwise;
                // logEvent's validation guarantees this on its own path.
                val item = array.getJSONObject(i)
                item.keys().forEach { values.getOrPut(it) { mutableListOf() }.add(item.get(it).toString()) }
            }
        }
        return JSONObject().also { joined ->
            values.forEach { (key, list) -> joined.put(key, list.joinToString(",") + if (extraComma) "," else "") }
        }
    }

    private fun queueEvent(name: String, parameters: JSONObject, amount: Double?, currency: String?, uuid: String?) {
        // The same instant is used for the event's time and for its attribution windows.
        val now = System.currentTimeMillis()
        val event = JSONObject()
            .put("eventName", name)
            .put("parameters", parameters)
            .put("id", uuid ?: UUID.randomUUID().toString())
            .put("time", now)
            .putOpt("amount", amount)
            .putOpt("currency", currency)
            .putOpt("attribution", attribution(now))
        // Appends through update, under the instance lock, so send's later trimming sees a
        // consistent order.
        update(KEY_EVENTS) { it.put(event) }
    }

    /** The notification the event follows: a click within the click window, else one shown within the attribution window. */
    private fun attribution(now: Long): JSONObject? {
        // A stored time of 0 means none was recorded. A click in its window wins over a view.
        // Example: with default windows, a click 30 minutes ago gives type "click".
        val clickedAt = prefs.getLong(Logger.KEY_CLICKED_AT, 0L)
        val shownAt = prefs.getLong(KEY_SHOWN_AT, 0L)
        return when {
            clickedAt > 0 && now - clickedAt <= window(KEY_CLICK_WINDOW) ->
                JSONObject().put("notificationId", prefs.getLong(Logger.KEY_CLICKED_NOTIFICATION, -1L)).put("type", "click")
            shownAt > 0 && now - shownAt <= window(KEY_ATTRIBUTION_WINDOW) ->
                JSONObject().put("notificationId", prefs.getLong(KEY_SHOWN_NOTIFICATION, -1L)).put("type", "view")
            else -> null
        }
    }

    /**
     * Windows are stored in minutes. Example: the default 1440 minutes becomes 86,400,000 ms, and
     * 30 becomes 1,800,000 ms.
     */
    private fun window(key: String): Long = prefs.getLong(key, DEFAULT_WINDOW_MINS) * 60_000

    /**
     * This affects only events queued after the change, because attribution is fixed when an event
     * is queued.
     */
    fun setAttributionWindow(windowMins: Long) = prefs.edit { putLong(KEY_ATTRIBUTION_WINDOW, windowMins) }

    fun setClickAttributionWindow(windowMins: Long) = prefs.edit { putLong(KEY_CLICK_WINDOW, windowMins) }

    /** The events of the last day, oldest first. */
    private fun history(): Array<LoggedEvent> = synchronized(this) {
        // Old entries are pruned only when remember writes, so this returns the list as last
        // written.
        val stored = JSONArray(prefs.getString(KEY_HISTORY, "[]"))
        Array(stored.length()) {
            val event = stored.getJSONObject(it)
            // Parameters come back as the JSON string remember stored, or null when the key is
            // absent.
            LoggedEvent(event.getString("name"), event.getLong("time"), event.optString("parameters", null))
        }
    }

    /**
     * Entries whose age reaches HISTORY_MILLIS are dropped, and then the new one is appended.
     * Example: an entry exactly 86,400,000 ms old fails the strict < and is removed.
     */
    private fun remember(name: String, parameters: JSONObject) = synchronized(this) {
        val now = System.currentTimeMillis()
        val stored = JSONArray(prefs.getString(KEY_HISTORY, "[]"))
        val kept = JSONArray()
        for (i in 0 until stored.length()) {
            stored.getJSONObject(i).takeIf { now - it.getLong("time") < HISTORY_MILLIS }?.let { kept.put(it) }
        }
        // Parameters are stored as a string, matching how history() hands them to LoggedEvent.
        kept.put(JSONObject().put("name", name).put("time", now).put("parameters", parameters.toString()))
        prefs.edit { putString(KEY_HISTORY, kept.toString()) }
    }

    // --- Profile --- //

    fun setUserId(userId: String) = profile("user_id", userId)

    fun setEmail(email: String) = profile("email", email)

    fun setQgEmail(email: String) = profile("qg_email", email)

    fun setPhoneNumber(phoneNumber: String) = profile("phone_number", phoneNumber)

    fun setName(name: String) = profile("name", name)

    fun setFirstName(firstName: String) = profile("first_name", firstName)

    fun setLastName(lastName: String) = profile("last_name", lastName)

    fun setDayOfBirth(dayOfBirth: Int) = profile("day_of_birth", dayOfBirth)

    fun setMonthOfBirth(monthOfBirth: Int) = profile("month_of_birth", monthOfBirth)

    fun setYearOfBirth(yearOfBirth: Int) = profile("year_of_birth", yearOfBirth)

    fun setCity(city: String) = profile("city", city)

    fun <E> setCustomUserParameter(key: String, value: E) = profile(key, value)

    fun setUtmSource(utmSource: String) = profile("utm_source", utmSource)

    fun setUtmMedium(utmMedium: String) = profile("utm_medium", utmMedium)

    fun setUtmCampaign(utmCampaign: String) = profile("utm_campaign", utmCampaign)

    fun setUtmContent(utmContent: String) = profile("utm_content", utmContent)

    fun setUtmTerm(utmTerm: String) = profile("utm_term", utmTerm)

    fun <E> logProfile(attr: String, value: E) = profile(attr, value)

    /**
     * Each top-level key becomes one profile value. Nested objects or arrays are queued as they
     * are.
     */
    fun logUserDetails(data: JSONObject) = data.keys().forEach { profile(it, data.get(it)) }

    /**
     * Merges into the one queued object, so setting a key again before a flush replaces the
     * earlier value and only the latest is sent. Null becomes JSONObject.NULL, so the key stays
     * and is sent as null.
     */
    private fun profile(key: String, value: Any?) = synchronized(this) {
        val queued = JSONObject(prefs.getString(KEY_PROFILE, "{}"))
        prefs.edit { putString(KEY_PROFILE, queued.put(key, value ?: JSONObject.NULL).toString()) }
    }

    /**
     * send reads this flag, and it defaults to true until this call.
     */
    fun disableLocationTracking() = prefs.edit { putBoolean(KEY_LOCATION_TRACKING, false) }

    // --- Sending --- //

    fun flush() {
        // Returns at once; send runs on the single sender thread after any earlier task.
        sender.execute { send() }
    }

    /**
     * Stopping does nothing but flush.
     */
    fun onStop() = flush()

    private fun send() {
        // The snapshot is read under the lock, while the queues stay in preferences until the post
        // succeeds.
        val (events, profile) = synchronized(this) {
            JSONArray(prefs.getString(KEY_EVENTS, "[]")) to JSONObject(prefs.getString(KEY_PROFILE, "{}"))
        }
        // With nothing queued, no request is made.
        if (events.length() == 0 && profile.length() == 0) return
        val sdkPrefs = SdkPrefs(context)
        val body = JSONObject()
            .put("appId", prefs.getString("appId", ""))
            .put("userId", Logger.userId(context).toString())
            .put("instanceName", prefs.getString(KEY_INSTANCE_NAME, ""))
            .put("sdkSubType", sdkPrefs.sdkSubType)
            .put("sdkSubVersion", sdkPrefs.sdkSubVersion)
            .put("debug", SdkConfig.debugMode)
            .put("locationTracking", prefs.getBoolean(KEY_LOCATION_TRACKING, true))
            .put("events", events)
            .put("profile", profile)
        // On IOException both queues are left untouched, so the next flush resends this snapshot
        // along with anything newer.
        try {
            httpClient.post(URL("$dataUrl/events"), body, JsonResponseParser())
        } catch (e: IOException) {
            Logger.log(e, TAG, "Sending failed; it stays queued")
            return
        }
        synchronized(this) {
            // What was queued while sending stays for the next flush.
            update(KEY_EVENTS) { queued -> JSONArray().also { rest -> for (i in events.length() until queued.length()) rest.put(queued.get(i)) } }
            val queued = JSONObject(prefs.getString(KEY_PROFILE, "{}"))
            // A key is cleared only if its value still matches the one posted (compared as
            // strings). A value changed during the post stays queued.
            profile.keys().forEach { if (queued.opt(it)?.toString() == profile.opt(it)?.toString()) queued.remove(it) }
            prefs.edit { putString(KEY_PROFILE, queued.toString()) }
        }
    }

    /**
     * Every queue change goes through this read-modify-write under the instance lock, so appends
     * and send's trimming never interleave. KTX edit applies to memory at once and writes to disk
     * asynchronously.
     */
    private fun update(key: String, change: (JSONArray) -> JSONArray) = synchronized(this) {
        prefs.edit { putString(key, change(JSONArray(prefs.getString(key, "[]"))).toString()) }
    }

    // --- Push --- //

    fun handleRemoteMessage(remoteMessage: RemoteMessage): Boolean {
        // Only the data entry under "qg" is looked at. false tells the caller the message is not
        // this SDK's.
        val payload = remoteMessage.data[PAYLOAD_KEY] ?: return false
        if (!isQGMessage(payload)) return false
        handleRemoteMessagePayload(payload)
        return true
    }

    /** Shows this SDK's message as a notification and, with storage enabled, keeps it. */
    fun handleRemoteMessagePayload(payload: String) {
        // Checked again because this method is public and can be called directly.
        if (!isQGMessage(payload)) return
        val creative = StandardCreative(JSONObject(payload))
        // A non-negative notificationId is used. Otherwise the payload's hash is used, so the same
        // payload reuses an id and replaces its notification.
        val id = if (creative.notificationId >= 0) creative.notificationId.toInt() else payload.hashCode()
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val channelId = creative.channelId.ifEmpty { DEFAULT_CHANNEL }
        // Channels exist only from Android O. A channel is created only when missing, so an
        // existing one keeps its importance.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && manager.getNotificationChannel(channelId) == null) {
            val importance = if (creative.headsUp) NotificationManager.IMPORTANCE_HIGH else NotificationManager.IMPORTANCE_DEFAULT
            manager.createNotificationChannel(NotificationChannel(channelId, channelId, importance))
        }
        val click = Intent(context, NotificationClickReceiver::class.java)
            .putExtra(NotificationClickReceiver.EXTRA_NOTIFICATION_ID, creative.notificationId)
            .putExtra(NotificationClickReceiver.EXTRA_DEEP_LINK, creative.deepLink)
            .putExtra(NotificationClickReceiver.EXTRA_PAYLOAD, creative.qgPayload?.toString())
        // The id is the request code, so each notification gets its own PendingIntent;
        // FLAG_UPDATE_CURRENT refreshes the extras of an existing one.
        val contentIntent = PendingIntent.getBroadcast(context, id, click, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        val notification = NotificationCompat.Builder(context, channelId)
            .setSmallIcon(context.applicationInfo.icon.takeIf { it != 0 } ?: android.R.drawable.ic_dialog_info)
            .setContentTitle(creative.title)
            .setContentText(creative.message)
            .setSubText(creative.subText.ifEmpty { null })
            .setAutoCancel(true)
            .setContentIntent(contentIntent)
            .build()
        manager.notify(id, notification)
        val now = System.currentTimeMillis()
        // This shown id and time feed the view branch of attribution.
        prefs.edit {
            putLong(KEY_SHOWN_NOTIFICATION, creative.notificationId)
            putLong(KEY_SHOWN_AT, now)
        }
        // Storage is off until enablePushNotificationStorage is called.
        if (prefs.getBoolean(KEY_STORE_NOTIFICATIONS, false)) setNotificationAndTime(payload, now)
    }

    // --- Stored notifications --- //

    fun enablePushNotificationStorage() = prefs.edit { putBoolean(KEY_STORE_NOTIFICATIONS, true) }

    fun setMaxNumStoredNotifications(maxNumStoredNotifications: Long) {
        prefs.edit { putLong(KEY_MAX_STORED, maxNumStoredNotifications) }
        // The identity change reapplies the new maximum at once, trimming the stored list.
        store { it }
    }

    /**
     * The notification string must be valid JSON, or the JSONObject constructor throws.
     */
    fun setNotificationAndTime(notification: String, sentAt: Long) =
        store { it.put(JSONObject().put("notification", JSONObject(notification)).put("sentAt", sentAt)) }

    /** The oldest stored notifications are dropped past the maximum. */
    private fun store(change: (JSONArray) -> JSONArray) = update(KEY_STORED) { stored ->
        val all = change(stored)
        // Example: with a maximum of 10 and 12 entries, indices 2 to 11 are kept. With a maximum
        // of 0, nothing is kept.
        val max = prefs.getLong(KEY_MAX_STORED, DEFAULT_MAX_STORED).toInt()
        JSONArray().also { kept -> for (i in maxOf(0, all.length() - max) until all.length()) kept.put(all.get(i)) }
    }

    fun getStoredNotifications(): JSONArray = JSONArray(prefs.getString(KEY_STORED, "[]"))

    fun getStoredNotificationString(): String = getStoredNotifications().toString()

    /**
     * JSONArray.remove returns null for an index outside the list, leaving the list unchanged.
     */
    fun deleteNotificationAtIndex(index: Int) = update(KEY_STORED) { stored -> stored.apply { remove(index) } }

    /**
     * The key is removed outright, and later reads fall back to an empty array.
     */
    fun deleteStoredNotifications() = prefs.edit { remove(KEY_STORED) }

    // --- Recommendations --- //

    fun getRecommendationForModelUserToProduct(completion: Completion) = recommend(mapOf("model" to "user_to_product"), completion.asHandler())

    /**
     * type is sent as "model" and id2 as "id".
     */
    fun getRecommendationForModelUserToProductWithFilter(type: String, id2: String, filter: String, completion: Completion) =
        recommend(mapOf("model" to type, "id" to id2, "filter" to filter), completion.asHandler())

    /**
     * A null filter becomes a null value, which recommend leaves out of the query.
     */
    fun getRecommendationWithScenarioId(scenarioId: String, bucketId: String, filter: JSONObject?, completion: CompletionHandler) =
        recommend(mapOf("scenarioId" to scenarioId, "bucketId" to bucketId, "filter" to filter?.toString()), completion)

    fun getRecommendationWithScenarioId(scenarioId: String, filter: JSONObject?, completion: Completion) =
        recommend(mapOf("scenarioId" to scenarioId, "filter" to filter?.toString()), completion.asHandler())

    fun getRecommendationWithScenarioId(scenarioId: String, filter: JSONObject?, completion: CompletionHandler) =
        recommend(mapOf("scenarioId" to scenarioId, "filter" to filter?.toString()), completion)

    /**
     * Adapts the two-argument Completion: success gives (result, null) and failure gives (null,
     * error).
     */
    private fun Completion.asHandler() = object : CompletionHandler {
        override fun onSuccess(result: JSONObject) = onComplete(result, null)
        override fun onFailure(error: Exception) = onComplete(null, error)
    }

    /** Asks the data server off the UI thread and answers on it. */
    private fun recommend(query: Map<String, String?>, handler: CompletionHandler) {
        // appId and userId are always added first, ahead of the caller's parameters.
        val uri = Uri.parse("$dataUrl/recommendations").buildUpon()
            .appendQueryParameter("appId", prefs.getString("appId", ""))
            .appendQueryParameter("userId", Logger.userId(context).toString())
        // Null values are skipped, so optional parameters simply do not appear.
        query.forEach { (key, value) -> value?.let { uri.appendQueryParameter(key, it) } }
        // Runs on the same thread as flush, so a fetch waits behind any queued send.
        sender.execute {
            try {
                val result = httpClient.fetch(URL(uri.build().toString()), JsonResponseParser())
                // Both outcomes are delivered on the UI thread.
                mainHandler.post { handler.onSuccess(result) }
            } catch (e: IOException) {
                mainHandler.post { handler.onFailure(e) }
            }
        }
    }

    /**
     * Goes through the full logEvent path, so it is queued, remembered and handed to in-app.
     */
    fun logRecommendationClicked(return_url: String, version: Long, hash_key: String, unique_key: String) = logEvent(
        RECOMMENDATION_CLICKED_EVENT,
        JSONObject().put("return_url", return_url).put("version", version).put("hash_key", hash_key).put("unique_key", unique_key),
        null, null, null, true
    )

    // --- In-app and web --- //

    fun hideInApp(activity: Activity) = InAppManager.getInstance(context).hide(activity)

    fun hideInAppCampaigns() = InAppManager.getInstance(context).hideAll()

    /** Page script logs events and profile values through window.QGAndroid. */
    fun addJavaScriptInterface(webView: WebView) {
        // Page script reaches the inner object under the name "QGAndroid".
        webView.addJavascriptInterface(JavaScriptInterface(), JAVASCRIPT_INTERFACE_NAME)
    }

    private inner class JavaScriptInterface {
        /**
         * Parameters arrive as a JSON string; null means none, and text that is not a JSON object
         * makes JSONObject throw.
         */
        @JavascriptInterface
        fun logEvent(name: String, parameters: String?) = this@Coordinator.logEvent(name, parameters?.let { JSONObject(it) })

        /**
         * Values from the page are always strings.
         */
        @JavascriptInterface
        fun logProfile(key: String, value: String) = this@Coordinator.logProfile(key, value)
    }

    companion object {
        private const val TAG = "QG"
        private const val PAYLOAD_KEY = "qg"
        private const val DEFAULT_CHANNEL = "qg_notifications"
        private const val JAVASCRIPT_INTERFACE_NAME = "QGAndroid"
        private const val EXCEPTION_EVENT = "qg_exception"
        private const val RECOMMENDATION_CLICKED_EVENT = "qg_recommendation_clicked"
        private const val KEY_EVENTS = "eventQueue"
        private const val KEY_PROFILE = "profileQueue"
        private const val KEY_HISTORY = "eventHistory"
        private const val KEY_INSTANCE_NAME = "instanceName"
        private const val KEY_LOCATION_TRACKING = "locationTracking"
        private const val KEY_ATTRIBUTION_WINDOW = "attributionWindowMins"
        private const val KEY_CLICK_WINDOW = "clickAttributionWindowMins"
        private const val KEY_SHOWN_NOTIFICATION = "shownNotificationId"
        private const val KEY_SHOWN_AT = "shownNotificationAt"
        private const val KEY_STORE_NOTIFICATIONS = "storeNotifications"
        private const val KEY_STORED = "storedNotifications"
        private const val KEY_MAX_STORED = "maxStoredNotifications"
        private const val DEFAULT_WINDOW_MINS = 24 * 60L
        private const val DEFAULT_MAX_STORED = 10L
        /**
         * One day in milliseconds: 86,400,000.
         */
        private const val HISTORY_MILLIS = 24 * 60 * 60 * 1000L

        /**
         * Volatile so getInstance's unlocked first read sees a fully built instance.
         */
        @Volatile
        private var instance: Coordinator? = null

        /**
         * Set by initialize or getInstance. The background flush, isDebugBuild and getInboxes read
         * it.
         */
        @Volatile
        private var application: Application? = null

        /** Sends what is queued when the app goes to the background. */
        private val flushInBackground = object : ApplicationStateDetector.StateListener {
            // Only a change into BACKGROUND triggers a flush. Before any application is known,
            // this does nothing.
            override fun onStateChanged(oldState: ApplicationStateDetector.AppState, newState: ApplicationStateDetector.AppState) {
                if (newState == ApplicationStateDetector.AppState.BACKGROUND) application?.let { getInstance(it).flush() }
            }
        }

        /**
         * Double-checked: the first caller's context builds the instance, and later contexts are
         * ignored.
         */
        @JvmStatic
        fun getInstance(context: Context): Coordinator = instance ?: synchronized(this) {
            instance ?: Coordinator(context.applicationContext).also {
                instance = it
                // Also records the application, so the background listener can find it even when
                // only getInstance ran.
                application = context.applicationContext as Application
            }
        }

        /**
         * No instance name is written, so one stored earlier stays.
         */
        @JvmStatic
        fun initializeSdk(application: Application, organizationId: String) = initialize(application, organizationId, null)

        @JvmStatic
        fun initializeSdk(application: Application, organizationId: String, instanceName: String) =
            initialize(application, organizationId, instanceName)

        @JvmStatic
        fun initializeSdkForHybrid(context: Context, organizationId: String, sdkVersion: String, version: String) =
            initializeForHybrid(context, organizationId, null, sdkVersion, version)

        @JvmStatic
        fun initializeSdkForHybrid(context: Context, organizationId: String, instanceName: String, sdkVersion: String, version: String) =
            initializeForHybrid(context, organizationId, instanceName, sdkVersion, version)

        /**
         * Beyond the plain initialize, this records the sub type and sub version that send
         * includes in each post.
         */
        private fun initializeForHybrid(context: Context, organizationId: String, instanceName: String?, sdkVersion: String, version: String) {
            initialize(context.applicationContext as Application, organizationId, instanceName)
            SdkPrefs(context).apply {
                setSdkSubType(sdkVersion)
                setSdkSubVersion(version)
            }
        }

        /**
         * Does not create the Coordinator. It stores the appId (and the instance name when given)
         * and sets debug mode. The application must be assigned first, because isDebugBuild reads
         * it. It then starts the state detector in BACKGROUND and adds the flush listener.
         */
        private fun initialize(application: Application, organizationId: String, instanceName: String?) {
            this.application = application
            Logger.sharedPreferences(application).edit {
                putString("appId", organizationId)
                instanceName?.let { putString(KEY_INSTANCE_NAME, it) }
            }
            SdkConfig.debugMode = isDebugBuild()
            ApplicationStateDetector.initialize(application, ApplicationStateDetector.AppState.BACKGROUND)
            ApplicationStateDetector.getInstance().addListener(flushInBackground)
        }

        /**
         * Returns false until an application is known.
         */
        @JvmStatic
        fun isDebugBuild(): Boolean = application?.let { it.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0 } == true

        @JvmStatic
        fun renewUserId(context: Context) {
            Logger.renewUserId(context)
        }

        @JvmStatic
        fun initializeInApp(application: Application) = InAppSyncManager.getInstance(application).fetch(true)

        /**
         * The example calls this from each onResume.
         */
        @JvmStatic
        fun setInAppCurrActivity(currActivity: Activity) = InAppManager.getInstance(currActivity).setActivity(currActivity)

        /** Answers with the inbox records of a fresh fetch. */
        @JvmStatic
        fun fetchInboxMessages(context: Context, callback: AiqInbox.FetchCallback) {
            val application = context.applicationContext as Application
            InAppSyncManager.getInstance(application).fetchWithCallback(true) {
                // The callback is posted to the main thread after the fetch completes.
                val inboxes = AiqInbox.getInboxes(application, false, false, true)
                Handler(Looper.getMainLooper()).post { callback.onFetched(inboxes) }
            }
        }

        /**
         * Returns an empty array until an application is known.
         */
        @JvmStatic
        fun getInboxes(remove: Boolean, queued: Boolean, inMem: Boolean): Array<AiqInbox> =
            application?.let { AiqInbox.getInboxes(it, remove, queued, inMem) } ?: emptyArray()

        @JvmStatic
        fun updateInboxRecordLimit(limit: Int) {
            AiqInbox.recordLimit = limit
        }

        /** Sends the device's push token as the profile value fcmId. */
        @JvmStatic
        fun logFcmId(context: Context) {
            // The token arrives asynchronously. On success it is queued as the profile value fcmId
            // and sent on the next flush; a failed task is ignored.
            FirebaseMessaging.getInstance().token.addOnCompleteListener { task ->
                if (task.isSuccessful) getInstance(context).logProfile("fcmId", task.result)
            }
        }

        /** This SDK's messages carry "source": "QG". */
        @JvmStatic
        fun isQGMessage(payload: String): Boolean =

            try {
                // Text that does not parse, or that has no "source" of exactly "QG", gives false;
                // any exception is caught.
                JSONObject(payload).optString("source") == "QG"
            } catch (e: Exception) {
                false
            }
    }
}
