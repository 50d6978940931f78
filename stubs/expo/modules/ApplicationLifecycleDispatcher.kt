// Stand-in for Expo's application lifecycle dispatcher: no package of this app listens to the
// application's lifecycle, so there is nobody to tell.
package expo.modules

import android.app.Application
import android.content.res.Configuration

object ApplicationLifecycleDispatcher {
    fun onApplicationCreate(application: Application) = Unit

    fun onConfigurationChanged(application: Application, newConfig: Configuration) = Unit
}
