/*
 * Base class for every test: before each test it boots MainApplication and a resumed, focused
 * MainActivity on a phone with the WeChat, Alipay and Douyin packages, and after each test it
 * destroys the React host and clears the static social state. Tests play the JS side in two ways.
 * begin starts a call and runs the main looper once. call also keeps launching started activities
 * until the promise settles, which is how answers sent as activities reach the app.
 */
package com.lanvarel.youyang

import android.app.Activity
import android.content.pm.PackageInfo
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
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
import org.robolectric.shadows.ShadowNetworkCapabilities
import java.security.KeyPairGenerator
import java.security.SecureRandom
import java.security.spec.MGF1ParameterSpec
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.OAEPParameterSpec
import javax.crypto.spec.PSource
import video.lanvarel.nativebridge.SocialCallbacks

/**
 * Boots the app as a phone with WeChat, Alipay and Douyin does, and plays the JS side: it calls
 * LanvarelNative by name through the Expo stand-in and records the events sent to it.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppHarness {
    lateinit var app: MainApplication
    lateinit var main: ActivityController<MainActivity>
    /**
     * Filled by the listener set in boot; JUnit builds a new instance per test, so each test
     * starts with an empty list.
     */
    val events = mutableListOf<Pair<String, Any?>>()
    val host get() = app.reactHost as ExpoReactHost

    @Before
    fun boot() {
        // Installed first, so the AndroidKeyStore providers that writeEarlierAppSession names
        // exist before anything asks for them.
        AndroidKeyStoreStandIn.install()
        app = RuntimeEnvironment.getApplication() as MainApplication
        for (name in listOf("com.tencent.mm", "com.eg.android.AlipayGphone", "com.ss.android.ugc.aweme")) {
            shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = name })
        }
        main = Robolectric.buildActivity(MainActivity::class.java).setup().windowFocusChanged(true)
        // Set after setup, so events sent while the activity was starting are not recorded.
        host.appContext.eventListener = { _, event, body -> events += event to body }
    }

    @After
    fun tearDown() {
        // The idle runs teardown work posted to the main looper; the two statics outlive the test
        // instance and must be reset by hand.
        host.destroy()
        idle()
        SocialCallbacks.wechatApi = null
        SocialCallbacks.douyinInitialized = false
    }

    /**
     * Runs only the tasks already due; delayed tasks need idleFor, as PaymentTest's timeout check
     * shows.
     */
    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** The phone's default network gains internet, or is lost, and the main looper runs. */
    fun setInternet(connected: Boolean) {
        val manager = app.getSystemService(ConnectivityManager::class.java)!!
        shadowOf(manager).setDefaultNetworkActive(connected)
        // Only connecting adds the INTERNET capability to the active network; disconnecting just
        // marks the default network inactive.
        if (connected) {
            shadowOf(manager).setNetworkCapabilities(
                manager.activeNetwork,
                ShadowNetworkCapabilities.newInstance().also { shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) },
            )
        }
        idle()
    }

    /** Calls a LanvarelNative function as the JS side does, and runs the main looper once. */
    fun begin(name: String, vararg args: Any?): PromiseImpl =
        host.appContext.callFunction("LanvarelNative", name, args.toList()).also { idle() }

    /** Calls a LanvarelNative function and waits for its promise, launching what is started meanwhile. */
    fun call(name: String, vararg args: Any?): PromiseImpl = begin(name, *args).also { promise ->
        val deadline = System.currentTimeMillis() + 10_000
        // Polls against wall-clock time for up to ten seconds. A promise still open at the
        // deadline is returned unsettled instead of failing, and Launcher prints it as still
        // pending. The short sleep lets other threads progress between rounds.
        while (!promise.settled && System.currentTimeMillis() < deadline) {
            launchStarted()
            idle()
            Thread.sleep(2)
        }
    }

    /** Launches each activity that the app or a stand-in started, as Android would. */
    open fun launchStarted(): List<Activity> = generateSequence { shadowOf(app).nextStartedActivity }.map { intent ->
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(intent.component!!.className) as Class<Activity>
        // Each queued intent must name its component class; generateSequence stops at the first
        // null, once the queue is empty.
        Robolectric.buildActivity(type, intent).setup().get()
    }.toList()

    /**
     * Writes the earlier app's session as it did: an AES key wrapped with the keystore's RSA key,
     * and the message as the IV followed by the ciphertext, each in Base64.
     */
    fun writeEarlierAppSession(session: String, oaep: Boolean = false, gcm: Boolean = false) {
        val alias = app.packageName + if (oaep) ".FlutterSecureStoragePluginKeyOAEP" else ".FlutterSecureStoragePluginKey"
        val rsa = KeyPairGenerator.getInstance("RSA", "AndroidKeyStore").apply {
            initialize(KeyGenParameterSpec.Builder(alias, KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT).build())
        }.generateKeyPair()
        val wrap = Cipher.getInstance(if (oaep) "RSA/ECB/OAEPPadding" else "RSA/ECB/PKCS1Padding", "AndroidKeyStoreBCWorkaround")
        if (oaep) {
            // OAEP here uses SHA-256 for the digest but SHA-1 for MGF1, so a reader must pass the
            // same parameters to unwrap.
            wrap.init(Cipher.WRAP_MODE, rsa.public, OAEPParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA1, PSource.PSpecified.DEFAULT))
        } else {
            wrap.init(Cipher.WRAP_MODE, rsa.public)
        }
        val aes = KeyGenerator.getInstance("AES").apply { init(256) }.generateKey()
        // GCM takes a 12-byte IV and appends a 16-byte tag, while CBC takes a 16-byte IV and pads
        // to 16-byte blocks. Launcher's 34-byte session thus gives 16 + 48 = 64 bytes under CBC
        // and 12 + 34 + 16 = 62 under GCM.
        val iv = ByteArray(if (gcm) 12 else 16).also { SecureRandom().nextBytes(it) }
        val cipher = Cipher.getInstance(if (gcm) "AES/GCM/NoPadding" else "AES/CBC/PKCS7Padding")
        cipher.init(Cipher.ENCRYPT_MODE, aes, if (gcm) GCMParameterSpec(128, iv) else IvParameterSpec(iv))
        val message = iv + cipher.doFinal(session.toByteArray())
        // The wrapped key goes to its own preferences file, under the fixed name with an AES
        // prefix only for GCM.
        app.getSharedPreferences("FlutterSecureKeyStorage", 0).edit().putString(
            (if (gcm) "AES" else "") + "VGhpcyBpcyB0aGUga2V5IGZvciBhIHNlY3VyZSBzdG9yYWdlIEFFUyBLZXkK",
            Base64.encodeToString(wrap.wrap(aes), Base64.DEFAULT),
        ).commit()
        // The algorithm names tell the reader which unwrap and cipher to use; StorageTest changes
        // the second to check that unknown names are refused.
        app.getSharedPreferences("FlutterSecureStorage", 0).edit()
            .putString("FlutterSecureSAlgorithmKey", if (oaep) "RSA_ECB_OAEPwithSHA_256andMGF1Padding" else "RSA_ECB_PKCS1Padding")
            .putString("FlutterSecureSAlgorithmStorage", if (gcm) "AES_GCM_NoPadding" else "AES_CBC_PKCS7Padding")
            .putString(
                "VGhpcyBpcyB0aGUgcHJlZml4IGZvciBhIHNlY3VyZSBzdG9yYWdlCg_video_copy_auth_session_v1",
                Base64.encodeToString(message, Base64.DEFAULT),
            ).commit()
    }
}
