/*
 * Drives the example app under Robolectric and prints what it shows and what two local servers
 * received, asserting nothing. It starts MainActivity, waits for the campaign overlay, closes it
 * and reads the badge. It then clicks the product and purchase buttons, flushes QG and opens the
 * console to read the session ids. Last, it polls each server's received endpoint until the
 * purchase and the conversion arrive, and prints every event. waitFor drives it all: each poll
 * idles the main looper, so work the SDKs post to the UI thread runs between checks.
 */
package com.minevel.example

import android.os.Looper
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.view.children
import com.minevel.aideal.R
import com.minevel.aideal.console.ConsoleActivity
import com.minevel.aideal.view.BadgeIcon
import com.minevel.aideal.view.CampaignLayout
import com.minevel.aideal.view.CloseButton
import com.minevel.aideal.view.Modal
import com.minevel.aiqua.sdk.Logger
import com.minevel.aiqua.sdk.inapp.ui.BadgeContainer
import com.syleza.sdk.QG
import java.net.URL
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Starts the example app under Robolectric, the host here, against the stand-ins in stubs/, uses
 * it as a shopper would and prints what the screen shows and what the servers received. It is a
 * run of the example, not a test of the SDK.
 */
@RunWith(RobolectricTestRunner::class)
class ExampleRun {
    /** Lets the app run until [what] shows, for at most ten seconds. */
    private fun <T> waitFor(what: String, condition: () -> T?): T? {
        // The deadline is wall-clock time, so with the 100 ms sleep the condition is checked about
        // a hundred times.
        val end = System.currentTimeMillis() + 10_000
        while (System.currentTimeMillis() < end) {
            // Robolectric's main looper holds posted tasks until idled; without this, view updates
            // and callbacks posted by the SDKs would never run while the loop waits.
            shadowOf(Looper.getMainLooper()).idle()
            // A null result keeps polling; the first non-null value is returned at once.
            condition()?.let { return it }
            Thread.sleep(100)
        }
        println("(no $what within ten seconds)")
        return null
    }

    /**
     * A blocking GET whose whole body must parse as one JSON object, or JSONObject throws.
     */
    private fun get(url: String) = JSONObject(URL(url).readText())

    @Test
    fun run() {
        // setup() runs create, start and resume, so onResume has already started AiDeal logging
        // and set QG's current activity.
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val content = activity.findViewById<ViewGroup>(android.R.id.content)!!

        println("== Screen")
        waitFor("campaign overlay") { content.children.filterIsInstance<CampaignLayout>().firstOrNull() }?.let { layout ->
            val page = shadowOf(layout.children.filterIsInstance<Modal>().single()).lastLoadData.data
            println("campaign overlay: modal with \"${page.substringAfter("<h1>").substringBefore("</h1>")}\"")
            // After the close click, the badge is polled until its text contains "left".
            layout.children.filterIsInstance<CloseButton>().single().performClick()
            waitFor("countdown") { layout.children.filterIsInstance<BadgeIcon>().single().text.text.takeIf { it.contains("left") } }
                ?.let { println("campaign badge after close: $it") }
        }
        // The product-view click waits until the data server has recorded at least one request.
        waitFor("in-app campaigns") { get("http://localhost:4101/received").getJSONArray("requests").length().takeIf { it > 0 } }
        Thread.sleep(500)
        activity.viewShoes.performClick()
        waitFor("in-app badge") { content.children.filterIsInstance<BadgeContainer>().firstOrNull() }?.let {
            println("in-app badge: \"${it.findViewById<TextView>(com.syleza.qg.R.id.messageText)!!.text}\"")
        }
        activity.buy.performClick()
        // Posts the queued events now instead of waiting for the app to go to the background.
        QG.getInstance(activity).flush()

        activity.openConsole.performClick()
        // The console is built from the Intent the Console button started, read back from the
        // activity's shadow.
        val console = Robolectric.buildActivity(ConsoleActivity::class.java, shadowOf(activity).nextStartedActivity).setup().get()
        console.findViewById<TextView>(R.id.txtSession)!!.performClick()
        // The console shows "(none)" until session ids exist, so the wait ends on the first other
        // value.
        waitFor("session ids") { console.findViewById<TextView>(R.id.txtSid)?.text?.takeIf { it != "(none)" } }
        listOf("uuid" to R.id.txtUuid, "usid" to R.id.txtUsid, "sid" to R.id.txtSid).forEach { (name, id) ->
            println("console $name: ${console.findViewById<TextView>(id)!!.text}")
        }

        // The QG user id filters the data server's records to this run's posts.
        val userId = Logger.userId(activity).toString()
        waitFor("purchase at the data server") {
            get("http://localhost:4101/received?userId=$userId").getJSONArray("posts").toString().takeIf { it.contains("purchase_completed") }
        }
        waitFor("conversion at the campaign server") {
            get("http://localhost:4100/received?key=demo").getJSONArray("events").toString().takeIf { it.contains("\"conversion\"") }
        }
        println("== Campaign stand-in received")
        get("http://localhost:4100/received?key=demo").getJSONArray("events").let { events ->
            for (i in 0 until events.length()) events.getJSONObject(i).let { println("${it.getString("event")} ${it.opt("data")}") }
        }
        println("== Data stand-in received")
        get("http://localhost:4101/received?userId=$userId").getJSONArray("posts").let { posts ->
            for (i in 0 until posts.length()) posts.getJSONObject(i).getJSONArray("events").let { events ->
                for (j in 0 until events.length()) events.getJSONObject(j).let {
                    // Each post carries an events array; each event's name and parameters are
                    // printed.
                    println("event ${it.getString("eventName")} ${it.getJSONObject("parameters")}")
                }
            }
        }
    }
}
