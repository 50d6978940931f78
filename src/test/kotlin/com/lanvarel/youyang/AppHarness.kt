package com.lanvarel.youyang

import android.app.Activity
import android.content.pm.PackageInfo
import android.os.Looper
import expo.modules.ExpoReactHost
import expo.modules.kotlin.PromiseImpl
import keystore.standin.AndroidKeyStoreStandIn
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import video.lanvarel.nativebridge.SocialCallbacks

/**
 * Boots the app as a phone with WeChat, Alipay and Douyin does, and plays the JS side: it calls
 * LanvarelNative by name through the Expo stand-in and records the events sent to it.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppHarness {
    lateinit var app: MainApplication
    lateinit var main: ActivityController<MainActivity>
    val events = mutableListOf<Pair<String, Any?>>()
    val host get() = app.reactHost as ExpoReactHost

    @Before
    fun boot() {
        AndroidKeyStoreStandIn.install()
        app = RuntimeEnvironment.getApplication() as MainApplication
        for (name in listOf("com.tencent.mm", "com.eg.android.AlipayGphone", "com.ss.android.ugc.aweme")) {
            shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = name })
        }
        main = Robolectric.buildActivity(MainActivity::class.java).setup()
        host.appContext.eventListener = { _, event, body -> events += event to body }
    }

    @After
    fun tearDown() {
        host.destroy()
        idle()
        SocialCallbacks.wechatApi = null
        SocialCallbacks.douyinInitialized = false
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Calls a LanvarelNative function as the JS side does and waits for its promise. */
    fun call(name: String, vararg args: Any?, launch: Boolean = true): PromiseImpl =
        host.appContext.callFunction("LanvarelNative", name, args.toList()).also { settle(it, launch) }

    fun settle(promise: PromiseImpl, launch: Boolean = true) {
        val deadline = System.currentTimeMillis() + 10_000
        while (!promise.settled && System.currentTimeMillis() < deadline) {
            idle()
            if (launch) launchStarted()
            Thread.sleep(2)
        }
    }

    /** Launches each activity that the app or a stand-in started, as Android would. */
    fun launchStarted(): List<Activity> = generateSequence { shadowOf(app).nextStartedActivity }.map { intent ->
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(intent.component!!.className) as Class<Activity>
        Robolectric.buildActivity(type, intent).setup().get()
    }.toList()
}
