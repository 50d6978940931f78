// Stand-in for Expo's Package interface.
package expo.modules.core.interfaces

import android.content.Context

interface Package {
    fun createReactActivityLifecycleListeners(activityContext: Context): List<ReactActivityLifecycleListener> = emptyList()

    fun createReactActivityHandlers(activityContext: Context): List<ReactActivityHandler> = emptyList()
}
