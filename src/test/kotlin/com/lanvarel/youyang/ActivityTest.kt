/*
 * Exercises MainActivity's key handling and the network observation through the harness. Volume
 * keys and connectivity changes are checked through the events the JS side receives, and back is
 * checked by whether the activity finishes.
 */
package com.lanvarel.youyang

import android.media.AudioManager
import android.os.Build
import android.view.KeyEvent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.util.ReflectionHelpers

/** Back, volume keys and network observation in the started app. */
class ActivityTest : AppHarness() {
    private fun press(keyCode: Int, repeat: Int = 0) =
        main.get().dispatchKeyEvent(KeyEvent(0, 0, KeyEvent.ACTION_DOWN, keyCode, repeat))

    /**
     * Writes Build.VERSION.SDK_INT by reflection; the first test puts back 35 in finally so later
     * tests do not run at a changed level.
     */
    private fun sdk(level: Int) = ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", level)

    @Test
    fun backMovesTaskToBackOnApi30AndBelowOnly() {
        try {
            sdk(30)
            main.get().onBackPressed()
            // At level 30 back leaves the activity running, while at 31 the same call finishes it.
            assertFalse(main.get().isFinishing)
            sdk(31)
            main.get().onBackPressed()
            assertTrue(main.get().isFinishing)
        } finally {
            sdk(35)
        }
    }

    @Test
    fun volumeKeysReachJsWhileObserved() {
        val activity = main.get()
        // A non-music stream, so that starting observation visibly switches to STREAM_MUSIC and
        // the last stop visibly restores it.
        activity.volumeControlStream = AudioManager.STREAM_RING
        call("startSystemVolumeObservation", "v1")
        assertEquals(AudioManager.STREAM_MUSIC, activity.volumeControlStream)
        // The key is not consumed, and only this first press yields an event; the repeat, the
        // letter key and the cancelled press yield none.
        assertFalse(press(KeyEvent.KEYCODE_VOLUME_UP))
        press(KeyEvent.KEYCODE_VOLUME_DOWN, repeat = 1)
        press(KeyEvent.KEYCODE_A)
        main.get().dispatchKeyEvent(KeyEvent.changeFlags(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN), KeyEvent.FLAG_CANCELED))
        assertEquals(listOf("onSystemVolumeInput" to "v1"), events)
        // Stopping with an id other than the active one leaves observation and the music stream in
        // place.
        call("stopSystemVolumeObservation", "v0")
        assertEquals(AudioManager.STREAM_MUSIC, activity.volumeControlStream)
        call("stopSystemVolumeObservation", "v1")
        assertEquals(AudioManager.STREAM_RING, activity.volumeControlStream)
        press(KeyEvent.KEYCODE_VOLUME_UP)
        assertEquals(1, events.size)
    }

    @Test
    fun pausingEndsVolumeObservation() {
        val stream = main.get().volumeControlStream
        call("startSystemVolumeObservation", "v1")
        main.pause()
        assertEquals(stream, main.get().volumeControlStream)
        main.resume()
        press(KeyEvent.KEYCODE_VOLUME_UP)
        assertEquals(emptyList<Any>(), events)
    }

    @Test
    fun networkChangesReachJsUntilStopped() {
        assertEquals(false, call("startNetworkObservation").value)
        setInternet(true)
        // A second start while observing returns the current state and, as the next assertion
        // shows, does not double the events.
        assertEquals(true, call("startNetworkObservation").value)
        setInternet(false)
        assertEquals(listOf("onNetworkConnectivityChanged" to true, "onNetworkConnectivityChanged" to false), events)
        call("stopNetworkObservation")
        setInternet(true)
        assertEquals(2, events.size)
    }
}
