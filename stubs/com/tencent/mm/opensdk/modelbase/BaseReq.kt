// Stand-in for the WeChat OpenSDK's BaseReq.
package com.tencent.mm.opensdk.modelbase

abstract class BaseReq {
    open fun checkArgs(): Boolean = true
}
