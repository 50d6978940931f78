// Stand-in for the WeChat OpenSDK's PayResp.
package com.tencent.mm.opensdk.modelpay

import com.tencent.mm.opensdk.modelbase.BaseResp

class PayResp : BaseResp() {
    var prepayId: String? = null
    var extData: String? = null
}
