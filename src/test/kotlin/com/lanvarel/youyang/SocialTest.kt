package com.lanvarel.youyang

import android.content.Intent
import android.net.ConnectivityManager
import com.bytedance.sdk.open.douyin.DouyinAppStandIn
import com.lanvarel.youyang.douyinapi.DouYinEntryActivity
import com.lanvarel.youyang.wxapi.WXEntryActivity
import com.tencent.mm.opensdk.openapi.WXAppStandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** WeChat and Douyin set-up and login, and the module's teardown. */
class SocialTest : AppHarness() {
    private val wechatLogin = mapOf("scope" to "snsapi_userinfo", "state" to "s1")
    private val douyinLogin = mapOf("scope" to "user_info", "state" to "s2")

    private fun setUpWechat() = call("initializeSocial", "wechat", mapOf("appId" to "wx_placeholder_app_id"))

    private fun setUpDouyin() = call("initializeSocial", "douyin", mapOf("clientKey" to "aw_placeholder_client_key"))

    private fun available() = listOf("wechat", "douyin", "qq").map { call("socialAvailable", it).value }

    @Test
    fun setUpAcceptsOnlyTheManifestIds() {
        // An empty or other WeChat app id, another Douyin client key and an unknown provider all
        // reject, and none makes a provider available.
        for ((provider, payload) in listOf(
            "wechat" to mapOf("appId" to ""), "wechat" to mapOf("appId" to "wx_other"),
            "douyin" to mapOf("clientKey" to "aw_other"), "qq" to mapOf("appId" to "wx_placeholder_app_id"),
        )) assertEquals(provider, "ERR_UNEXPECTED", call("initializeSocial", provider, payload).code)
        assertEquals(listOf(false, false, false), available())
        setUpWechat()
        setUpDouyin()
        assertEquals(listOf(true, true, false), available())
        // socialInstalled follows the installed packages even after setup, as removing Douyin next
        // shows.
        assertEquals(listOf(true, true, false), listOf("wechat", "douyin", "qq").map { call("socialInstalled", it).value })
        shadowOf(app.packageManager).removePackage("com.ss.android.ugc.aweme")
        assertEquals(false, call("socialInstalled", "douyin").value)
    }

    @Test
    fun wechatLoginResolvesWechatsAnswer() {
        setUpWechat()
        WXAppStandIn.nextErrCode = 0
        WXAppStandIn.nextAuthCode = "wx-code"
        assertEquals(
            mapOf("errCode" to 0, "errStr" to null, "code" to "wx-code", "state" to "s1"),
            call("authorizeSocial", "wechat", wechatLogin).value,
        )
    }

    @Test
    fun douyinLoginResolvesDouyinsAnswerAndRejectsOthers() {
        setUpDouyin()
        DouyinAppStandIn.nextErrorCode = 0
        DouyinAppStandIn.nextAuthCode = "dy-code"
        assertEquals(
            mapOf("errCode" to 0, "errMsg" to null, "code" to "dy-code", "state" to "s2"),
            call("authorizeSocial", "douyin", douyinLogin).value,
        )
        for (callback in listOf(Intent(), Intent().putExtra("douyin_type", 4))) {
            val login = begin("authorizeSocial", "douyin", douyinLogin)
            shadowOf(app).nextStartedActivity
            val activity = Robolectric.buildActivity(DouYinEntryActivity::class.java, callback).setup().get()
            assertEquals("DOUYIN_CALLBACK_INVALID", login.code)
            assertTrue(activity.isFinishing)
        }
    }

    @Test
    fun loginRules() {
        setUpWechat()
        val login = begin("authorizeSocial", "wechat", wechatLogin)
        val answer = shadowOf(app).nextStartedActivity
        assertEquals("AUTH_IN_PROGRESS", call("authorizeSocial", "wechat", wechatLogin).code)
        // A Douyin answer leaves an open WeChat login unsettled.
        Robolectric.buildActivity(DouYinEntryActivity::class.java, Intent().putExtra("douyin_type", 2)).setup()
        assertFalse(login.settled)
        Robolectric.buildActivity(WXEntryActivity::class.java, answer).setup()
        assertEquals(-2, (login.value as Map<*, *>)["errCode"])
        // A WeChat login without state or with another scope fails before sending, and so does a
        // Douyin login when Douyin was never set up here.
        for ((provider, payload) in listOf(
            "wechat" to mapOf("scope" to "snsapi_userinfo"), "wechat" to mapOf("scope" to "snsapi_base", "state" to "s"),
            "douyin" to douyinLogin,
        )) assertEquals(provider, "AUTH_REQUEST_FAILED", call("authorizeSocial", provider, payload).code)
        shadowOf(app.packageManager).removePackage("com.tencent.mm")
        // With WeChat removed the request passes its checks but sending fails, giving a different
        // code.
        assertEquals("AUTH_SEND_FAILED", call("authorizeSocial", "wechat", wechatLogin).code)
        // Replaying the answer with no login open opens MainActivity and finishes the entry
        // activity.
        val cold = Robolectric.buildActivity(WXEntryActivity::class.java, answer).setup().get()
        assertEquals(MainActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
        assertTrue(cold.isFinishing)
    }

    @Test
    fun teardownEndsObservationsAndSettlesWhatIsPending() {
        val stream = main.get().volumeControlStream
        call("startSystemVolumeObservation", "v1")
        call("startNetworkObservation")
        setUpWechat()
        val login = begin("authorizeSocial", "wechat", wechatLogin)
        // A login and a payment may be open together; destroying rejects the login but resolves
        // the payment as pending.
        val payment = begin("payAndroid", "wechat_app", PaymentTest.wechatOrder)
        host.destroy()
        idle()
        assertEquals("AUTH_DISPOSED", login.code)
        assertEquals(mapOf("status" to "pending"), payment.value)
        // Destroying also restores the volume stream and unregisters every network callback.
        assertEquals(stream, main.get().volumeControlStream)
        assertEquals(0, shadowOf(app.getSystemService(ConnectivityManager::class.java)).networkCallbacks.size)
    }
}
