// Stand-in for the Douyin OpenSDK and the Douyin app behind it. authorize starts the request's
// callerLocalEntry with an authorization answer (type 2) that echoes the state; handleIntent reads
// an answer back (any other type as a plain response), or calls onErrorIntent for an intent that
// holds none. The answer is the user backing out (-2) unless a test's own call sets
// DouyinAppStandIn's next answer.
package com.bytedance.sdk.open.douyin

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import com.bytedance.sdk.open.aweme.authorize.model.Authorization
import com.bytedance.sdk.open.aweme.common.handler.IApiEventHandler
import com.bytedance.sdk.open.aweme.common.model.BaseResp
import com.bytedance.sdk.open.douyin.api.DouYinOpenApi

object DouYinOpenApiFactory {
    internal var clientKey: String? = null

    fun init(config: DouYinOpenConfig): Boolean {
        clientKey = config.clientKey
        return true
    }

    fun create(activity: Activity): DouYinOpenApi = DouyinAppStandIn.Api(activity)
}

object DouyinAppStandIn {
    var nextErrorCode = -2
    var nextAuthCode: String? = null

    private val apps = listOf("com.ss.android.ugc.aweme", "com.ss.android.ugc.aweme.lite", "com.ss.android.ugc.live")

    internal class Api(private val activity: Activity) : DouYinOpenApi {
        override fun authorize(request: Authorization.Request): Boolean {
            val installed = apps.any {
                try { activity.packageManager.getPackageInfo(it, 0); true } catch (_: PackageManager.NameNotFoundException) { false }
            }
            val entry = request.callerLocalEntry
            if (!installed || DouYinOpenApiFactory.clientKey == null || entry.isNullOrEmpty()) return false
            val answer = Intent().setClassName(activity, entry)
                .putExtra("douyin_type", 2)
                .putExtra("douyin_error_code", nextErrorCode)
                .putExtra("douyin_state", request.state)
                .putExtra("douyin_code", if (nextErrorCode == 0) nextAuthCode else null)
            nextErrorCode = -2
            nextAuthCode = null
            activity.startActivity(answer)
            return true
        }

        override fun handleIntent(intent: Intent?, handler: IApiEventHandler?): Boolean {
            if (handler == null) return false
            val type = intent?.getIntExtra("douyin_type", 0) ?: 0
            if (type == 0) {
                handler.onErrorIntent(intent)
                return false
            }
            val response = if (type == 2) Authorization.Response().apply {
                authCode = intent!!.getStringExtra("douyin_code")
                state = intent.getStringExtra("douyin_state")
            } else object : BaseResp() { override val type = type }
            response.errorCode = intent!!.getIntExtra("douyin_error_code", 0)
            handler.onResp(response)
            return true
        }
    }
}
