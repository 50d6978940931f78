/*
 * Receives WeChat callback intents when the activity is created and on each new intent, and hands
 * them to the SDK's handleIntent with this activity as the event handler. The app id is read from
 * the application metadata every time. Payment and login responses go to AndroidPayments and
 * SocialCallbacks after openAppIfCold, and every response finishes the activity.
 */
package video.lanvarel.nativebridge

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.modelpay.PayResp
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler
import com.tencent.mm.opensdk.openapi.WXAPIFactory

/**
 * Forwards WeChat callback intents to the official SDK handler.
 */
open class WechatCallbackActivity : Activity(), IWXAPIEventHandler {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        handleIntent(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent makes getIntent return this latest intent instead of the one the activity was
        // created with.
        setIntent(intent)
        handleIntent(intent)
    }

    private fun handleIntent(intent: Intent) {
        val metadata = packageManager.getApplicationInfo(packageName, PackageManager.GET_META_DATA)
            .metaData
        // If the key is missing, orEmpty turns the app id into an empty string.
        val appId = metadata.getString("lanvarel.wechatAppId").orEmpty()
        WXAPIFactory.createWXAPI(this, appId, false).handleIntent(intent, this)
    }

    override fun onResp(response: BaseResp) {
        when (response) {
            is PayResp -> {
                AndroidPayments.openAppIfCold(this)
                AndroidPayments.wechatResult(response.errCode, response.prepayId, response.extData)
                finish()
            }
            is SendAuth.Resp -> {
                SocialCallbacks.openAppIfCold(this)
                // The login result is passed on as a map keyed by the SDK's field names and tagged
                // with wechat.
                SocialCallbacks.complete("wechat", mapOf(
                    "errCode" to response.errCode,
                    "errStr" to response.errStr,
                    "code" to response.code,
                    "state" to response.state
                ))
                finish()
            }
            else -> finish()
        }
    }

    /**
     * Requests from WeChat are ignored.
     */
    override fun onReq(request: BaseReq) = Unit
}
