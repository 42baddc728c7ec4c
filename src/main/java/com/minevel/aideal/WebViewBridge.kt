/*
 * Exposes this object to page JavaScript under a fixed interface name, so the page can call page,
 * conversion and emit with JSON strings. Each entry point checks and parses its string, then hands
 * the result to the Listener. Where a request carries an id, the listener gets an Ack; calling
 * that Ack sends its first argument back to the page under the same id by running script in the
 * WebView. bind must succeed before any reply can arrive, because webView stays null until then.
 * Page calls into JavascriptInterface methods arrive on a WebView background thread, so replies
 * are posted to the WebView's own thread.
 */
package com.minevel.aideal

import android.annotation.SuppressLint
import android.util.Log
import android.webkit.JavascriptInterface
import android.webkit.WebView
import com.minevel.aideal.ext.encodeToBase64
import com.minevel.aideal.ext.escapeForJavascript
import com.minevel.aideal.model.EmitArgFromWebView
import io.socket.client.Ack
import java.io.IOException
import java.io.InputStream
import org.json.JSONException
import org.json.JSONObject

internal open class WebViewBridge(
    private val listener: Listener
) {

    interface Listener {
        @Throws(IOException::class, JSONException::class)
        fun onPage(initDataString: String, ack: Ack?)
        fun onEmit(event: String, arg: Any?, ack: Ack?)
        @Throws(JSONException::class)
        fun onConversion(attr: String)
    }

    companion object {
        private const val JAVASCRIPT_INTERFACE_NAME = "AiDealMobileSDK"
    }

    /**
     * Set only when both checks in bind pass; while it is null, injectScript does nothing and
     * every ack reply is dropped.
     */
    private var webView: WebView? = null

    @SuppressLint("JavascriptInterface")
    fun bind(webView: WebView) {
        // check DOM storage enabled
        if (!webView.settings.domStorageEnabled) {
            Log.w("AiDeal", "DOM storage is not enabled for the WebView")
            return
        }
        // check JavaScript enabled
        if (!webView.settings.javaScriptEnabled) {
            Log.w("AiDeal", "JavaScript is not enabled for the WebView")
            return
        }
        // Page scripts reach the methods below as AiDealMobileSDK.page(...),
        // AiDealMobileSDK.emit(...) and so on.
        webView.addJavascriptInterface(this@WebViewBridge, JAVASCRIPT_INTERFACE_NAME)
        this.webView = webView
    }

    @JavascriptInterface
    fun page(argString: String?) {
        // Expects JSON like {"id":"a1","data":"..."}; optString gives "" for a missing key, so
        // both checks below also reject absent fields. The data string goes to onPage unparsed,
        // and the ack replies under "a1".
        if (argString == null) {
            Log.w("AiDeal", "Page data is null")
            return
        }
        try {
            val arg = JSONObject(argString)
            val id = arg.optString("id")
            if (id.isNullOrEmpty()) {
                Log.w("AiDeal", "Page data id is null or empty")
                return
            }

            val data = arg.optString("data")
            if (data.isNullOrEmpty()) {
                Log.w("AiDeal", "Page init data is null")
                return
            }
            listener.onPage(
                data,
                Ack { args -> sendEmit(arg.optString("id"), args[0] as JSONObject?) }
            )
        } catch (e: Exception) {
            Log.w("AiDeal", e.message.toString())
        }
    }

    @JavascriptInterface
    fun conversion(argString: String?) {
        if (argString == null) {
            Log.w("AiDeal", "Conversion data is null")
            return
        }
        try {
            val obj = JSONObject(argString)
            // A missing or empty data field makes the call a silent no-op.
            if (!obj.optString("data").isNullOrEmpty()) {
                listener.onConversion(
                    obj.optString("data")
                )
            }
        } catch (e: Exception) {
            Log.w("AiDeal", e.message.toString())
        }
    }

    @JavascriptInterface
    fun emit(argString: String?) {
        if (argString == null) {
            Log.w("AiDeal", "Emit data is null")
            return
        }
        // A string that fromString cannot turn into an argument is dropped without a log.
        val arg = EmitArgFromWebView.fromString(argString) ?: return
        // Only an emit with an id gets an Ack; without one the listener receives null and cannot
        // reply.
        arg.id?.let { id ->
            listener.onEmit(arg.event, arg.data, Ack { args -> sendEmit(id, args[0] as JSONObject?) })
        }
            ?: run {
                listener.onEmit(arg.event, arg.data, null)
            }
    }

    /**
     * When res is null, the template inserts the text null between the quotes.
     */
    private fun sendEmit(id: String, res: JSONObject? = null) {
        injectScript(
            "__zc.socket.dispatch('$id', '${res?.toString()?.escapeForJavascript()}')"
        )
    }

    private fun injectScript(script: String) {
        // The WebView is touched only on its own thread.
        webView?.post {
            // Base64 wrapping keeps quotes and other characters in the script from breaking the
            // javascript: URL; atob decodes it and eval runs it.
            webView?.loadUrl("javascript: eval(atob('${script.encodeToBase64()}'))")
        }
    }

    private fun InputStream.inputStreamToString(): String {
        return reader().buffered().use { it.readText() }
    }
}
