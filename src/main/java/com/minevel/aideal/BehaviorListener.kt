/*
 * Receives gesture and pinch-scale callbacks from Android's detectors and reports most of them as
 * consumed without acting on them. Only onScale returns false, and the long-press, show-press and
 * scale-end hooks have empty bodies.
 */
package com.minevel.aideal

import android.view.GestureDetector
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.View

internal class BehaviorListener : GestureDetector.SimpleOnGestureListener(), ScaleGestureDetector.OnScaleGestureListener {
    var view : View? = null

    /**
     * Returning true here is what lets GestureDetector go on to report scroll, fling and tap
     * callbacks for the rest of the gesture.
     */
    override fun onDown(e: MotionEvent): Boolean {
        return true
    }

    // scroll
    override fun onScroll(e1: MotionEvent?, e2: MotionEvent, distanceX: Float, distanceY: Float): Boolean {
        return true
    }

    // click
    override fun onSingleTapUp(e: MotionEvent): Boolean {
        return true
    }

    override fun onLongPress(e: MotionEvent) {

    }

    // scroll
    override fun onFling(e1: MotionEvent?, e2: MotionEvent, velocityX: Float, velocityY: Float): Boolean {
        return true
    }

    override fun onShowPress(e: MotionEvent) {
        // do nothing
    }

    override fun onSingleTapConfirmed(e: MotionEvent): Boolean {
        return true
    }

    // double click
    override fun onDoubleTap(e: MotionEvent): Boolean {
        return true
    }

    override fun onDoubleTapEvent(e: MotionEvent): Boolean {
        return true
    }

    override fun onScale(detector: ScaleGestureDetector): Boolean {
        // Returning false makes ScaleGestureDetector keep accumulating the scale factor until an
        // event is reported as handled.
        return false
    }

    override fun onScaleBegin(detector: ScaleGestureDetector): Boolean {
        return true
    }

    override fun onScaleEnd(detector: ScaleGestureDetector) {
        // do nothing
    }
}
