/*
 * Turns touch and scroll input into BehaviorLogger events. Both gesture detectors share one
 * BehaviorListener, and onTouchEvent must be fed each MotionEvent for them to see gestures.
 * setScrollableView points that listener at a view and, depending on its type, attaches a scroll
 * callback that reports content extent, width and vertical offset.
 */
package com.minevel.aideal

import android.content.Context
import android.os.Build
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.View
import android.webkit.WebView
import android.widget.AbsListView
import android.widget.GridView
import android.widget.ListView
import androidx.recyclerview.widget.RecyclerView

internal class BehaviorDetector(context: Context, private val behaviorLogger: BehaviorLogger) {
  private val aidGestureListener = BehaviorListener()

  private val scaleGestureDetector: ScaleGestureDetector =
      ScaleGestureDetector(context, aidGestureListener)
  private val gestureDetector: GestureDetector =
      GestureDetector(context, aidGestureListener)

  fun onTouchEvent(ev: MotionEvent) {
    gestureDetector.onTouchEvent(ev)
    scaleGestureDetector.onTouchEvent(ev)
  }

  fun setScrollableView(scrollView: View?) {
    aidGestureListener.view = scrollView
    // Each call adds a new RecyclerView scroll listener. The other types use
    // setOnScrollChangeListener, which exists from API 23, so on older versions they get no scroll
    // reporting.
    if (scrollView is RecyclerView) {
      scrollView.addOnScrollListener(
          object : RecyclerView.OnScrollListener() {
            // The first callback fires on layout, not on a user scroll.
            var firstScrolledEvent = true
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
              if (firstScrolledEvent) {
                firstScrolledEvent = false
                return
              }
              // Passes the whole scrollable range instead of the view height, with the offset
              // measured into that range.
              behaviorLogger.scroll(
                  recyclerView.computeVerticalScrollRange(),
                  recyclerView.width,
                  recyclerView.computeVerticalScrollOffset())
            }

            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {}
          })
    } else if (scrollView is WebView && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      // WebView reports its contentHeight, while the list branches below report the view's own
      // height.
      scrollView.setOnScrollChangeListener { view, _, scrollY, _, _ ->
        behaviorLogger.scroll((view as WebView).contentHeight, view.width, scrollY)
      }
    } else if (scrollView is ListView && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      // ListView and GridView subclass AbsListView, so these branches sit ahead of the AbsListView
      // one in order to be reached; all three report the same values.
      scrollView.setOnScrollChangeListener { view, _, scrollY, _, _ ->
        behaviorLogger.scroll((view as ListView).height, view.width, scrollY)
      }
    } else if (scrollView is GridView && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      scrollView.setOnScrollChangeListener { view, _, scrollY, _, _ ->
        behaviorLogger.scroll((view as GridView).height, view.width, scrollY)
      }
    } else if (scrollView is AbsListView && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      scrollView.setOnScrollChangeListener { view, _, scrollY, _, _ ->
        behaviorLogger.scroll((view as AbsListView).height, view.width, scrollY)
      }
    }
  }
}
