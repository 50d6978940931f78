// Stand-in for the Douyin OpenSDK's Authorization: a login request (type 1) and its answer (type 2).
package com.bytedance.sdk.open.aweme.authorize.model

import com.bytedance.sdk.open.aweme.common.model.BaseReq
import com.bytedance.sdk.open.aweme.common.model.BaseResp

class Authorization {
    class Request : BaseReq() {
        override val type get() = 1
        var scope: String? = null
        var state: String? = null
        var callerLocalEntry: String? = null
    }

    class Response : BaseResp() {
        override val type get() = 2
        var authCode: String? = null
        var state: String? = null
    }
}
