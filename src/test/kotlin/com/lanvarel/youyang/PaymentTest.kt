package com.lanvarel.youyang

import android.content.Intent
import com.alipay.sdk.app.AlipayAppStandIn
import com.lanvarel.youyang.wxapi.WXPayEntryActivity
import com.tencent.mm.opensdk.openapi.WXAppStandIn
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import java.time.Duration

/** Payment availability, Alipay and WeChat Pay. */
class PaymentTest : AppHarness() {
    /**
     * Its biz_content carries out_trade_no ORDER-1, which the diagnostic log reports back as
     * merchant_order_id.
     */
    private val order = "app_id=2021&biz_content=%7B%22out_trade_no%22%3A%22ORDER-1%22%7D&sign=abc"

    private fun status(promise: expo.modules.kotlin.PromiseImpl) = (promise.value as Map<*, *>)["status"]

    private fun pay(provider: String, payload: Map<String, String>) = status(call("payAndroid", provider, payload))

    companion object {
        val wechatOrder = mapOf(
            "appid" to "wx_placeholder_app_id", "partnerid" to "1900000109", "prepayid" to "wx-prepay-1",
            "package" to "Sign=WXPay", "noncestr" to "n1", "timestamp" to "1412000000", "sign" to "s1",
        )
    }

    @Test
    fun availabilityFollowsInstalledApps() {
        assertEquals(listOf(true, true, false), listOf("alipay_app", "wechat_app", "card").map { call("paymentAvailable", it).value })
        shadowOf(app.packageManager).removePackage("com.eg.android.AlipayGphone")
        assertEquals(false, call("paymentAvailable", "alipay_app").value)
        // Without Alipay installed, payAndroid resolves with status unavailable instead of
        // rejecting.
        assertEquals("unavailable", pay("alipay_app", mapOf("order_string" to order)))
    }

    @Test
    fun alipayResolvesFromResultStatusAndLogsDiagnostics() {
        assertEquals("cancelled", pay("alipay_app", mapOf("order_string" to order)))
        val result = ShadowLog.getLogsForTag("SamplePay").map { JSONObject(it.msg) }.last()
        assertEquals("538ee6049b4df1425e9ddd08523ca347edfac741e60aff4048c961b8a4a50cdd", result["payload_sha256"])
        assertEquals("ORDER-1", result["merchant_order_id"])
        assertEquals("6001", result["result_status"])
        for ((code, expected) in listOf("9000" to "submitted", "8000" to "pending", "6004" to "pending", "4000" to "failed")) {
            AlipayAppStandIn.nextAnswer = mapOf("resultStatus" to code, "memo" to "mail\n a@b.cn 12345678 ${"Zm9v".repeat(10)}")
            assertEquals(expected, pay("alipay_app", mapOf("order_string" to order)))
        }
        val memo = JSONObject(ShadowLog.getLogsForTag("SamplePay").last().msg)["memo"]
        // The memo is cleaned before logging: the newline and spacing collapse, and the address,
        // the digit run and the long encoded run become placeholders.
        assertEquals("mail [email] [number] [encoded]", memo)
        assertEquals("failed", pay("alipay_app", mapOf("order_string" to "")))
    }

    @Test
    fun wechatPayResolvesFromWechatsAnswer() {
        assertEquals("cancelled", pay("wechat_app", wechatOrder))
        WXAppStandIn.nextErrCode = 0
        assertEquals("submitted", pay("wechat_app", wechatOrder))
        assertEquals("failed", pay("wechat_app", wechatOrder + ("appid" to "wx_other")))
        assertEquals("failed", pay("wechat_app", wechatOrder + ("package" to "prepay_id=1")))
    }

    @Test
    fun pendingWechatPaySettlesOnlyAsPending() {
        val first = begin("payAndroid", "wechat_app", wechatOrder)
        // Takes WeChat's answer without launching it, so the first payment stays open while the
        // second is refused.
        val answer = shadowOf(app).nextStartedActivity
        assertEquals("PAYMENT_IN_PROGRESS", call("payAndroid", "alipay_app", mapOf("order_string" to order)).code)
        // Answers with another prepay id or other ext data leave the first payment unsettled.
        Robolectric.buildActivity(WXPayEntryActivity::class.java, Intent(answer).putExtra("wx_prepay_id", "wx-prepay-2")).setup()
        Robolectric.buildActivity(WXPayEntryActivity::class.java, Intent(answer).putExtra("wx_ext_data", "other")).setup()
        idle()
        assertFalse(first.settled)
        call("releaseAndroidPayment")
        assertEquals("pending", status(first))
        // The answer arriving with no payment waiting opens MainActivity and finishes the entry
        // activity.
        val cold = Robolectric.buildActivity(WXPayEntryActivity::class.java, answer).setup().get()
        assertEquals(MainActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
        assertTrue(cold.isFinishing)
        val second = begin("payAndroid", "wechat_app", wechatOrder)
        shadowOf(app).nextStartedActivity
        // With WeChat's answer discarded, five minutes of looper time make the payment resolve as
        // pending.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMinutes(5))
        assertEquals("pending", status(second))
    }
}
