// Stand-in for expo-splash-screen: the splash is the activity's theme background, and the
// stand-in remembers the activity it was registered on.
package expo.modules.splashscreen

import android.app.Activity
import java.lang.ref.WeakReference

object SplashScreenManager {
    var registeredActivity: WeakReference<Activity>? = null
        private set

    fun registerOnActivity(activity: Activity) { registeredActivity = WeakReference(activity) }
}
