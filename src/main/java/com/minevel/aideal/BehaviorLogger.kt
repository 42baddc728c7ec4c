/*
 * Turns scroll and visibility changes into compact JSON rows and, once started, hands the
 * collected batch to the socket every three seconds from a timer thread. Visibility rows reuse the
 * size and offset saved by the last accepted scroll row. start clears that state and replaces any
 * running timer, and stop cancels it.
 */
package com.minevel.aideal

import java.util.Timer
import kotlin.concurrent.fixedRateTimer
import org.json.JSONArray
import org.json.JSONObject

internal class BehaviorLogger(private val systemTimer: SystemTimer, private val socket: SocketClient) {
    private val NAME = "behaviorLogger"

    private var timer : Timer? = null

    private var lastTimestamp: Long = 0
    private var lastHeight = 0
    private var lastWidth = 0
    private var lastScrollY = 0

    private var behaviors = JSONArray()

    // The timer's thread sends and replaces the batch while the main thread appends to it.
    @Synchronized
    fun scroll(height: Int, width: Int, scrollY: Int  ) {
        val timestamp = systemTimer.getTimeInMillis()

        // Rows closer than 50 ms apart are dropped. Otherwise diffY is the offset change only
        // within 500 ms: with the last row at t=1000 and y=200, a call at t=1300 with y=260 gives
        // 60, while one at t=1600 gives 0.
        if (timestamp - lastTimestamp < 50) {
            // Send behavior event less than 20 frame per second.
            return
        }

        // Calculate diffY
        val diffY = if (timestamp - lastTimestamp < 500) scrollY - lastScrollY else 0

        // Save
        lastTimestamp = timestamp
        lastHeight = height
        lastWidth = width
        lastScrollY = scrollY

        val behavior = compact(timestamp, EventName.SCROLL, VisibilityState.VISIBLE, height, width, scrollY, diffY)
        behaviors.put(behavior.toString())
    }

    @Synchronized
    fun changeVisibility(visibilityState: VisibilityState) {
        val timestamp = systemTimer.getTimeInMillis()
        // Moving the timestamp here means a scroll under 50 ms after this row is dropped.
        lastTimestamp = timestamp

        val behavior = compact(timestamp, EventName.VISIBILITY, visibilityState, lastHeight, lastWidth, lastScrollY, 0)
        behaviors.put(behavior.toString())
    }

    fun start() {
        reset()

        timer?.cancel()
        timer = fixedRateTimer(NAME, daemon = false, initialDelay = 0, period = 3000 ) { send() }
    }

    fun stop() {
        timer?.cancel()
        timer = null
    }

    @Synchronized
    fun send() {
        if (behaviors.length() == 0) {
            return
        }

        socket.sendBehavior(behaviors)
        // A fresh array, not a cleared one, so the array passed to sendBehavior is not appended to
        // again by this logger.
        behaviors = JSONArray()
    }

    /**
     * Columns in order are the timestamp, an object keyed by the event name, the visibility,
     * height, width, horizontal scroll, vertical scroll, horizontal diff and vertical diff.
     */
    private fun compact(timestamp: Long, eventName: EventName, visibilityState: VisibilityState, height: Int, width: Int, scrollY: Int, diffY: Int): JSONArray {
        return JSONArray().apply {
            put(timestamp)
            put(JSONObject().apply { put(eventName.toString(), true) })
            put(visibilityState.toString())
            put(height)
            put(width)
            put(SCROLL_X)
            put(scrollY)
            put(DIFF_X)
            put(diffY)
        }
    }

    @Synchronized
    private fun reset() {
        lastTimestamp = 0
        lastHeight = 0
        lastWidth = 0
        lastScrollY = 0

        behaviors = JSONArray()
    }

    private var SCROLL_X = 0
    private var DIFF_X = 0
}
