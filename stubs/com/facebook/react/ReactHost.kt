// Stand-in for React Native's ReactHost: knows the current activity and can be torn down.
package com.facebook.react

import android.app.Activity

abstract class ReactHost {
    var currentActivity: Activity? = null
        private set

    fun onHostResume(activity: Activity) { currentActivity = activity }

    fun onHostDestroy(activity: Activity) { if (currentActivity === activity) currentActivity = null }

    abstract fun destroy()
}
