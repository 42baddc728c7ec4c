/*
 * Test helper for the local test server. It writes the server's URLs into the app's manifest
 * meta-data, fetches what the server recorded under a key, and polls until a wanted result
 * appears. The SDK's callbacks are posted to the main looper, which Robolectric does not run by
 * itself, so every poll idles that looper before checking.
 */
package com.minevel.aideal

import android.app.Application
import android.os.Bundle
import android.os.Looper
import java.net.URL
import org.json.JSONArray
import org.json.JSONObject
import org.robolectric.Shadows.shadowOf

/** The campaign stand-in in stubs/, which Maven starts for the tests. */
internal object Stub {
    /**
     * The base URL comes from the system property stub.url, with the localhost address as the
     * default.
     */
    val url: String = System.getProperty("stub.url", "http://localhost:4100")

    /** Points the app's manifest settings at the stand-in, as an app's meta-data would. */
    fun point(app: Application) {
        // The whole meta-data bundle is replaced, so a flag such as apr_data_collection set by an
        // earlier test is cleared.
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).applicationInfo!!.metaData =
            Bundle().apply {
                putString("apr_api_url", "$url/api/v1/")
                putString("apr_socket_url", "$url/")
                putString("apr_crash_report_url", "$url/api/1/item/")
            }
    }

    /**
     * Each call asks the server afresh. The JSON it returns holds the events and crash_reports
     * arrays.
     */
    fun received(key: String): JSONObject = JSONObject(URL("$url/received?key=$key").readText())

    fun events(key: String, event: String): List<JSONObject> =
        received(key).getJSONArray("events").let { all ->
            (0 until all.length()).map { all.getJSONObject(it) }.filter { it.getString("event") == event }
        }

    /** Runs the main looper until [condition] holds, for at most ten seconds. */
    fun <T> await(what: String, condition: () -> T?): T {
        // On each pass the looper is idled before checking, and the first non-null result is
        // returned. Otherwise the loop sleeps 50 ms, which gives about 200 tries before the
        // AssertionError.
        val end = System.currentTimeMillis() + 10_000
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            condition()?.let { return it }
            Thread.sleep(50)
        }
        throw AssertionError("Timed out waiting for $what")
    }

    /**
     * Succeeds once at least count matching events exist and returns all of them, which can be
     * more than count.
     */
    fun awaitEvent(key: String, event: String, count: Int = 1): List<JSONObject> =
        await("$count $event on $key") { events(key, event).takeIf { it.size >= count } }

    fun awaitCrashReports(key: String): JSONArray =
        await("crash report on $key") { received(key).getJSONArray("crash_reports").takeIf { it.length() > 0 } }
}
