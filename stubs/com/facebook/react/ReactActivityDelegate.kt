// Stand-in for React Native's ReactActivityDelegate: shows the root component as a plain empty
// view and tells the React host which activity is current.
package com.facebook.react

import android.os.Bundle
import android.view.KeyEvent
import android.widget.FrameLayout

open class ReactActivityDelegate(val activity: ReactActivity, val mainComponentName: String?) {
    private val host: ReactHost get() = (activity.application as ReactApplication).reactHost

    open fun onCreate(savedInstanceState: Bundle?) {
        // An empty FrameLayout, where React Native's delegate renders the JS component.
        activity.setContentView(FrameLayout(activity).apply { tag = mainComponentName })
    }

    open fun onResume() = host.onHostResume(activity)

    open fun onPause() = Unit

    open fun onDestroy() = host.onHostDestroy(activity)

    open fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean = false
}
