/*
 * End-to-end Robolectric tests that run the SDK against the local test server. Each test uses its
 * own key so the server keeps that test's received events apart. A test configures the SDK and
 * starts logging a native view, a WebView or an attribute-only page. It then polls the server
 * through Stub until the expected events arrive, and checks what was sent and what the SDK stored
 * or showed. The web test calls the JavaScript bridge directly and reads the SDK's replies back
 * out of the URL last loaded into the WebView. The crash test sets its own default handler before
 * configure, so the SDK's handler can pass crashes on to it.
 */
package com.minevel.aideal

import android.app.Activity
import android.content.ClipboardManager
import android.content.Context
import android.view.View
import android.webkit.WebView
import android.widget.ListView
import androidx.core.view.children
import com.minevel.AiDeal
import com.minevel.aideal.ext.decodeFromBase64
import com.minevel.aideal.model.Conversion
import com.minevel.aideal.model.ConversionItem
import com.minevel.aideal.view.BadgeIcon
import com.minevel.aideal.view.CloseButton
import com.minevel.aideal.view.Modal
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CampaignJobsTest {
    private val app = RuntimeEnvironment.getApplication()
    private val aiDeal = AiDeal.getInstance()
    /**
     * Built when the test object is constructed, so each test method gets a fresh activity, and
     * teardown stops logging on it.
     */
    private val activity: Activity = Robolectric.buildActivity(Activity::class.java).setup().get()

    /**
     * The server records everything it receives under the configured key. Stub.received and
     * awaitEvent query by that same key to find this test's events.
     */
    private fun configure(key: String) {
        Stub.point(app)
        aiDeal.configure(app, key)
    }

    @After
    fun tearDown() {
        aiDeal.stopLogging(activity)
    }

    @Test
    fun nativePageIsTracked() {
        configure("native")
        val list = ListView(activity)
        // Passing a ListView logs a native page. The ITEM type and 9.5 price arrive in the init
        // event as page_types ["item"] and item_price 9.5.
        aiDeal.startLogging(activity, list, Attributes.Builder().pageType(PageType.ITEM).itemPrice(9.5f).build())

        val init = Stub.awaitEvent("native", "init").single().getJSONObject("data")
        assertEquals("item", init.getJSONArray("page_types").getString(0))
        assertEquals(9.5, init.getDouble("item_price"), 0.0)
        val storage = aiDeal.cacheStorage
        // The sid is returned only once aiDealCampaign is also stored, so the wait ends only when
        // both the session ids and the fetched creative are in the cache.
        Stub.await("ids and fetched campaign data") {
            storage.getString("aiDealSid")?.takeIf { storage.getString("aiDealCampaign") != null }
        }
        assertNotNull(storage.getString("aiDealUuid"))
        assertNotNull(storage.getString("aiDealUsid"))
        assertTrue(storage.getString("aiDealConfig")!!.contains("campaign_objects_by_element_id"))

        // Scrolling the list is reported as one user_behavior event whose first entry is a JSON
        // string containing "scroll":true. The activity's window callback has also been replaced
        // by the SDK's WindowCallback.
        list.scrollTo(0, 120)
        val behaviors = Stub.awaitEvent("native", "user_behavior").single().getJSONArray("data")
        assertTrue(behaviors.getString(0).contains("\"scroll\":true"))
        assertTrue(getWindowCallback() is WindowCallback)
    }

    private fun getWindowCallback() = activity.window.callback

    @Test
    fun webPageCallsReachTheServerAndAnswersGoBackIntoThePage() {
        configure("web")
        val webView = WebView(activity).apply {
            settings.javaScriptEnabled = true
            settings.domStorageEnabled = true
        }
        activity.setContentView(webView)
        aiDeal.startLogging(activity, webView)
        // startLogging registers the bridge under the JavaScript name AiDealMobileSDK. Calling its
        // methods here plays the page's part.
        val bridge = shadowOf(webView).getJavascriptInterface("AiDealMobileSDK") as WebViewBridge

        // Each bridge message is JSON whose data field is itself a JSON-encoded string. The id is
        // echoed in the reply that is dispatched back into the page.
        bridge.page("""{"id": "p1", "data": "{\"page_types\": [\"cart\"], \"url\": \"https://shop.example/cart\"}"}""")
        val init = Stub.awaitEvent("web", "init").single().getJSONObject("data")
        assertEquals("https://shop.example/cart", init.getString("url"))
        // The init reply reaches the page as a loaded URL carrying base64 script that dispatches
        // on id p1.
        Stub.await("init answer in the page") { dispatched(webView, "p1") }

        // The conversion message carries no id, so only its arrival at the server is checked. Emit
        // forwards the event name and data, and its reply contains "received".
        bridge.conversion("""{"data": "{\"id\": \"order-1\", \"total_price\": 12.5}"}""")
        assertEquals("order-1", Stub.awaitEvent("web", "conversion").single().getJSONObject("data").getString("id"))

        bridge.emit("""{"id": "e1", "event": "page_event", "data": "{\"name\": \"tap\"}"}""")
        assertEquals("tap", Stub.awaitEvent("web", "page_event").single().getJSONObject("data").getString("name"))
        assertTrue(Stub.await("emit answer in the page") { dispatched(webView, "e1") }.contains("received"))
    }

    /**
     * Takes the text between atob(' and ') in the last loaded URL and base64-decodes it. The
     * result is kept only if it begins with the dispatch call for the given id; otherwise null is
     * returned so await keeps polling. Each load replaces the last URL, so only the newest reply
     * can be found.
     */
    private fun dispatched(webView: WebView, id: String): String? =
        shadowOf(webView).lastLoadedUrl?.substringAfter("atob('")?.substringBefore("')")?.decodeFromBase64()
            ?.takeIf { it.startsWith("__zc.socket.dispatch('$id'") }

    @Test
    fun stopLoggingDisconnects() {
        configure("stop")
        aiDeal.startLogging(activity, Attributes.Builder().pageType(PageType.CART_FORM).build())
        Stub.awaitEvent("stop", "init")

        // stopLogging sends a disconnect event and stores -1 as the current page.
        aiDeal.stopLogging(activity)

        Stub.awaitEvent("stop", "disconnect")
        assertEquals(-1, aiDeal.cacheStorage.getInt("aiDealCurrentPage"))
    }

    @Test
    fun conversionIsSentAfterTheInitReplyAndActionsDoTheirPart() {
        configure("conversion")
        // Caching the campaign already in OFFER lets DidRedeemCoupon at the end move it to
        // DISABLED.
        Campaigns.cache(aiDeal, CampaignState.OFFER)
        aiDeal.startLogging(activity, Attributes.Builder().pageType(PageType.ITEM).build())
        // totalQuantity(2) is sent as item_count, each item's quantity as count, and the coupon
        // codes as coupon_codes.
        aiDeal.log(Conversion.Builder("order-2").totalPrice(30.0).totalQuantity(2)
            .couponCodes(arrayListOf("SAVE10"))
            .items(arrayListOf(ConversionItem.Builder("sku-1").price(15.0).quantity(2).build())).build())

        val conversion = Stub.awaitEvent("conversion", "conversion").single().getJSONObject("data")
        assertEquals("order-2", conversion.getString("id"))
        assertEquals(2, conversion.getInt("item_count"))
        assertEquals(2, conversion.getJSONArray("items").getJSONObject(0).getInt("count"))
        assertEquals("SAVE10", conversion.getJSONArray("coupon_codes").getString(0))
        val received = Stub.received("conversion").getJSONArray("events")
        // The server's event list is in arrival order. The conversion is awaited above, so by this
        // point init must already hold the second position.
        assertEquals("init", received.getJSONObject(1).getString("event"))

        // DidAddToCart is sent as a cart_button_click event. DidRedeemCoupon changes only the
        // local state.
        aiDeal.log(Action.DidAddToCart)
        Stub.awaitEvent("conversion", "cart_button_click")
        aiDeal.log(Action.DidRedeemCoupon)
        assertEquals(CampaignState.DISABLED, aiDeal.cacheStorage.getState())
    }

    @Test
    fun receivedCampaignIsShownAndItsEventsArrive() {
        configure("campaign")
        aiDeal.startLogging(activity, Attributes.Builder().pageType(PageType.TOP).build())

        // Under this key the server pushes a campaign. The layout is polled for because it is
        // added only after the campaign arrives.
        val layout = Stub.await("campaign layout") { Campaigns.layout(activity) }
        val attributes = Stub.awaitEvent("campaign", "campaign_receive").single().getJSONObject("data")
        val couponCode = attributes.getString("coupon_code")
        val modal = layout.children.filterIsInstance<Modal>().single()
        // The creative may have been loaded with or without a base URL, so both shadow records are
        // checked for the offer text.
        assertTrue(shadowOf(modal).lastLoadDataWithBaseURL?.data.orEmpty().contains("10% off")
            || shadowOf(modal).lastLoadData.data.contains("10% off"))
        // The expected code is taken from the campaign_receive data, so the clipboard check
        // matches whatever the server sent. The save_campaign count shows the campaign was saved
        // exactly once by this point.
        modal.copyCode()
        Stub.await("coupon copied") {
            (app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip
                ?.getItemAt(0)?.text?.toString()?.takeIf { it == couponCode }
        }
        assertEquals(1, Stub.awaitEvent("campaign", "save_campaign").size)
        Stub.awaitEvent("campaign", "campaign_event")

        // Closing shows the badge with a countdown ending in "min left" and moves the state to
        // OFFER. The two campaign_event names arrive in order: show_offerview, then click_close.
        layout.children.filterIsInstance<CloseButton>().single().performClick()
        val badge = layout.children.filterIsInstance<BadgeIcon>().single()
        assertEquals(View.VISIBLE, badge.visibility)
        Stub.await("countdown on the badge") { badge.text.text.toString().takeIf { it.endsWith("min left") } }
        val events = Stub.awaitEvent("campaign", "campaign_event", 2).map { it.getJSONObject("data").getString("event_name") }
        assertEquals(listOf("show_offerview", "click_close"), events)
        assertEquals(CampaignState.OFFER, aiDeal.cacheStorage.getState())
    }

    @Test
    fun silencedPageSavesNothingAndTheNextPageShowsTheCampaignAgain() {
        // A MYPAGE visit sends init but saves and shows nothing. The TOP visit that follows shows
        // the cached campaign and saves it exactly once.
        configure("silenced")
        Campaigns.cache(aiDeal)
        val visit = { type: PageType -> aiDeal.startLogging(activity, Attributes.Builder().pageType(type).build()) }
        visit(PageType.MYPAGE)
        Stub.awaitEvent("silenced", "init")
        visit(PageType.TOP)
        Stub.awaitEvent("silenced", "campaign_event")
        assertEquals(1, Stub.events("silenced", "save_campaign").size)

        val layout = Campaigns.layout(activity)!!
        layout.children.filterIsInstance<CloseButton>().single().performClick()
        // After the close, a MYPAGE visit hides the whole layout. The next TOP visit makes it
        // visible again with its badge, with no new close click.
        visit(PageType.MYPAGE)
        assertEquals(View.GONE, layout.visibility)
        visit(PageType.TOP)
        assertEquals(View.VISIBLE, layout.visibility)
        assertEquals(View.VISIBLE, layout.badgeIconVisibility())
    }

    @Test
    fun sdkCrashIsReportedThenPassedOn() {
        // Records the exception that is passed on, and how many crash reports the server already
        // held at that moment. A count of 1 shows the report was sent before the crash was handed
        // on.
        var passedOn: Throwable? = null
        var reportsWhenPassedOn = 0
        Thread.setDefaultUncaughtExceptionHandler { _, e ->
            passedOn = e
            reportsWhenPassedOn = Stub.received("crash").getJSONArray("crash_reports").length()
        }
        // The handler above is set first, so configure finds it as the existing default and the
        // SDK's handler passes crashes on to it.
        configure("crash")
        val crash = IllegalStateException("boom").apply {
            // A single stack frame in the com.minevel.aideal package gives the crash an origin
            // inside the SDK.
            stackTrace = arrayOf(StackTraceElement("com.minevel.aideal.CampaignPlayer", "start", "CampaignPlayer.kt", 1))
        }

        Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread.currentThread(), crash)

        assertEquals(crash, passedOn)
        assertEquals(1, reportsWhenPassedOn)
        // The report nests the exception message under data.body.message.body and carries level
        // "error".
        val report = Stub.awaitCrashReports("crash").getJSONObject(0).getJSONObject("data").getJSONObject("body")
        assertTrue(report.getJSONObject("message").getString("body").contains("boom"))
        assertEquals("error", report.getString("level"))
    }
}
