// Stand-in for the Douyin OpenSDK's DouYinOpenApi.
package com.bytedance.sdk.open.douyin.api

import android.content.Intent
import com.bytedance.sdk.open.aweme.authorize.model.Authorization
import com.bytedance.sdk.open.aweme.common.handler.IApiEventHandler

/**
 * Offers only authorize and handleIntent; the SDK's DouYinOpenApi also has isAppInstalled and
 * share calls.
 */
interface DouYinOpenApi {
    fun authorize(request: Authorization.Request): Boolean

    fun handleIntent(intent: Intent?, handler: IApiEventHandler?): Boolean
}
