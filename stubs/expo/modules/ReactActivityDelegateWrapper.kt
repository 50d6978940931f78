// Stand-in for Expo's delegate wrapper: hands the activity's lifecycle and keys to the listeners
// and handlers of the Expo packages, then to the wrapped delegate.
package expo.modules

import android.os.Bundle
import android.view.KeyEvent
import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate
import com.facebook.react.ReactApplication

class ReactActivityDelegateWrapper(
    activity: ReactActivity,
    isNewArchitectureEnabled: Boolean,
    private val delegate: ReactActivityDelegate,
) : ReactActivityDelegate(activity, delegate.mainComponentName) {
    // The activity has no application yet while it is being constructed.
    private val packages by lazy { ((activity.application as ReactApplication).reactHost as ExpoReactHost).packages }
    private val listeners by lazy { packages.flatMap { it.createReactActivityLifecycleListeners(activity) } }
    private val handlers by lazy { packages.flatMap { it.createReactActivityHandlers(activity) } }

    /**
     * Listeners hear nothing of onCreate here, unlike in Expo's wrapper.
     */
    override fun onCreate(savedInstanceState: Bundle?) = delegate.onCreate(savedInstanceState)

    override fun onResume() {
        delegate.onResume()
        listeners.forEach { it.onResume(activity) }
    }

    override fun onPause() {
        listeners.forEach { it.onPause(activity) }
        delegate.onPause()
    }

    override fun onDestroy() {
        listeners.forEach { it.onDestroy(activity) }
        delegate.onDestroy()
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean =
        handlers.map { it.onKeyDown(keyCode, event) }.any { it } || delegate.onKeyDown(keyCode, event)
}
