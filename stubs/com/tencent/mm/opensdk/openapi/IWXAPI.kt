// Stand-in for the WeChat OpenSDK's IWXAPI.
package com.tencent.mm.opensdk.openapi

import android.content.Intent
import com.tencent.mm.opensdk.modelbase.BaseReq

/**
 * Covers only four members, where the SDK's IWXAPI also has unregisterApp, openWXApp, sendResp and
 * detach, among others.
 */
interface IWXAPI {
    val isWXAppInstalled: Boolean

    fun registerApp(appId: String): Boolean

    fun sendReq(request: BaseReq): Boolean

    fun handleIntent(intent: Intent, handler: IWXAPIEventHandler): Boolean
}
