/*
 * Keeps at most one volume-key observation, tied to the activity last reported by resumed.
 * Starting one switches that activity's volume control stream to music and saves the old stream.
 * After that, each new volume up or down press calls the callback with the observation id. A
 * matching stop or destroy, a pause of the observed activity, or a new start ends it through
 * clear. Start and stop must run on the main thread.
 */
package video.lanvarel.nativebridge

import android.app.Activity
import android.media.AudioManager
import android.os.Handler
import android.os.Looper
import android.view.KeyEvent
import java.lang.ref.WeakReference

internal object SystemVolumeObservation {
    private val handler = Handler(Looper.getMainLooper())
    private var observationId: String? = null
    private var resumedActivity: WeakReference<Activity>? = null
    private var observedActivity: WeakReference<Activity>? = null
    private var previousStream: Int? = null
    private var changed: ((String) -> Unit)? = null

    fun start(activity: Activity, id: String, callback: (String) -> Unit) {
        check(Looper.myLooper() == Looper.getMainLooper())
        require(id.isNotEmpty())
        clear()
        // The earlier observation is already cleared at this point, so a start for an activity
        // that is not resumed leaves no observation at all.
        if (resumedActivity?.get() !== activity) return
        observationId = id
        observedActivity = WeakReference(activity)
        previousStream = activity.volumeControlStream
        changed = callback
        activity.volumeControlStream = AudioManager.STREAM_MUSIC
    }

    fun stop(id: String) {
        check(Looper.myLooper() == Looper.getMainLooper())
        if (observationId == id) clear()
    }

    fun destroy(id: String?) {
        if (id == null) return
        if (Looper.myLooper() == Looper.getMainLooper()) {
            stop(id)
        } else {
            // Off the main thread the stop is posted to the main looper, so the shared fields are
            // only changed there.
            handler.post { stop(id) }
        }
    }

    fun resumed(activity: Activity) { resumedActivity = WeakReference(activity) }

    fun paused(activity: Activity) {
        if (resumedActivity?.get() === activity) resumedActivity = null
        if (observedActivity?.get() === activity) clear()
    }

    fun keyDown(activity: Activity, keyCode: Int, event: KeyEvent?) {
        // Repeats from a held key and canceled presses are dropped, so each press calls the
        // callback only once.
        if (event == null || event.action != KeyEvent.ACTION_DOWN || event.repeatCount != 0 ||
            event.isCanceled) return
        if (keyCode != KeyEvent.KEYCODE_VOLUME_UP && keyCode != KeyEvent.KEYCODE_VOLUME_DOWN) return
        if (resumedActivity?.get() !== activity) return
        if (observedActivity?.get() !== activity || !activity.hasWindowFocus()) return
        observationId?.let { changed?.invoke(it) }
    }

    private fun clear() {
        val activity = observedActivity?.get()
        val stream = previousStream
        // The old stream is restored only while the stream is still music, so a stream set
        // elsewhere in the meantime is kept.
        if (activity != null && stream != null &&
            activity.volumeControlStream == AudioManager.STREAM_MUSIC
        ) activity.volumeControlStream = stream
        observationId = null
        observedActivity = null
        previousStream = null
        changed = null
    }
}
