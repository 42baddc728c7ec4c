/*
 * Runs the SDK end to end against the server that DataStub points it at. Each test acts through QG
 * by logging events, setting profile fields, handing over pushes or asking for recommendations and
 * inbox messages. It then checks what the server received, or the notifications, views and
 * callbacks the SDK produced. setUp restarts the SDK for every test, because each test gets a new
 * application, and keeps the user id that the server's records are looked up by. Sending and
 * fetching run asynchronously, so results are waited for with Stub.await instead of being read at
 * once.
 */
package com.syleza.sdk

import android.app.Activity
import android.app.NotificationManager
import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.TextView
import androidx.core.view.children
import com.google.firebase.messaging.RemoteMessage
import com.minevel.aideal.Stub
import com.minevel.aiqua.sdk.InAppManager
import com.minevel.aiqua.sdk.Logger
import com.minevel.aiqua.sdk.inapp.ui.BadgeContainer
import com.minevel.aiqua.sdk.inapp.SdkPrefs
import com.syleza.qg.R
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class QgJobsTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var qg: QG
    private lateinit var userId: String

    @Before
    fun setUp() {
        qg = DataStub.start(app)
        // Read after start, so the id belongs to the restarted SDK.
        userId = DataStub.userId(app)
    }

    @Test
    fun startKeepsTheAppIdAndUserAndSendsWhenTheAppGoesToTheBackground() {
        assertEquals("demo-org", Logger.sharedPreferences(app).getString("appId", null))
        assertSame(qg, QG.getInstance(app))
        assertFalse(QG.isDebugBuild())
        // Called after the plain initialization with the same app id. The checks show that it
        // records the sub type and that later posts carry the sub version.
        QG.initializeSdkForHybrid(app, "demo-org", "flutter", "3.1")
        assertEquals("flutter", SdkPrefs(app).sdkSubType)

        val activity = Robolectric.buildActivity(Activity::class.java).setup()
        qg.logEvent("first")
        qg.flush()
        DataStub.awaitEvent(userId, "first")
        // This event is not flushed. It reaches the server only because pausing and stopping the
        // only activity sends the app to the background.
        qg.logEvent("app_opened")
        activity.pause().stop()

        DataStub.awaitEvent(userId, "app_opened")
        // The last post is the one sent on going to the background.
        val post = DataStub.posts(userId).last()
        assertEquals("demo-org", post.getString("appId"))
        assertEquals("3.1", post.getString("sdkSubVersion"))

        // After renewUserId, records on the server must be looked up by the new id.
        qg.renewUserId()
        assertNotEquals(userId, DataStub.userId(app))
    }

    @Test
    fun eventsAreSentWithAmountsAndWrongOnesAreRefused() {
        // Amount and currency travel as fields of the event, separate from the parameters object.
        qg.logEvent("purchase_completed", JSONObject().put("order", "o-1"), 19.5, "EUR")
        qg.logEvent("added_to_cart", 4.0)
        qg.logEvent("bad_event", JSONObject().put("nested", JSONObject().put("a", 1)))
        // An array of flat objects is accepted, and its values are joined per key, so id arrives
        // as "a,b".
        qg.logEvent("checkout", JSONObject().put("items", DataStub.array(JSONObject().put("id", "a"), JSONObject().put("id", "b"))))
        qg.logException(JSONObject().put("message", "boom"))
        qg.flush()

        val purchase = DataStub.awaitEvent(userId, "purchase_completed")
        assertEquals(19.5, purchase.getDouble("amount"), 0.0)
        assertEquals("EUR", purchase.getString("currency"))
        assertEquals("o-1", purchase.getJSONObject("parameters").getString("order"))
        assertEquals(4.0, DataStub.awaitEvent(userId, "added_to_cart").getDouble("amount"), 0.0)
        assertEquals("a,b", DataStub.awaitEvent(userId, "checkout").getJSONObject("parameters").getString("id"))
        assertEquals("boom", DataStub.awaitEvent(userId, "qg_exception").getJSONObject("parameters").getString("message"))
        // This is checked only after the events from the same flush have arrived, so bad_event
        // would be there by now if it had been sent.
        assertTrue(DataStub.events(userId, "bad_event").isEmpty())
    }

    @Test
    fun eventChecksFollowTheFlatJsonRules() {
        val flat = JSONObject().put("a", 1).put("b", "x")
        val items = DataStub.array(JSONObject().put("id", "a").put("n", 1), JSONObject().put("id", "b"))
        // An object is flat when no value is an object or an array.
        assertTrue(qg.isFlatJSONObject(flat))
        assertFalse(qg.isFlatJSONObject(JSONObject().put("items", items)))
        // An array qualifies only if every element is a flat object. A nested element or a bare
        // number fails.
        assertTrue(qg.isArrayOfFlatJSONObjects(items))
        assertFalse(qg.isArrayOfFlatJSONObjects(DataStub.array(JSONObject().put("inner", flat))))
        assertFalse(qg.isArrayOfFlatJSONObjects(org.json.JSONArray().put(1)))
        // Event info may hold flat values plus arrays of flat objects, but not a nested object.
        assertTrue(qg.isValidEventInfo(JSONObject(flat.toString()).put("items", items)))
        assertFalse(qg.isValidEventInfo(JSONObject().put("nested", flat)))

        // The first part keeps the flat keys a and b, and the second part collects the arrays.
        val stripped = qg.stripMultiEvents(JSONObject(flat.toString()).put("items", items))
        assertEquals(setOf("a", "b"), stripped.first.keys().asSequence().toSet())
        assertEquals(listOf(items.toString()), stripped.second.map { it.toString() })

        qg.logMultiEvents("bundle", stripped.second, true)
        qg.flush()
        val parameters = DataStub.awaitEvent(userId, "bundle").getJSONObject("parameters")
        // With logMultiEvents every value is followed by a comma. n appears only in the first
        // item, so it gives "1,".
        assertEquals("a,b,", parameters.getString("id"))
        assertEquals("1,", parameters.getString("n"))
    }

    @Test
    fun profileChangesAreSentOnFlush() {
        qg.setUserId("member-7")
        qg.setEmail("a@example.com")
        qg.setName("Ann Lee")
        qg.setDayOfBirth(3)
        qg.setMonthOfBirth(4)
        qg.setYearOfBirth(1990)
        qg.setCity("Osaka")
        qg.setCustomUserParameter("tier", "gold")
        qg.setUtmSource("newsletter")
        qg.logUserDetails(JSONObject().put("plan", "pro"))
        qg.flush()

        // Waits for plan, which was set last, and then expects the earlier setters to be present
        // in the merged profile too.
        val profile = Stub.await("profile") { DataStub.profile(userId).takeIf { it.has("plan") } }
        assertEquals("member-7", profile.getString("user_id"))
        assertEquals("a@example.com", profile.getString("email"))
        assertEquals(1990, profile.getInt("year_of_birth"))
        assertEquals("gold", profile.getString("tier"))
        assertEquals("newsletter", profile.getString("utm_source"))
        assertEquals("pro", profile.getString("plan"))
    }

    @Test
    fun clicksAttributeLaterEventsAndPageScriptLogsThroughTheInterface() {
        qg.setClickAttributionWindow(30)
        qg.disableLocationTracking()
        // A recorded click on notification 77 makes events logged inside the window carry a click
        // attribution.
        Logger.onNotificationClicked(app, 77L)
        val webView = WebView(app)
        qg.addJavaScriptInterface(webView)
        val script = shadowOf(webView).getJavascriptInterface("QGAndroid")
        // The page script interface is registered as QGAndroid. Its logEvent takes an event name
        // and JSON text and is invoked by reflection, as script in a page would.
        script.javaClass.getMethod("logEvent", String::class.java, String::class.java).apply { isAccessible = true }.invoke(script, "page_viewed", "{\"path\": \"/sale\"}")
        qg.flush()

        val event = DataStub.awaitEvent(userId, "page_viewed")
        assertEquals("/sale", event.getJSONObject("parameters").getString("path"))
        assertEquals(77L, event.getJSONObject("attribution").getLong("notificationId"))
        assertEquals("click", event.getJSONObject("attribution").getString("type"))
        // disableLocationTracking shows up in the posts as locationTracking false.
        assertFalse(DataStub.posts(userId).first().getBoolean("locationTracking"))

        qg.setClickAttributionWindow(0)
        qg.setAttributionWindow(0)
        Logger.onNotificationClicked(app, 78L)
        // With both windows at zero, a 5 ms wait puts the click on 78 outside them, so the later
        // event has no attribution.
        Thread.sleep(5)
        qg.logEvent("later")
        qg.flush()
        assertFalse(DataStub.awaitEvent(userId, "later").has("attribution"))
    }

    private fun payload(id: Long, title: String) =
        JSONObject().put("source", "QG").put("notificationId", id).put("title", title).put("message", "Text of $title").toString()

    @Test
    fun pushMessageBecomesANotificationAndForeignOnesDoNot() {
        val notifications = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)

        assertTrue(qg.handleRemoteMessage(RemoteMessage.Builder("device").addData("qg", payload(5, "Sale")).build()))
        // A payload without source and notificationId is not taken, and neither is one under a
        // data key other than qg. Only the first message gives a notification.
        assertFalse(qg.handleRemoteMessage(RemoteMessage.Builder("device").addData("qg", "{\"title\": \"other\"}").build()))
        assertFalse(qg.handleRemoteMessage(RemoteMessage.Builder("device").addData("other", payload(6, "x")).build()))

        assertEquals(1, notifications.allNotifications.size)
        val shown = shadowOf(notifications.allNotifications.single())
        assertEquals("Sale", shown.contentTitle.toString())
        assertEquals("Text of Sale", shown.contentText.toString())

        QG.logFcmId(app)
        Stub.await("idle") { true }
        qg.flush()
        // The profile eventually carries fcmId, taken from the token that FirebaseMessaging
        // returns.
        val token = Stub.await("fcm id") { DataStub.profile(userId).optString("fcmId").ifEmpty { null } }
        assertTrue(token.isNotEmpty())
    }

    @Test
    fun storedNotificationsListCapAndDelete() {
        qg.enablePushNotificationStorage()
        qg.setMaxNumStoredNotifications(2)
        // With a cap of 2, storing three pushes drops the oldest, which leaves Two at index 0 and
        // Three at index 1.
        listOf("One", "Two", "Three").forEachIndexed { i, title -> qg.handleRemoteMessagePayload(payload(i.toLong(), title)) }

        val stored = qg.storedNotifications
        assertEquals(2, stored.length())
        assertEquals("Two", stored.getJSONObject(0).getJSONObject("notification").getString("title"))
        assertTrue(stored.getJSONObject(1).getLong("sentAt") > 0)
        assertEquals(stored.toString(), qg.storedNotificationString)

        qg.deleteNotificationAtIndex(0)
        // Deleting index 0 removes Two, so Three moves to index 0.
        assertEquals("Three", qg.storedNotifications.getJSONObject(0).getJSONObject("notification").getString("title"))
        qg.deleteStoredNotifications()
        assertEquals(0, qg.storedNotifications.length())
    }

    @Test
    fun recommendationsAnswerWithTheServersItemsOrTheFailure() {
        var items: String? = null
        var failure: Exception? = null
        qg.getRecommendationWithScenarioId("top-picks", JSONObject().put("color", "red"), object : CompletionHandler {
            override fun onSuccess(result: JSONObject) { items = result.getJSONArray("items").getJSONObject(0).getString("id") }
            override fun onFailure(error: Exception) { failure = error }
        })
        // An unknown scenario ends in onFailure. The test passes once failure is set by either
        // request.
        qg.getRecommendationWithScenarioId("unknown", "b1", null, object : CompletionHandler {
            override fun onSuccess(result: JSONObject) = Unit
            override fun onFailure(error: Exception) { failure = error }
        })
        var model: JSONObject? = null
        qg.getRecommendationForModelUserToProduct { result, _ -> model = result }

        assertEquals("sku-1", Stub.await("recommendation") { items })
        Stub.await("failure") { failure }
        assertEquals("sku-3", Stub.await("model") { model }.getJSONArray("items").getJSONObject(0).getString("id"))

        // The hash argument is sent as hash_key in a qg_recommendation_clicked event.
        qg.logRecommendationClicked("https://shop.example/p/1", 2L, "h", "u")
        qg.flush()
        assertEquals("h", DataStub.awaitEvent(userId, "qg_recommendation_clicked").getJSONObject("parameters").getString("hash_key"))
    }

    @Test
    fun inboxHoldsTheCampaignsInsideTheirWindowUpToTheLimit() {
        var fetched: Array<AiqInbox>? = null
        QG.fetchInboxMessages(app) { fetched = it }
        val ids = Stub.await("inbox") { fetched }.map { it.notificationId }
        // Only these two campaigns from the server fall inside their window.
        assertEquals(listOf(9001L, 9002L), ids)

        QG.updateInboxRecordLimit(1)
        fetched = null
        QG.fetchInboxMessages(app) { fetched = it }
        assertEquals(1, Stub.await("limited inbox") { fetched }.size)
        // getInboxes still returns 2 after the limit is set to 1, so the limit does not cap what
        // it returns with these flags.
        assertEquals(2, QG.getInboxes(true, true, true).size)
        assertEquals(0, QG.getInboxes(false, true, true).size)
    }

    @Test
    fun matchingEventShowsTheBadgeAndItsCloseButtonRemovesIt() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        QG.initializeInApp(app)
        QG.setInAppCurrActivity(activity)
        val content = activity.findViewById<ViewGroup>(android.R.id.content)!!
        val badge = { content.children.filterIsInstance<BadgeContainer>().firstOrNull() }
        val shoes = JSONObject().put("category", "shoes")
        val synced = InAppManager::class.java.getDeclaredField("campaigns").apply { isAccessible = true }
        // Reads InAppManager's private campaigns list by reflection and waits until the sync has
        // filled it. Without this, the check that no badge appears would pass before any campaign
        // could match.
        Stub.await("in-app campaigns") { (synced.get(InAppManager.getInstance(app)) as List<*>).takeIf { it.isNotEmpty() } }
        qg.logEvent("product_viewed", shoes)
        qg.logEvent("app_opened")
        // The sleep and the idle wait give a badge time to appear, so its absence means the first
        // match did not show it.
        Thread.sleep(300)
        Stub.await("idle") { true }
        assertEquals(null, badge())
        // The second shoes view shows the badge, as the next assert requires.
        qg.logEvent("product_viewed", shoes)
        Stub.await("badge") { badge() }
        assertEquals("Shoes are 20% off today", badge()!!.findViewById<TextView>(R.id.messageText)!!.text.toString())

        // The close button removes the badge at once, and the SDK then logs qg_inapp_closed for
        // campaign 501.
        badge()!!.findViewById<View>(R.id.badgeCloseButton)!!.performClick()
        assertEquals(null, badge())
        qg.flush()
        assertEquals(501, DataStub.awaitEvent(userId, "qg_inapp_closed").getJSONObject("parameters").getInt("notificationId"))

        // A hats view does not match the campaign, so no badge appears.
        qg.logEvent("product_viewed", JSONObject().put("category", "hats"))
        Thread.sleep(300)
        Stub.await("idle") { true }
        assertEquals(null, badge())

        qg.logEvent("product_viewed", shoes)
        Stub.await("badge again") { badge() }
        qg.hideInApp(activity)
        Stub.await("hidden") { badge() == null }
    }
}
