package com.dalrotix.lib.utils

import android.app.Activity
import android.app.Application
import android.os.Bundle

class AppLifecycleTracker(private val listener: AppLifecycleListener) :
    Application.ActivityLifecycleCallbacks {

    interface AppLifecycleListener {
        fun onAppForegrounded()
        fun onAppBackgrounded()
        fun onAppClosed()
    }

    /**
     * Started minus stopped activities. Zero means nothing is visible.
     */
    private var activityCount = 0 // Tracks the number of started activities
    private var isAppInBackground = false // Tracks if the app is in the background

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        Log.d("AppLifecycle", "${activity.localClassName} created")
    }

    override fun onActivityStarted(activity: Activity) {
        Log.e(
            "AppLifecycle",
            "onActivityStarted() called with activityCount: $activityCount, name: ${activity.localClassName}"
        )
        // A foreground event fires only after a recorded background, never on the first start.
        if (activityCount == 0) {
            if (isAppInBackground) {
                Log.d("AppLifecycle", "App moved to Foreground from Background")
                listener.onAppForegrounded() // App is coming back to the foreground
                isAppInBackground = false
            } else {
                Log.d("AppLifecycle", "App moved to Foreground")
            }
        }
        activityCount++
    }

    override fun onActivityResumed(activity: Activity) {
        Log.d("AppLifecycle", "${activity.localClassName} resumed")
    }

    override fun onActivityPaused(activity: Activity) {
        Log.d("AppLifecycle", "${activity.localClassName} paused")
    }

    override fun onActivityStopped(activity: Activity) {
        Log.e(
            "AppLifecycle",
            "onActivityStopped() called with activityCount: $activityCount, name: ${activity.localClassName}"
        )
        // Reaching zero marks the app as backgrounded until some activity starts again, unless the
        // activity is only being recreated for a configuration change.
        activityCount--
        if (activityCount == 0 && !activity.isChangingConfigurations) {
            Log.d("AppLifecycle", "App moved to Background")
            isAppInBackground = true
            listener.onAppBackgrounded() // App is going to the background
        }
    }

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}

    override fun onActivityDestroyed(activity: Activity) {
        Log.d("AppLifecycle", "${activity.localClassName} destroyed")
        // Fires on every activity destroyed while none are started, so it can run more than once,
        // including right after a background event; a configuration change's recreation is skipped.
        if (activityCount == 0 && !activity.isChangingConfigurations) {
            Log.d("AppLifecycle", "App is fully closed")
            listener.onAppClosed() // App is fully closed
        }
    }
}
