/*
 * Counts activity starts and stops to report app visibility to the BehaviorLogger. When every
 * started activity has stopped, it marks HIDDEN and sends; a later start marks VISIBLE.
 */
package com.minevel.aideal

import android.app.Activity
import android.app.Application
import android.os.Bundle

internal class ActivityHandler(
  private val behaviorLogger: BehaviorLogger
) : Application.ActivityLifecycleCallbacks {
  private var started = 0
  private var stopped = 0

  override fun onActivityDestroyed(activity: Activity) {
  }

  override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {
  }

  override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
  }

  override fun onActivityPaused(activity: Activity) {
  }

  override fun onActivityResumed(activity: Activity) {
  }

  override fun onActivityStarted(activity: Activity) {
    // started >= 1 skips the very first start, so VISIBLE is reported only when coming back from
    // hidden, e.g. when the counts are 2 and 2 before a start.
    if (started == stopped && started >= 1) {
      behaviorLogger.changeVisibility(VisibilityState.VISIBLE)
    }
    ++started
  }

  override fun onActivityStopped(activity: Activity) {
    ++stopped
    if (started == stopped) {
      behaviorLogger.changeVisibility(VisibilityState.HIDDEN)
      behaviorLogger.send()
    }
  }
}
