// Stand-in for Expo's ReactActivityLifecycleListener.
package expo.modules.core.interfaces

import android.app.Activity

interface ReactActivityLifecycleListener {
    fun onResume(activity: Activity) = Unit

    fun onPause(activity: Activity) = Unit

    fun onDestroy(activity: Activity) = Unit
}
