// Stand-in for the WeChat OpenSDK's SendAuth: a login request and WeChat's answer to it.
package com.tencent.mm.opensdk.modelmsg

import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp

class SendAuth {
    class Req : BaseReq() {
        var scope: String? = null
        var state: String? = null

        override fun checkArgs() = !scope.isNullOrEmpty()
    }

    class Resp : BaseResp() {
        var code: String? = null
        var state: String? = null
    }
}
