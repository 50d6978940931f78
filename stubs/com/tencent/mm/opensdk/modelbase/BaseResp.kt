// Stand-in for the WeChat OpenSDK's BaseResp.
package com.tencent.mm.opensdk.modelbase

abstract class BaseResp {
    var errCode: Int = 0
    var errStr: String? = null
}
