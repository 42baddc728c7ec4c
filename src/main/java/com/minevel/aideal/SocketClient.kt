/*
 * Wraps a socket.io connection for one apikey. connect registers connection callbacks and opens
 * the socket, sendInit emits the init payload and waits for its ack, and listenEvents handles
 * incoming campaigns. Conversion data is held back until the init ack arrives, with
 * receivedInitAck as the shared flag. disconnect clears that flag and drops every registered
 * handler, so callbacks must be registered again before the next connect.
 */
package com.minevel.aideal

import android.util.Log
import com.minevel.aideal.model.CampaignAttributes
import com.minevel.aideal.model.CampaignInteractionEvent
import com.minevel.aideal.model.InitData
import com.minevel.common.json.deserialization.deserialize
import com.minevel.common.json.serialization.serialize
import io.socket.client.Ack
import io.socket.client.IO
import io.socket.client.Socket
import io.socket.engineio.client.transports.Polling
import io.socket.engineio.client.transports.WebSocket
import java.io.StringReader
import org.json.JSONArray
import org.json.JSONObject

internal open class SocketClient {

    private val MULTIPLEX = false

    /**
     * At most one unsent conversion is kept, and a newer call replaces it.
     */
    private var pendingConversion: JSONObject? = null

    @Volatile
    private var receivedInitAck = false

    private val TRANSPORTS = arrayOf(WebSocket.NAME, Polling.NAME)

    private val socket: Socket

    constructor(socket: Socket) {
        this.socket = socket
    }

    /**
     * [url] replaces the socket server's address when set.
     */
    constructor(apikey: String, url: String? = null) {
        val opt = IO.Options().apply {
            multiplex = MULTIPLEX
            transports = TRANSPORTS
        }
        // The apikey is appended directly to the base address, with no separator added between
        // them.
        socket = IO.socket((url ?: "https://socket-host.example/") + apikey, opt)
    }

    fun connect(listener: Listener) {
        socket.on(Socket.EVENT_CONNECT) {
            Log.d("AIDConnectivity", "connect")
            listener.onConnect()
        }
        socket.on(Socket.EVENT_CONNECT_ERROR) {
            Log.d("AIDConnectivity", "connect_error")
        }
        // A reconnect also calls onConnect, so the listener hears of each new connection, not just
        // the first.
        socket.on(Socket.EVENT_RECONNECT) {
            Log.d("AIDConnectivity", "reconnect")
            listener.onConnect()
        }

        socket.connect()
    }

    fun disconnect() {
        receivedInitAck = false
        socket.off()
        socket.disconnect()
    }

    fun sendInit(initData: InitData, listener: Listener) {
        // Cleared first so conversions sent before the new ack stay pending.
        receivedInitAck = false
        sendEmit("init", JSONObject(serialize(initData))) {
            receivedInitAck = true
            // The ack's first argument must be a JSONObject. The pending conversion goes out only
            // after the listener has handled the reply.
            listener.onReply(it[0] as JSONObject)
            sendingPendingConversionData()
        }
    }

    fun listenEvents(listener: Listener) {
        socket.on("ReceiveCampaign") { args ->
            Log.d("AIDConnectivity", "ReceiveCampaign")
            val result: JSONObject = args[0] as JSONObject
            // The receive event goes back to the server before the listener sees the deserialized
            // campaign.
            sendCampaignReceiveEvent(result)
            listener.onReceive(deserialize(StringReader(result.toString()), CampaignAttributes::class))
        }
    }

    fun sendSaveCampaign(attributes: CampaignAttributes) {
        sendEmit("save_campaign", serialize(attributes))
    }

    @Synchronized
    fun sendConversionData(data: JSONObject) {
        pendingConversion = data
        sendingPendingConversionData()
    }

    fun sendBehavior(behaviors: JSONArray) {
        sendEmit("user_behavior", behaviors)
    }

    fun sendEmit(event: String, arg: Any?, ack: Ack? = null) {
        socket.emit(event, arg, ack)
    }

    fun sendCampaignInteractionEvent(interactionEvent: CampaignInteractionEvent) {
        socket.emit("campaign_event", JSONObject(serialize(interactionEvent)))
    }

    // Also called from the init ack's thread, so the check and the clearing happen together.
    @Synchronized
    private fun sendingPendingConversionData() {
        // Without an init ack the data stays pending, and the ack callback in sendInit calls this
        // again to send it.
        if (receivedInitAck) {
            pendingConversion?.let {
                sendEmit("conversion", it)
                pendingConversion = null
            }
        }
    }

    private fun sendCampaignReceiveEvent(data: JSONObject) {
        socket.emit("campaign_receive", data)
    }

    interface Listener {
        fun onConnect()
        fun onReceive(attributes: CampaignAttributes)
        fun onReply(reply: JSONObject)
    }
}
