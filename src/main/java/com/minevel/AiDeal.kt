/*
 * AiDeal is a process-wide singleton that links page tracking in the host app to a socket session
 * and the display of campaigns. configure builds and wires the collaborators and works out whether
 * data collection is on. startLogging (native pages) or onPage from the WebView bridge then
 * records the current page's context, page types and start time, fetches config and campaign JSON
 * into the cache, and restarts the socket. The socket callbacks run next: onConnect sends
 * InitData, onReply stores the returned ids and answers the pending web callback, and onReceive
 * hands campaign attributes to the CampaignManager on the main thread. configure must run first,
 * since the other methods read its lateinit fields, which throw
 * UninitializedPropertyAccessException before assignment.
 */
package com.minevel

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.webkit.WebView
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.minevel.aideal.Action
import com.minevel.aideal.ActivityHandler
import com.minevel.aideal.AiDealCacheStorage
import com.minevel.aideal.Attributes
import com.minevel.aideal.BehaviorLogger
import com.minevel.aideal.CampaignManager
import com.minevel.aideal.Configuration
import com.minevel.aideal.ManifestReader
import com.minevel.aideal.PageType
import com.minevel.aideal.RequestManager
import com.minevel.aideal.RollbarExceptionHandler
import com.minevel.aideal.SocketClient
import com.minevel.aideal.SystemTimer
import com.minevel.aideal.WebViewBridge
import com.minevel.aideal.WindowCallback
import com.minevel.aideal.ext.getWindow
import com.minevel.aideal.model.CampaignAttributes
import com.minevel.aideal.model.Conversion
import com.minevel.aideal.model.InitData
import com.minevel.common.MinevelLogger
import com.minevel.common.json.deserialization.deserialize
import io.socket.client.Ack
import org.json.JSONArray
import org.json.JSONObject
import java.io.StringReader
import java.lang.ref.WeakReference
import kotlin.jvm.JvmStatic

/**
 * Implements both listener interfaces so that socket callbacks and WebView bridge calls all arrive
 * here. systemTimer supplies the clock for page start stamps and for the three-minute freshness
 * check in onReceive, and can be replaced through the constructor.
 */
class AiDeal(private val systemTimer: SystemTimer) : SocketClient.Listener,
    WebViewBridge.Listener {
    /*
         * Lazy so that campaignManager is only read after configure has initialized it
         * */
    val configuration: Configuration by lazy { Configuration(campaignManager) }

    companion object {

        @Volatile
        private var INSTANCE: AiDeal? = null

        @JvmStatic
        fun getInstance(): AiDeal = INSTANCE ?: synchronized(this) {
            // The null check is repeated inside the lock so that two threads racing past the first
            // check still create only one instance; it is always built with a real SystemTimer.
            INSTANCE ?: AiDeal(SystemTimer()).also { INSTANCE = it }
        }
    }

    /**
     * Set by configure and inserted into the config and campaign URLs.
     */
    private lateinit var apikey: String

    private var activityHandler: ActivityHandler? = null

    /**
     * Created on the first onReceive and reused for every later post to the main looper.
     */
    private var mainHandler: Handler? = null

    private lateinit var behaviorLogger: BehaviorLogger

    /**
     * A weak reference, so holding the page does not keep a finished Activity alive; get() can
     * return null, and onConnect, onPage, log(action) and resetSessionState then return early.
     */
    private var contextReference: WeakReference<Context>? = null

    /**
     * Milliseconds from systemTimer; it is null before any start and after stopLogging, and
     * onReceive drops campaigns while it is null.
     */
    private var contextStartAt: Long? = null

    // Used for storing & pulling stats of AIDeal usage (i.e. visited pages)
    private lateinit var aiDealCacheStorage: AiDealCacheStorage

    private lateinit var socket: SocketClient

    private lateinit var requestManager: RequestManager

    private lateinit var campaignManager: CampaignManager

    /**
     * null means no page is active, so onConnect and onReceive do nothing; an empty list still
     * counts as active.
     */
    private var pageTypes: ArrayList<PageType>? = null

    /**
     * loggedIn, itemPrice and cartPrice are copied from Attributes for the native InitData;
     * stopLogging does not reset them, and onConnect ignores them when web InitData is pending.
     */
    private var loggedIn: Boolean? = null

    private var itemPrice: Float? = null

    private var cartPrice: Float? = null

    /**
     * Stays false until configure reads the manifest and cache, so every gated method does nothing
     * before then.
     */
    private var dataCollectionEnabled: Boolean = false

    private lateinit var manifestReader: ManifestReader

    private lateinit var webViewBridge: WebViewBridge

    /**
     * Set by onPage, used by onConnect and startLoggingWebview, and cleared in onReply together
     * with the ack below.
     */
    private var initDataFromWeb: InitData? = null

    private var initCallBackToWeb: Ack? = null

    private lateinit var application: Application

    /**
     * Drops only the stored campaign attributes; other cache entries such as the ids and the
     * visited pages stay.
     */
    fun clearAttributes() {
        aiDealCacheStorage.remove("aiDealCampaignAttributes")
    }

    /**
     * The new manager shares the existing storage and socket; any campaign state held in memory by
     * the old manager is dropped.
     */
    fun resetCampaignManager() {
        this.campaignManager =
            CampaignManager(aiDealCacheStorage = aiDealCacheStorage, socket = socket)
    }

    /*
     * Exposes aiDealCacheStorage within the module
     * */
    internal val cacheStorage: AiDealCacheStorage
        get() = this.aiDealCacheStorage

    override fun onConnect() {
        if (this.pageTypes == null) {
            return
        }
        // The context is needed only for its hashCode, which is compared with the page stored in
        // the cache.
        val context = this.contextReference?.get() ?: return
        val uuid = this.aiDealCacheStorage.getString("aiDealUuid")
        val usid = this.aiDealCacheStorage.getString("aiDealUsid")
        val contextHashCode = context.hashCode()
        val currentPage = this.aiDealCacheStorage.getInt("aiDealCurrentPage")
        // The sid is only reused when the current page is this context
        val sid =
            if (currentPage != null && contextHashCode == currentPage) this.aiDealCacheStorage.getString(
                "aiDealSid"
            ) else {
                null
            }

        // On the web path, the parsed web InitData is reused with only the three ids overwritten,
        // so its own page types and attributes are sent.
        val initData = this.initDataFromWeb?.apply {
            this.uuid = uuid
            this.usid = usid
            this.sid = sid
        } ?: InitData(
            uuid = uuid,
            usid = usid,
            sid = sid,
            // stopLogging may clear it on the main thread after the check above.
            pageTypes = this.pageTypes ?: return,
            loggedIn = this.loggedIn,
            itemPrice = this.itemPrice,
            cartPrice = this.cartPrice
        )
        // Passing this as the listener routes the server's answer to onReply.
        this.socket.sendInit(initData, this)
    }

    /*
       Store the ids from the reply and answer the pending web callback
    */
    override fun onReply(reply: JSONObject) {
        // Each of uuid, usid and sid must be present as a string: JSONObject.get throws
        // JSONException for a missing key, and the cast fails for any other type, before anything
        // is stored.
        val uuid = reply["uuid"] as String
        Log.d("AIDConnectivity / UUID ", uuid)
        val usid = reply["usid"] as String
        Log.d("AIDConnectivity / USID", usid)
        val sid = reply["sid"] as String
        Log.d("AIDConnectivity / SID", sid)
        /*
         * 31536000 seconds are 365 days
         * */
        this.aiDealCacheStorage.putString("aiDealUuid", uuid, 31536000)
        // usid and sid are stored without an explicit max age, unlike uuid.
        this.aiDealCacheStorage.putString("aiDealUsid", usid)
        this.aiDealCacheStorage.putString("aiDealSid", sid)
        // The ack is called at most once; clearing it keeps a later reply from answering the web
        // page again.
        this.initCallBackToWeb?.call(reply)
        this.initCallBackToWeb = null
        this.initDataFromWeb = null
    }

    /*
     * This function is called when campaignAttributes are receive from socket
        * */
    override fun onReceive(attributes: CampaignAttributes) {
        if (!this.dataCollectionEnabled) return
        if (this.pageTypes == null) return
        /*
         * The contextStartAt is set when startLogging or onPage was invoked
         * */
        val startAt = this.contextStartAt ?: return

        // Example: startAt 1,000,000 and now 1,200,000 gives a limit of 1,020,000, so the campaign
        // is dropped; at now 1,100,000 the limit is 920,000 and it is kept.
        if (startAt < this.systemTimer.getTimeInMillis() - 180000) {
            // Ignore if more than 3 mins
            return
        }

        val mainHandler = this.mainHandler ?: Handler(Looper.getMainLooper()).also {
            this.mainHandler = it
        }
        // Hand the campaign to the campaign manager on the main thread, unless stopLogging has
        // cleared the page before it runs
        mainHandler.post {
            // pageTypes is read again inside the post, because the value checked above may have
            // changed by the time the main thread runs this.
            this.campaignManager.onCampaignReceived(
                contextReference = this.contextReference,
                pageTypes = this.pageTypes ?: return@post,
                attributes = attributes
            )
        }
    }

    /**
     * Forwards emits from the WebView bridge unchanged, ack included, over the shared socket.
     */
    override fun onEmit(event: String, arg: Any?, ack: Ack?) {
        this.socket.sendEmit(event, arg, ack)
    }

    override fun onConversion(attr: String) {
        // Parses the web page's JSON into a Conversion and reuses the native path, so the same
        // data-collection gate applies; a parse failure propagates to the caller.
        this.log(conversion = deserialize(StringReader(attr), Conversion::class))
    }

    /**
     * Needs a live context from an earlier startLogging(context, webView); the web InitData and
     * ack are stored before startLoggingWebview reads them.
     */
    override fun onPage(initDataString: String, ack: Ack?) {
        val context = this.contextReference?.get() ?: return
        if (!this.dataCollectionEnabled) return
        initDataFromWeb = InitData.parseInitDataFromString(initDataString = initDataString)
        initCallBackToWeb = ack
        this.startLoggingWebview(context = context)
    }

    /**
     * Builds the full object graph from the application. behaviorLogger and campaignManager
     * receive the same socket instance that AiDeal uses, so all traffic shares one connection.
     */
    fun configure(application: Application, apikey: String) {
        val manifestReader = ManifestReader(application = application)
        val aiDealCacheStorage = AiDealCacheStorage(application = application)
        val requestManager = RequestManager.getInstance(context = application)
        /*
            The socket is connected in startLogging
        */
        val socket = SocketClient(apikey = apikey, url = manifestReader.socketUrl)
        val behaviorLogger = BehaviorLogger(systemTimer = this.systemTimer, socket = socket)
        val activityHandler = ActivityHandler(behaviorLogger = behaviorLogger)
        val campaignManager = CampaignManager(aiDealCacheStorage = aiDealCacheStorage, socket = socket)
        val exceptionHandler =
            RollbarExceptionHandler(
                application = application,
                apikey = apikey,
                aiDealCacheStorage = aiDealCacheStorage,
                requestManager = requestManager
            )

        val webViewBridge = WebViewBridge(listener = this)
        this.configure(
            aiDealCacheStorage = aiDealCacheStorage,
            requestManager = requestManager,
            socket = socket,
            behaviorLogger = behaviorLogger,
            activityHandler = activityHandler,
            campaignManager = campaignManager,
            exceptionHandler = exceptionHandler,
            manifestReader = manifestReader,
            webViewBridge = webViewBridge,
            application = application,
            apikey = apikey
        )
    }

    /**
     * Also reachable within the module with prebuilt collaborators. Assignment order matters:
     * getDataCollectionEnabled below reads aiDealCacheStorage and manifestReader.
     */
    internal fun configure(
        aiDealCacheStorage: AiDealCacheStorage,
        requestManager: RequestManager,
        socket: SocketClient,
        behaviorLogger: BehaviorLogger,
        activityHandler: ActivityHandler,
        campaignManager: CampaignManager,
        exceptionHandler: Thread.UncaughtExceptionHandler,
        manifestReader: ManifestReader,
        webViewBridge: WebViewBridge,
        application: Application,
        apikey: String
    ) {
        this.aiDealCacheStorage = aiDealCacheStorage
        this.requestManager = requestManager
        /*
        The socket is connected in startLogging
        */
        this.socket = socket
        this.behaviorLogger = behaviorLogger
        this.activityHandler = activityHandler
        this.campaignManager = campaignManager
        this.manifestReader = manifestReader
        this.webViewBridge = webViewBridge
        // Used to pass in apiKey to startLogging function when got request
        this.apikey = apikey

        this.dataCollectionEnabled = getDataCollectionEnabled()

        this.application = application
        // These are process-wide side effects: each call registers another lifecycle callback and
        // logger and replaces the default uncaught exception handler.
        application.registerActivityLifecycleCallbacks(activityHandler)
        Thread.setDefaultUncaughtExceptionHandler(exceptionHandler)
        MinevelLogger.Loggers.addLogger(MinevelLogger.ShareLogger())
    }

    /*
        This function sets whether or not to send data to the server
        It will override the setting in the Manifest file
        Will store the flag in the cache storage
     */
    fun setDataCollection(enabled: Boolean) {
        // When disabling, the socket is disconnected and shown campaigns are hidden, but the page
        // state stays; when enabling, nothing reconnects until the next startLogging or onPage.
        this.dataCollectionEnabled = enabled
        this.aiDealCacheStorage.putBoolean("aprDataCollection", enabled, 31536000)
        if (enabled) {
            return
        }
        this.socket.disconnect()
        val context = this.contextReference?.get() ?: return
        this.campaignManager.hideAll(context = context)
    }


    /**
     * Only records the page and binds the bridge; the socket is not connected until the page's
     * script calls onPage.
     */
    fun startLogging(context: Context?, webView: WebView) {
        if (!this.dataCollectionEnabled) return
        if (context == null) return
        this.contextReference = WeakReference(context)
        this.aiDealCacheStorage.putInt("aiDealCurrentPage", context.hashCode())
        this.webViewBridge.bind(webView = webView)
    }

    fun startLogging(context: Context?, attributes: Attributes) {
        // Delegates with no scroll view, so WindowCallback receives null.
        startLogging(context, null, attributes)
    }

    fun startLogging(context: Context?, scrollView: View?, attributes: Attributes) {
        if (!this.dataCollectionEnabled) return
        if (context == null) return
        val pageTypes = this.extractPageTypes(attributes)
        this.contextStartAt = this.systemTimer.getTimeInMillis()
        this.contextReference = WeakReference(context)
        this.pageTypes = pageTypes
        /*
         * the following three attributes are used in onConnect
         * onConnect is one of Listener
         * The Listener is bind to SocketClient
         * */
        this.loggedIn = attributes.loggedIn
        this.itemPrice = attributes.itemPrice
        this.cartPrice = attributes.cartPrice
        // Both fetches are asynchronous outside uiTest builds, so their results reach the cache
        // after this method returns.
        fetchConfig(apiKey = this.apikey)
        fetchCampaign(apiKey = this.apikey)
        // Disconnecting before the connect below forces a fresh onConnect, which sends InitData
        // for this page rather than the previous one.
        this.socket.disconnect()
        this.aiDealCacheStorage.putInt("aiDealCurrentPage", context.hashCode())
        // The page is stored as visited before startCampaign runs, so the campaign check sees the
        // current page.
        this.campaignManager.storeVisitedPage(pageTypes = pageTypes)
        this.campaignManager.startCampaign(
            context = context,
            pageTypes = pageTypes
        )
        this.socket.connect(listener = this)
        /*
        Listen for events from the socket
        */
        this.socket.listenEvents(listener = this)
        this.behaviorLogger.start()
        // Replaces the window's callback so that touches and scrolls reach behaviorLogger.
        getWindow(owner = context).apply {
            callback = WindowCallback(
                context = context,
                scrollView = scrollView,
                behaviorLogger = behaviorLogger
            )
        }
    }

    fun stopLogging(context: Context?) {
        if (!this.dataCollectionEnabled) return
        if (context == null) return
        // Stale stops are ignored: when Activity B starts before A stops, A's hash no longer
        // matches the stored page, so B keeps running.
        val contextHashCode = context.hashCode()
        val currentPage = this.aiDealCacheStorage.getInt("aiDealCurrentPage")
        // Only stop when this context is the current page
        if (currentPage == null || contextHashCode != currentPage) return
        this.contextStartAt = null
        this.contextReference = null
        this.pageTypes = null
        this.behaviorLogger.stop()
        this.socket.disconnect()
        // -1 is written so that a later onConnect does not reuse the sid for this context.
        this.aiDealCacheStorage.putInt("aiDealCurrentPage", -1)
        this.campaignManager.cancelCountDownCoroutine(context = context)
    }

    /**
     * Null items or coupon lists become empty arrays; for a null scalar field, org.json's put
     * removes the key, so that field is left out of the payload.
     */
    fun log(conversion: Conversion) {
        if (!this.dataCollectionEnabled) return
        val conversionData = JSONArray()
        conversion.items?.forEach { item ->
            conversionData.put(
                JSONObject().put("id", item.id).put("name", item.name).put("url", item.url)
                    .put("price", item.price).put("count", item.quantity)
            )
        }
        val conversionCoupons = JSONArray()
        conversion.couponCodes?.forEach { couponCode ->
            conversionCoupons.put(couponCode)
        }
        val conversionDataPackage = JSONObject()
            .put("id", conversion.id)
            .put("name", conversion.name)
            .put("coupon_codes", conversionCoupons)
            .put("item_count", conversion.totalQuantity)
            .put("price", conversion.totalPrice)
            .put("currency", conversion.currency)
            .put("items", conversionData)

        this.socket.sendConversionData(data = conversionDataPackage)
    }


    /**
     * Only two actions have an effect, and both need a live page context, including the cart
     * click, which does not use it.
     */
    fun log(action: Action) {
        val context = this.contextReference?.get() ?: return
        when (action) {
            Action.DidRedeemCoupon -> this.campaignManager.terminateCampaign(context = context)
            Action.DidAddToCart -> this.socket.sendEmit("cart_button_click", null)
            else -> return
        }
    }

    /**
     * The value is passed on unchanged as maxAge in seconds.
     */
    fun setSessionExtendTime(second: Int) {
        this.aiDealCacheStorage.setSessionExpires(maxAge = second)
    }

    fun resetSessionState() {
        // Without a live context nothing is reset, including the session in storage.
        val context = this.contextReference?.get() ?: return
        this.campaignManager.hideAll(context = context)
        this.aiDealCacheStorage.resetSession()
    }

    fun setOfferCountDownTime(second: Int) {
        this.campaignManager.setOfferCountDownTime(second = second)
    }

    /**
     * Public entry to the same path as a socket-delivered campaign, with the same gates and
     * freshness check.
     */
    fun onCampaignReceived(attributes: CampaignAttributes) {
        this.onReceive(attributes = attributes)
    }

    /**
     * In uiTest builds the asset is read synchronously; otherwise a GET is queued, errors are
     * ignored, and the cache keeps its previous config.
     */
    private fun fetchConfig(apiKey: String) {
        if (this.isUiTest()) {
            val content = this.getStringFromAssetsFile("config.json")
            this.aiDealCacheStorage.putString("aiDealConfig", content)
        } else {
            // The base comes from the manifest or a built-in default and must end with a slash,
            // because the key and file name are appended directly.
            val fetchConfigUrl = (this.manifestReader.apiUrl ?: "https://api.service.example/api/v1/") + apiKey + "/config.json"
            // Request a string response from the provided URL.
            val stringRequest = StringRequest(
                Request.Method.GET,
                fetchConfigUrl,
                Response.Listener<String> { response ->
                    this.aiDealCacheStorage.putString("aiDealConfig", response)
                },
                Response.ErrorListener { }
            )
            this.requestManager.add(req = stringRequest)
        }
    }

    private fun fetchCampaign(apiKey: String) {
        if (this.isUiTest()) {
            val content = this.getStringFromAssetsFile("campaign.json")
            this.aiDealCacheStorage.putString("aiDealCampaign", content)
        } else {
            val url = (this.manifestReader.apiUrl ?: "https://api.service.example/api/v1/") + apiKey + "/campaign.json"
            val stringRequest = StringRequest(
                Request.Method.GET,
                url,
                Response.Listener<String> { response ->
                    this.aiDealCacheStorage.putString("aiDealCampaign", response)
                },
                Response.ErrorListener { }
            )
            // Add the request to the RequestQueue.
            this.requestManager.add(req = stringRequest)
        }
    }

    /**
     * The pageTypes list is returned as the same instance, not a copy. Example: an empty pageTypes
     * plus pageType X gives [X]; if both are absent, the result is an empty list.
     */
    private fun extractPageTypes(attr: Attributes): ArrayList<PageType> {
        /*
        The loggedIn, cartPrice, itemPrice are stored in attributes
         */
        if (attr.pageTypes !== null && attr.pageTypes.isNotEmpty()) {
            return attr.pageTypes
        } else if (attr.pageType !== null) {
            return arrayListOf(attr.pageType)
        }
        return ArrayList()
    }

    private fun getDataCollectionEnabled(): Boolean {
        /*
         * If the manifest enables data collection, only a stored false disables it
         * else
         * only a stored true enables it
         * */
        val dataCollectionFromSharedPreferences =
            aiDealCacheStorage.getBoolean("aprDataCollection")
        // Example: manifest on with nothing stored gives true, and a stored false gives false;
        // manifest off needs a stored true.
        return if (this.manifestReader.dataCollectionEnabled) dataCollectionFromSharedPreferences != false else dataCollectionFromSharedPreferences == true
    }

    /**
     * Unlike the native startLogging, this does not start behaviorLogger or set a window callback.
     * contextReference was already set by startLogging(context, webView).
     */
    private fun startLoggingWebview(context: Context) {

        this.contextStartAt = this.systemTimer.getTimeInMillis()

        fetchConfig(apiKey = this.apikey)
        fetchCampaign(apiKey = this.apikey)

        this.socket.disconnect()
        // onPage sets initDataFromWeb just before calling this, so the non-null assertion holds on
        // that path.
        val pageTypes: ArrayList<PageType> = initDataFromWeb!!.pageTypes
        // onConnect and onReceive read the page types of the current page.
        this.pageTypes = pageTypes
        this.campaignManager.storeVisitedPage(pageTypes = pageTypes)
        (context as? Activity)?.runOnUiThread {
            this.campaignManager.startCampaign(
                context = context,
                pageTypes = pageTypes
            )
        }

        this.socket.connect(listener = this)
        this.socket.listenEvents(listener = this)
    }

    /*
     * For UI Tests. Read in local data from the assets
     * */
    private fun getStringFromAssetsFile(fileName: String): String {
        // With no live context the result is an empty string, and that empty value is what gets
        // stored in the cache.
        val context = this.contextReference?.get() ?: return ""
        val stream = context.assets.open(fileName) ?: throw RuntimeException("Cannot open file: $fileName")
        val stringBuilder = StringBuilder()
        // Lines are trimmed and joined with no separator, which drops the JSON's indentation and
        // line breaks.
        stream.bufferedReader().readLines().forEach {
            stringBuilder.append(it.trim())
        }
        return stringBuilder.toString()
    }

    /*
     * Check if BuildConfig.BUILD_TYPE is uiTest
     * */
    private fun isUiTest(): Boolean {
        // BuildConfig here is this module's generated class, so the build type of the library
        // decides.
        return BuildConfig.BUILD_TYPE == "uiTest"
    }
}
