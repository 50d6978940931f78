/*
 * Receives Douyin open SDK callbacks and turns them into the result of the login waiting in
 * SocialCallbacks. onCreate builds the Douyin API object and hands it the launch intent, and
 * onNewIntent reuses that object, so onCreate must run first. Each response or error path brings
 * the app forward if no login is waiting, settles the shared request under "douyin", then finishes
 * the activity.
 */
package video.lanvarel.nativebridge

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.bytedance.sdk.open.aweme.authorize.model.Authorization
import com.bytedance.sdk.open.aweme.common.handler.IApiEventHandler
import com.bytedance.sdk.open.aweme.common.model.BaseReq
import com.bytedance.sdk.open.aweme.common.model.BaseResp
import com.bytedance.sdk.open.douyin.DouYinOpenApiFactory
import com.bytedance.sdk.open.douyin.api.DouYinOpenApi

open class DouyinCallbackActivity : Activity(), IApiEventHandler {
    private lateinit var openApi: DouYinOpenApi

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        openApi = DouYinOpenApiFactory.create(this).also { api ->
            api.handleIntent(intent, this)
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replacing the stored intent keeps getIntent in step with the intent handled below.
        setIntent(intent)
        openApi.handleIntent(intent, this)
    }

    override fun onReq(req: BaseReq?) = Unit

    override fun onResp(resp: BaseResp?) {
        SocialCallbacks.openAppIfCold(this)
        // Type 2 is the authorization response.
        if (resp?.type == 2) {
            // The cast relies on the type check above; the auth code and state are forwarded
            // unchanged.
            resp as Authorization.Response
            SocialCallbacks.complete(
                "douyin",
                mapOf(
                    "errCode" to resp.errorCode,
                    "errMsg" to resp.errorMsg,
                    "code" to resp.authCode,
                    "state" to resp.state,
                ),
            )
        } else {
            // Any other response type rejects the pending login, but only while "douyin" is the
            // active provider.
            SocialCallbacks.fail("DOUYIN_CALLBACK_INVALID", "douyin")
        }
        finish()
    }

    override fun onErrorIntent(intent: Intent?) {
        SocialCallbacks.openAppIfCold(this)
        SocialCallbacks.fail("DOUYIN_CALLBACK_INVALID", "douyin")
        finish()
    }
}
