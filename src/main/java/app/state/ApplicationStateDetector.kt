/*
 * Tracks whether any activity is started and reports background and foreground changes to
 * listeners. initialize wires the lazily created singleton to the Application: it seeds the state
 * and registers lifecycle callbacks once, and getState stays null until then. Started activity
 * classes sit in a stack guarded by one lock. The first start moves the state to FOREGROUND,
 * emptying the stack moves it to BACKGROUND, and listeners run on the lifecycle thread while that
 * lock is held.
 */
package app.state

import android.app.Activity
import android.app.Application
import android.os.Bundle
import androidx.annotation.GuardedBy
import java.util.ArrayDeque
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.atomic.AtomicReference
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

class ApplicationStateDetector {

  interface StateListener {
    fun onStateChanged(oldState: AppState, newState: AppState)
  }

  enum class AppState {
    BACKGROUND,
    FOREGROUND,
  }

  companion object {

    @Volatile
    private var instance: ApplicationStateDetector? = null

    @JvmStatic
    fun getInstance(): ApplicationStateDetector {
      // Double-checked locking: the volatile read skips the monitor once the instance is built,
      // and the second check inside stops two threads from creating separate instances.
      return instance ?: synchronized(this) {
        instance ?: ApplicationStateDetector().also { instance = it }
      }
    }

    @JvmStatic
    fun initialize(application: Application, initialState: AppState) {
      getInstance().registerLifecycleCallbacks(application, initialState)
    }
  }

  private val lock = ReentrantLock()

  private val state = AtomicReference<AppState>()

  private var listeners = ConcurrentLinkedQueue<StateListener>()

  @GuardedBy("lock")
  private var activityStack = ArrayDeque<Class<Activity>>()

  @GuardedBy("lock")
  private var registered = false

  fun getState(): AppState? = state.get()

  fun addListener(listener: StateListener): Boolean {
    lock.withLock {
      // contains uses equals, so an equal listener is refused with false instead of being notified
      // twice.
      if (listeners.contains(listener)) {
        log("Duplicated listener: $listener")
        return false
      }
      return listeners.add(listener)
    }
  }

  private fun updateState(newState: AppState) {
    // Listeners fire even when the state is unchanged; for example, initialState FOREGROUND
    // followed by the first start reports FOREGROUND => FOREGROUND.
    val oldState = state.getAndSet(newState)
    log("App state changed: $oldState => $newState")
    for (listener in listeners) {
      log("Firing state changed: $listener")
      listener.onStateChanged(oldState, newState)
    }
  }

  private fun log(message: String) {
    // Intentionally empty: state logging is disabled.
  }

  private fun registerLifecycleCallbacks(application: Application, initialState: AppState) {
    lock.withLock {
      if (registered) {
        return
      }
      state.set(initialState)
      application.registerActivityLifecycleCallbacks(
          object : Application.ActivityLifecycleCallbacks {

            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}

            override fun onActivityStarted(activity: Activity) {
              lock.withLock {
                log("Activity started: ${activity.javaClass.name}")
                // The size before the push decides the change: going from 0 to 1 means the app
                // just came to the foreground, and later starts only grow the stack.
                val n = activityStack.size
                activityStack.push(activity.javaClass)
                log("Number of started activities increased from $n to ${activityStack.size}")
                if (n == 0) {
                  updateState(AppState.FOREGROUND)
                }
              }
            }

            override fun onActivityResumed(activity: Activity) {}

            override fun onActivityPaused(activity: Activity) {}

            override fun onActivityStopped(activity: Activity) {
              lock.withLock {
                log("Activity stopped: ${activity.javaClass.name}")
                val n = activityStack.size
                // remove drops the first equal class, so two started instances of one class need
                // two stops. A stop for an activity started before registration is not in the
                // stack and is ignored, and the inline return still releases the lock.
                if (!activityStack.remove(activity.javaClass)) {
                  log("Ignoring activity not in stack: ${activity.javaClass.name}")
                  return
                }
                log("Number of started activities decreased from $n to ${activityStack.size}")
                if (activityStack.size == 0) {
                  updateState(AppState.BACKGROUND)
                }
              }
            }

            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}

            override fun onActivityDestroyed(activity: Activity) {}
          }
      )
      registered = true
    }
  }
}
