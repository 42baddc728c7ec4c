/*
 * Lets the Robolectric tests restart the SDK and read back what the server at url received. start
 * clears the SDK's static singletons by reflection, writes url into the app's manifest metadata,
 * and initializes the SDK. The read helpers fetch the server's received record for one user and
 * split it into posts, events and a merged profile. awaitEvent waits until an event with a given
 * name appears.
 */
package com.syleza.sdk

import android.app.Application
import android.os.Bundle
import app.state.ApplicationStateDetector
import com.minevel.aiqua.sdk.Coordinator
import com.minevel.aiqua.sdk.InAppManager
import com.minevel.aiqua.sdk.InAppSyncManager
import com.minevel.aideal.Stub
import java.net.URL
import org.json.JSONArray
import org.json.JSONObject
import org.robolectric.Shadows.shadowOf

/** The marketing data stand-in in stubs/, which Maven starts for the tests. */
internal object DataStub {
    /**
     * The system property overrides the localhost default.
     */
    val url: String = System.getProperty("data.stub.url", "http://localhost:4101/aiq-data")

    /**
     * Starts the SDK afresh on this test's application, pointed at the stand-in: the SDK's
     * singletons live as long as the process, and each Robolectric test has a new application.
     */
    fun start(app: Application): QG {
        // These are static fields, so the receiver is null. They must be cleared before
        // initializeSdk, or getInstance would return the old instance bound to an earlier
        // application.
        listOf(QG::class.java to "qg", Coordinator::class.java to "instance", Coordinator::class.java to "application",
            InAppManager::class.java to "INSTANCE", InAppSyncManager::class.java to "INSTANCE",
            ApplicationStateDetector::class.java to "instance").forEach { (type, name) ->
            type.getDeclaredField(name).apply { isAccessible = true }.set(null, null)
        }
        AiqInbox.getInboxes(app, true, false, true)
        // Resets the static inbox limit, so that a test that lowers it does not carry the lower
        // limit into the next test.
        AiqInbox.recordLimit = 20
        // The SDK reads qg_data_url from the application's metadata, so this has to be set before
        // initializeSdk.
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).applicationInfo!!.metaData =
            Bundle().apply { putString("qg_data_url", url) }
        QG.initializeSdk(app, "demo-org")
        return QG.getInstance(app)
    }

    fun userId(app: Application): String = com.minevel.aiqua.sdk.Logger.userId(app).toString()

    fun received(userId: String): JSONObject =
        JSONObject(URL(url.substringBefore("/aiq-data") + "/received?userId=$userId").readText())

    /** The events the stand-in received for the user, by name. */
    fun events(userId: String, name: String): List<JSONObject> = posts(userId).flatMap { post ->
        post.getJSONArray("events").let { events -> (0 until events.length()).map { events.getJSONObject(it) } }
    }.filter { it.getString("eventName") == name }

    /** The profile changes the stand-in received for the user, later ones over earlier. */
    fun profile(userId: String): JSONObject = JSONObject().also { merged ->
        posts(userId).forEach { post -> post.getJSONObject("profile").let { p -> p.keys().forEach { merged.put(it, p.get(it)) } } }
    }

    fun posts(userId: String): List<JSONObject> =
        received(userId).getJSONArray("posts").let { posts -> (0 until posts.length()).map { posts.getJSONObject(it) } }

    /**
     * lastOrNull gives null until a matching event has arrived, and the newest match once one has.
     */
    fun awaitEvent(userId: String, name: String): JSONObject =
        Stub.await("$name from $userId") { events(userId, name).lastOrNull() }

    fun array(vararg objects: JSONObject) = JSONArray(objects.toList())
}
