/*
 * Acts as the uncaught exception handler. When a crash's stack trace mentions the SDK's package,
 * it builds a Rollbar item from the trace, the host app's package details, the device and the
 * cached ids, and posts it through the shared Volley queue. The crashing thread then blocks until
 * that request has left the network dispatcher or a timeout passes. Only after that does it pass
 * the crash on to the handler that was the default when this one was built.
 */
package com.minevel.aideal

import android.app.Application
import android.os.Build
import android.util.Log
import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.toolbox.JsonObjectRequest
import org.json.JSONObject
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

class RollbarExceptionHandler internal constructor(private val application: Application, private val apikey : String, private val aiDealCacheStorage: AiDealCacheStorage, private val requestManager: RequestManager) :
    Thread.UncaughtExceptionHandler {
        /**
         * Read at construction, so it is the handler that was in place before this one is
         * installed, and every crash is handed on to it.
         */
        private val defaultExceptionHandler =
        Thread.getDefaultUncaughtExceptionHandler()

    /**
     * A crash report URL from the manifest takes the place of the Rollbar endpoint.
     */
    private val reportUrl = ManifestReader(application).crashReportUrl ?: ROLLBAR_URL
    override fun uncaughtException(t: Thread, e: Throwable) {
        // Report crashes coming from this SDK, then hand over to the default handler
        val errorString = Log.getStackTraceString(e)
        // A trace that never mentions the package is not sent at all. For example, a crash
        // entirely in host app code goes straight to the default handler.
        if(errorString.contains(PACKAGE)) sendException(errorString)
        defaultExceptionHandler.uncaughtException(t,e)
    }


    private fun sendException(errorString: String) {
        try {
            // Package info of the host app, the source of the version code and version name in the
            // report.
            val packageInfo = application.packageManager.getPackageInfo(application.packageName, 0)
            // Unix time in whole seconds, sent as a string.
            val timestamp = (System.currentTimeMillis() / 1000).toString()
            val requestBody = JSONObject()
            requestBody.put("access_token", "")
            val data = JSONObject()
            data.put("environment", "release")
            val bodyData = JSONObject()
            val contents = JSONObject()
            contents.put("body", errorString)
            bodyData.put("message", contents)
            bodyData.put("level", LEVEL)
            bodyData.put("timestamp", timestamp)
            bodyData.put("code_version", packageInfo.versionCode)
            bodyData.put("platform", PLATFORM)
            bodyData.put("language", LANGUAGE)
            bodyData.put("context", CONTEXT)
            val clientData = JSONObject()
            val model = Build.MANUFACTURER + " " + Build.MODEL
            clientData.put("model", model)
            clientData.put("os_version", Build.VERSION.SDK_INT.toString())
            clientData.put("app_version", packageInfo.versionName)
            clientData.put("identifier", application.packageName)
            clientData.put("build_number", Build.VERSION.RELEASE)
            bodyData.put("client", clientData)
            val customData = JSONObject()
            customData.put("apikey", apikey)
            customData.put("uuid", aiDealCacheStorage.getString("aiDealUuid"))
            customData.put("usid", aiDealCacheStorage.getString("aiDealUsid"))
            bodyData.put("custom", customData)
            data.put("body", bodyData)
            requestBody.put("data",data)
            // Request a object response from the provided URL.
            val jsonObjectRequest = JsonObjectRequest(
                Request.Method.POST, reportUrl, requestBody,
                { Log.w("AID", "Send exception succeeded!") },
                { error -> Log.e("AID", "Send exception failed!", error) })
            // The default handler ends the process, so this thread waits until the network
            // dispatcher has sent the report (its listeners above would run on the main thread).
            val sent = CountDownLatch(1)
            // The queue is shared, so the listener counts down only on this report's own
            // dispatch-finished event.
            val sentListener = RequestQueue.RequestEventListener { request, event ->
                if (request === jsonObjectRequest && event == RequestQueue.RequestEvent.REQUEST_NETWORK_DISPATCH_FINISHED) sent.countDown()
            }
            requestManager.requestQueue.addRequestEventListener(sentListener)
            requestManager.add(jsonObjectRequest)
            // Returns after the dispatch finishes or after ten seconds, whichever comes first, and
            // the handler carries on either way.
            sent.await(SEND_TIMEOUT_SECONDS, TimeUnit.SECONDS)
            // Removed so listeners from earlier reports do not stay on the shared queue.
            requestManager.requestQueue.removeRequestEventListener(sentListener)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    companion object {
        private const val ROLLBAR_URL = "https://api.rollbar.com/api/1/item/"
        private const val CONTEXT = "refer_to_the_message"
        private const val LANGUAGE = "java"
        private const val PLATFORM = "android"
        private const val LEVEL = "error"
        private const val PACKAGE = "com.minevel.aideal"
        // Longer than Volley's default timeout with its one retry
        private const val SEND_TIMEOUT_SECONDS = 10L
    }

}
