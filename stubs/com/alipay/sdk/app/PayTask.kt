// Stand-in for the Alipay SDK and the Alipay app behind it. payV2 answers unpaid (6001, the user
// backing out) unless a test's own call sets AlipayAppStandIn's next answer.
package com.alipay.sdk.app

import android.app.Activity

class PayTask(private val activity: Activity) {
    /**
     * orderInfo and isShowPayLoading are ignored here, while the SDK's payV2 sends the order to
     * Alipay.
     */
    fun payV2(orderInfo: String, isShowPayLoading: Boolean): Map<String, String> =
        AlipayAppStandIn.nextAnswer.also { AlipayAppStandIn.nextAnswer = AlipayAppStandIn.UNPAID }
}

object AlipayAppStandIn {
    val UNPAID = mapOf("resultStatus" to "6001", "result" to "", "memo" to "用户取消")
    @Volatile var nextAnswer: Map<String, String> = UNPAID
}
