/*
 * A transparent WebView that shows a campaign creative and lets the page's script call back into
 * the app. Page load completion goes to the listener directly from the WebViewClient. The three
 * action calls from the page are re-posted to the view's thread before they reach the listener.
 * The coupon code is fixed at construction and returned as is.
 */
package com.minevel.aideal.view

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.webkit.JavascriptInterface
import android.webkit.WebView
import android.webkit.WebViewClient

/**
 * The campaign's web modal. The creative page calls it through the JavaScript interface
 * JAVASCRIPT_INTERFACE_NAME to read the coupon code, copy it, close the modal and send
 * interaction events.
 */
@SuppressLint("SetJavaScriptEnabled", "ViewConstructor", "JavascriptInterface")
internal class Modal(
    context: Context,
    private val couponCode: String,
    private val listener: Listener
) : WebView(context) {

    interface Listener {
        fun onPageFinished()
        fun onCopyCode()
        fun onClose()
        fun sendCampaignEvent(eventName: String)
    }

    init {
        // The creative's script must run for it to call the interface at all.
        settings.javaScriptEnabled = true
        // Transparent, so whatever lies under the view shows around the creative.
        setBackgroundColor(Color.TRANSPARENT)
        webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView?, url: String?) {
                listener.onPageFinished()
            }
        }
        // Only methods marked @JavascriptInterface on this object can be called by the page's
        // script.
        addJavascriptInterface(this, JAVASCRIPT_INTERFACE_NAME)
    }

    // Interface methods run on a background thread, so the listener is called on the UI thread.

    @JavascriptInterface
    fun getCouponCode(): String = couponCode

    @JavascriptInterface
    fun copyCode() {
        // post() queues the callback on the view's UI thread and returns to the page at once.
        post { listener.onCopyCode() }
    }

    @JavascriptInterface
    fun close() {
        post { listener.onClose() }
    }

    @JavascriptInterface
    fun sendCampaignEvent(eventName: String) {
        post { listener.sendCampaignEvent(eventName) }
    }

    companion object {
        /**
         * The global name the page's script calls these methods through.
         */
        const val JAVASCRIPT_INTERFACE_NAME = "AiDealModal"
    }
}
