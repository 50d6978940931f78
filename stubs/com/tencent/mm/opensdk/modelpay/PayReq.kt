// Stand-in for the WeChat OpenSDK's PayReq.
package com.tencent.mm.opensdk.modelpay

import com.tencent.mm.opensdk.modelbase.BaseReq

class PayReq : BaseReq() {
    var appId: String? = null
    var partnerId: String? = null
    var prepayId: String? = null
    var packageValue: String? = null
    var nonceStr: String? = null
    var timeStamp: String? = null
    var sign: String? = null
    var extData: String? = null

    override fun checkArgs() =
        listOf(appId, partnerId, prepayId, packageValue, nonceStr, timeStamp, sign).none { it.isNullOrEmpty() }
}
