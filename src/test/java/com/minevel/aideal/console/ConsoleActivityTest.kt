/*
 * Checks the console activity's session screen. Tapping the session entry shows the stored uuid
 * and usid and "(none)" for the missing sid. The reset button then clears the ids both on screen
 * and in storage.
 */
package com.minevel.aideal.console

import android.os.Looper
import android.view.View
import android.widget.TextView
import com.minevel.AiDeal
import com.minevel.aideal.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ConsoleActivityTest {

    @Test
    fun sessionScreenShowsTheIdsAndResetClearsThem() {
        val aiDeal = AiDeal.getInstance()
        aiDeal.configure(RuntimeEnvironment.getApplication(), "key")
        aiDeal.cacheStorage.putString("aiDealUuid", "uuid-1", 3600)
        aiDeal.cacheStorage.putString("aiDealUsid", "usid-1")
        val activity = Robolectric.buildActivity(ConsoleActivity::class.java).setup().get()

        activity.findViewById<View>(R.id.txtSession)!!.performClick()
        // The session screen is filled through the main looper, so the looper is idled before the
        // texts are read.
        shadowOf(Looper.getMainLooper()).idle()
        val text = { id: Int -> activity.findViewById<TextView>(id)!!.text.toString() }
        assertEquals("uuid-1", text(R.id.txtUuid))
        assertEquals("usid-1", text(R.id.txtUsid))
        assertEquals("(none)", text(R.id.txtSid))

        // Reset updates the screen at once and also removes the usid from the SDK's storage.
        activity.findViewById<View>(R.id.btnReset)!!.performClick()
        assertEquals("(none)", text(R.id.txtUuid))
        assertNull(aiDeal.cacheStorage.getString("aiDealUsid"))
    }
}
