// Stand-in for the WeChat OpenSDK and the WeChat app behind it. sendReq answers as WeChat does:
// it starts the app's wxapi.WXEntryActivity (login) or wxapi.WXPayEntryActivity (pay) with the
// answer in the intent's extras, and handleIntent reads that answer back. The answer is the user
// backing out (-2) unless a test's own call sets WXAppStandIn's next answer.
package com.tencent.mm.opensdk.openapi

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.modelpay.PayReq
import com.tencent.mm.opensdk.modelpay.PayResp

object WXAPIFactory {
    /**
     * appId and checkSignature are ignored here, while the OpenSDK's factory keeps them for
     * registration and signature checks.
     */
    fun createWXAPI(context: Context, appId: String?, checkSignature: Boolean): IWXAPI = WXAppStandIn.Api(context)
}

object WXAppStandIn {
    var nextErrCode = -2
    var nextAuthCode: String? = null

    internal class Api(private val context: Context) : IWXAPI {
        override val isWXAppInstalled: Boolean
            get() = try {
                context.packageManager.getPackageInfo("com.tencent.mm", 0)
                true
            } catch (_: PackageManager.NameNotFoundException) {
                false
            }

        /**
         * Any non-empty id registers here, with no call to the WeChat app.
         */
        override fun registerApp(appId: String) = appId.isNotEmpty()

        override fun sendReq(request: BaseReq): Boolean {
            if (!isWXAppInstalled || !request.checkArgs()) return false
            val answer = Intent().addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .putExtra("wx_err_code", nextErrCode)
            when (request) {
                is SendAuth.Req -> answer.setClassName(context, context.packageName + ".wxapi.WXEntryActivity")
                    .putExtra("wx_answer", "auth")
                    .putExtra("wx_state", request.state)
                    .putExtra("wx_code", if (nextErrCode == 0) nextAuthCode else null)
                is PayReq -> answer.setClassName(context, context.packageName + ".wxapi.WXPayEntryActivity")
                    .putExtra("wx_answer", "pay")
                    .putExtra("wx_prepay_id", request.prepayId)
                    .putExtra("wx_ext_data", request.extData)
                else -> return false
            }
            // A set answer serves one request only; later requests go back to the user backing
            // out, with no code.
            nextErrCode = -2
            nextAuthCode = null
            context.startActivity(answer)
            return true
        }

        override fun handleIntent(intent: Intent, handler: IWXAPIEventHandler): Boolean {
            val response = when (intent.getStringExtra("wx_answer")) {
                "auth" -> SendAuth.Resp().apply {
                    code = intent.getStringExtra("wx_code")
                    state = intent.getStringExtra("wx_state")
                }
                "pay" -> PayResp().apply {
                    prepayId = intent.getStringExtra("wx_prepay_id")
                    extData = intent.getStringExtra("wx_ext_data")
                }
                else -> return false
            }
            response.errCode = intent.getIntExtra("wx_err_code", 0)
            handler.onResp(response)
            return true
        }
    }
}
