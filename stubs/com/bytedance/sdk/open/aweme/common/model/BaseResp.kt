// Stand-in for the Douyin OpenSDK's BaseResp.
package com.bytedance.sdk.open.aweme.common.model

abstract class BaseResp {
    abstract val type: Int
    var errorCode: Int = 0
    var errorMsg: String? = null
}
