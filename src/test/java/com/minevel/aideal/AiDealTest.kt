/*
 * Robolectric tests that drive the shared AiDeal object through configuration, data-collection
 * settings, session controls, offer timing and badge settings, then check the effects in its cache
 * storage and on the campaign layout it shows. Before each test, the app's manifest meta-data is
 * pointed at the local test server, the SDK is configured with a key, and a fresh activity is
 * built. After each test, logging is stopped on that activity. The instance comes from getInstance
 * rather than being built per test, so tests seed or remove the cache keys they depend on. Whether
 * pages are collected is judged through the aiDealCurrentPage key, which a collecting startLogging
 * sets to the activity's hash code.
 */
package com.minevel.aideal

import android.app.Activity
import android.content.res.Resources
import android.os.Looper
import android.view.View
import android.webkit.WebView
import androidx.core.view.children
import com.minevel.AiDeal
import com.minevel.aideal.ext.dpToPx
import com.minevel.aideal.model.CampaignAttributes
import com.minevel.aideal.view.BadgeIcon
import com.minevel.aideal.view.CloseButton
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AiDealTest {
    private val app = RuntimeEnvironment.getApplication()
    private val aiDeal = AiDeal.getInstance()
    private lateinit var activity: Activity

    @Before
    fun setUp() {
        // Stub.point must run before configure, because configure reads the API, socket and
        // crash-report URLs from the manifest meta-data it writes.
        Stub.point(app)
        aiDeal.configure(app, "key")
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    }

    @After
    fun tearDown() {
        aiDeal.stopLogging(activity)
    }

    /**
     * Removing the key first means a value left by an earlier startLogging cannot make the check
     * pass. A WebView with JavaScript and DOM storage enabled is then logged, and the stored page
     * is compared with this activity's hash code.
     */
    private fun isCollecting(): Boolean {
        aiDeal.cacheStorage.remove("aiDealCurrentPage")
        aiDeal.startLogging(activity, WebView(activity).apply {
            settings.javaScriptEnabled = true
            settings.domStorageEnabled = true
        })
        return aiDeal.cacheStorage.getInt("aiDealCurrentPage") == activity.hashCode()
    }

    @Test
    fun configureInstallsTheCrashHandlerAndCollectsByDefault() {
        // configure installs the SDK's own handler as the default for uncaught exceptions. With
        // neither a setting nor a manifest flag turning collection off, logging a page records it.
        assertTrue(Thread.getDefaultUncaughtExceptionHandler() is RollbarExceptionHandler)
        assertTrue(isCollecting())
    }

    @Test
    fun dataCollectionSettingOverridesTheManifestAndIsKept() {
        // Turning collection off stops startLogging from recording the page, and a later configure
        // keeps the off setting rather than falling back to the default.
        aiDeal.setDataCollection(false)
        assertEquals(false, isCollecting())
        aiDeal.configure(app, "key")
        assertEquals(false, isCollecting())

        // Writing apr_data_collection false into the manifest meta-data makes configure read
        // collection as off once no stored setting exists. After that, setDataCollection(true)
        // wins over the manifest on the next configure.
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).applicationInfo!!.metaData
            .putBoolean("apr_data_collection", false)
        // The stored setting from the lines above would otherwise decide the outcome. Removing it
        // makes this configure depend only on the manifest flag.
        aiDeal.cacheStorage.remove("aprDataCollection")
        aiDeal.configure(app, "key")
        assertEquals(false, isCollecting())
        aiDeal.setDataCollection(true)
        aiDeal.configure(app, "key")
        assertTrue(isCollecting())
    }

    @Test
    fun sessionControlsChangeTheStoredSession() {
        val storage = aiDeal.cacheStorage
        // Seeds the uuid, usid and sid keys and a cached READY campaign, so each control's effect
        // can be read back from storage.
        storage.putString("aiDealUuid", "u", 3600)
        storage.putString("aiDealUsid", "us")
        storage.putString("aiDealSid", "s")
        Campaigns.cache(aiDeal)

        aiDeal.clearAttributes()
        assertNull(storage.getString("aiDealCampaignAttributes"))

        // A session extend time of -1 drops the usid and sid and returns the state to DEFAULT. The
        // uuid is kept.
        aiDeal.setSessionExtendTime(-1)
        assertNull(storage.getString("aiDealUsid"))
        assertNull(storage.getString("aiDealSid"))
        assertEquals(CampaignState.DEFAULT, storage.getState())
        assertEquals("u", storage.getString("aiDealUuid"))

        // An OFFER state with a sid set is put back, a page is logged, and resetSessionState must
        // then clear the sid and return the state to DEFAULT.
        storage.putString("aiDealSid", "s")
        storage.setState(CampaignState.OFFER)
        isCollecting()
        aiDeal.resetSessionState()
        assertNull(storage.getString("aiDealSid"))
        assertEquals(CampaignState.DEFAULT, storage.getState())
    }

    @Test
    fun offerCountDownTimeSetsTheEndOfTheOffer() {
        Campaigns.cache(aiDeal)
        // The countdown is given in seconds. After the close click moves the campaign to OFFER,
        // the stored end time is about now plus 90,000 ms. The 80,000 to 90,000 ms range leaves
        // time for the click and the clock read.
        aiDeal.setOfferCountDownTime(90)
        aiDeal.startLogging(activity, Attributes.Builder().pageType(PageType.TOP).build())
        // Logging a TOP page with the cached READY campaign adds a campaign layout to the content
        // view, which is why the !! holds.
        val layout = Campaigns.layout(activity)!!

        // Closing the shown campaign is what moves it to OFFER and stores the offer end time.
        layout.children.filterIsInstance<CloseButton>().single().performClick()

        assertEquals(CampaignState.OFFER, aiDeal.cacheStorage.getState())
        val endIn = aiDeal.cacheStorage.getLong("aiDealOfferEndTime")!! - System.currentTimeMillis()
        assertTrue("ends in $endIn ms", endIn in 80_000..90_000)
    }

    @Test
    fun campaignPostedAsThePageStopsIsDropped() {
        // The campaign arrives while the page is logged, but stopLogging runs before the main
        // looper is idled. When the queued work finally runs, the page has stopped, so the state
        // stays DEFAULT.
        aiDeal.startLogging(activity, Attributes.Builder().pageType(PageType.TOP).build())
        aiDeal.onCampaignReceived(CampaignAttributes(elementId = 101, campaignId = 11))
        aiDeal.stopLogging(activity)

        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(CampaignState.DEFAULT, aiDeal.cacheStorage.getState())
    }

    @Test
    fun badgeSettingsReachTheShownBadge() {
        Campaigns.cache(aiDeal)
        aiDeal.startLogging(activity, Attributes.Builder().pageType(PageType.TOP).build())
        val layout = Campaigns.layout(activity)!!
        layout.children.filterIsInstance<CloseButton>().single().performClick()
        // Once the campaign is closed the badge is shown. Flipping allowsBadgeDisplay then changes
        // its visibility at once, with no new page logged.
        assertEquals(View.VISIBLE, layout.badgeIconVisibility())

        aiDeal.configuration.allowsBadgeDisplay = false
        assertEquals(View.GONE, layout.badgeIconVisibility())

        aiDeal.configuration.allowsBadgeDisplay = true
        // The badge takes these x and y values exactly as given, with no dp conversion.
        aiDeal.configuration.setBadgePosition(12f, 34f)
        val badge = layout.children.filterIsInstance<BadgeIcon>().single()
        assertEquals(View.VISIBLE, badge.visibility)
        assertEquals(12f, badge.x)
        assertEquals(34f, badge.y)

        aiDeal.configuration.badgePositionOverride(BadgePositionOverride.BottomRight)
        // BottomRight sets x to the screen width minus 60 dp minus 10 dp, both in pixels. For
        // example, a 320-pixel-wide screen at density 1 gives 320 - 60 - 10 = 250.
        assertEquals((Resources.getSystem().displayMetrics.widthPixels - 60.dpToPx() - 10.dpToPx()).toFloat(), badge.x)

        aiDeal.configuration.resetBadgePosition()
        // After a reset, the badge still reports a position rather than null.
        assertNotNull(badge.getBadgeIconPosition())
    }
}
