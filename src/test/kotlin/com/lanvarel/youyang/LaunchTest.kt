/*
 * Checks what boot leaves in place. MainActivity is registered with the splash screen manager and
 * the Expo context, and the root view is tagged main. A first JS call then answers alipay_app as
 * available and card as not.
 */
package com.lanvarel.youyang

import android.view.ViewGroup
import expo.modules.splashscreen.SplashScreenManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test

class LaunchTest : AppHarness() {
    @Test
    fun startsTheRootAndAnswersJs() {
        val activity = main.get()
        assertSame(activity, SplashScreenManager.registeredActivity?.get())
        assertEquals("main", activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0).tag)
        assertSame(activity, host.appContext.currentActivity)
        assertEquals(true, call("paymentAvailable", "alipay_app").value)
        assertEquals(false, call("paymentAvailable", "card").value)
    }
}
