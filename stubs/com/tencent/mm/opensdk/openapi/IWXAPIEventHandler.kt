// Stand-in for the WeChat OpenSDK's IWXAPIEventHandler.
package com.tencent.mm.opensdk.openapi

import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp

interface IWXAPIEventHandler {
    fun onReq(request: BaseReq)

    fun onResp(response: BaseResp)
}
