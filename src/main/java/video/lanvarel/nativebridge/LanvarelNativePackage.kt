/*
 * Connects the React activity to SystemVolumeObservation: resume is reported as resumed, pause and
 * destroy are both reported as paused, and key-down events are passed along.
 */
package video.lanvarel.nativebridge

import android.app.Activity
import android.content.Context
import android.view.KeyEvent
import expo.modules.core.interfaces.Package
import expo.modules.core.interfaces.ReactActivityHandler
import expo.modules.core.interfaces.ReactActivityLifecycleListener

class LanvarelNativePackage : Package {
    override fun createReactActivityLifecycleListeners(activityContext: Context): List<ReactActivityLifecycleListener> = listOf(object : ReactActivityLifecycleListener {
        override fun onResume(activity: Activity) = SystemVolumeObservation.resumed(activity)
        override fun onPause(activity: Activity) = SystemVolumeObservation.paused(activity)
        // Destroy is reported the same way as pause.
        override fun onDestroy(activity: Activity) = SystemVolumeObservation.paused(activity)
    })

    override fun createReactActivityHandlers(activityContext: Context): List<ReactActivityHandler> = listOf(object : ReactActivityHandler {
        override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
            (activityContext as? Activity)?.let { SystemVolumeObservation.keyDown(it, keyCode, event) }
            // Returning false leaves the key unconsumed, so the activity's normal key handling
            // still runs.
            return false
        }
    })
}
