// Stand-in for the Douyin OpenSDK's BaseReq.
package com.bytedance.sdk.open.aweme.common.model

abstract class BaseReq {
    abstract val type: Int
}
