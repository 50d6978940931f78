/*
 * Holds process-wide state for one social login in progress: the provider name and the promise
 * waiting on it. complete resolves and fail rejects that promise, clearing both fields so the
 * promise settles only once. Callbacks naming another provider are ignored.
 */
package video.lanvarel.nativebridge

import android.app.Activity
import android.content.Intent
import com.tencent.mm.opensdk.openapi.IWXAPI
import expo.modules.kotlin.Promise

object SocialCallbacks {
    var wechatApi: IWXAPI? = null
    var douyinInitialized = false
    var provider: String? = null
    var pending: Promise? = null

    fun openAppIfCold(activity: Activity) {
        // A pending promise means the app is already waiting for the result, so it is not
        // launched.
        if (pending != null) return
        val intent = activity.packageManager.getLaunchIntentForPackage(activity.packageName)
        if (intent != null) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP)
            activity.startActivity(intent)
        }
    }

    fun complete(source: String, value: Map<String, Any?>) {
        if (source != provider) return
        val pending = pending ?: return
        this.pending = null
        provider = null
        pending.resolve(value)
    }

    fun fail(code: String, source: String? = null) {
        // A null source rejects whatever login is pending, whatever its provider.
        if (source != null && source != provider) return
        val pending = pending
        this.pending = null
        provider = null
        // When nothing is pending, the call only clears the provider.
        pending?.reject(code, "登录暂时无法完成，请重试", null)
    }
}
