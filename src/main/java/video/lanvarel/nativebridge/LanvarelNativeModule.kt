/*
 * Bridges JavaScript calls to Android features: system volume and network observation, saving
 * videos to the gallery, reading a legacy snapshot, payments, and WeChat or Douyin sign-in. Most
 * work is handed to helper objects, and calls that touch an activity or SDK state run on the main
 * queue. Social sign-in must first be initialized with ids matching the manifest meta-data.
 * Authorization then parks its promise in SocialCallbacks.pending, which allows one request at a
 * time and lets the callbacks settle it. OnDestroy tears down observers and payments and rejects
 * any pending sign-in.
 */
package video.lanvarel.nativebridge

import android.content.Context
import android.content.pm.PackageManager
import android.os.Bundle
import com.bytedance.sdk.open.aweme.authorize.model.Authorization
import com.bytedance.sdk.open.douyin.DouYinOpenApiFactory
import com.bytedance.sdk.open.douyin.DouYinOpenConfig
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import expo.modules.kotlin.Promise
import expo.modules.kotlin.functions.Queues
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import java.lang.ref.WeakReference

class LanvarelNativeModule : Module() {
    /**
     * Remembers the last started observation id so OnDestroy can destroy it, since JavaScript may
     * never call stop.
     */
    @Volatile private var systemVolumeObservationId: String? = null
    /**
     * Created on the first start and reused afterwards, so repeated starts never register a second
     * listener.
     */
    private var networkConnectivity: NetworkConnectivity? = null

    override fun definition() = ModuleDefinition {
        Name("LanvarelNative")
        Events("onNetworkConnectivityChanged", "onSystemVolumeInput")

        AsyncFunction("startSystemVolumeObservation") { observationId: String ->
            val activity = appContext.currentActivity ?: return@AsyncFunction
            systemVolumeObservationId = observationId
            // The observation outlives calls, so it only holds the module weakly.
            val reference = WeakReference(this@LanvarelNativeModule)
            SystemVolumeObservation.start(activity, observationId) { event ->
                reference.get()?.sendEvent("onSystemVolumeInput", event)
            }
        }.runOnQueue(Queues.MAIN)

        AsyncFunction("stopSystemVolumeObservation") { observationId: String ->
            SystemVolumeObservation.stop(observationId)
            // Stopping a different id leaves the recorded one in place, so OnDestroy still cleans
            // up the observation that is current.
            if (systemVolumeObservationId == observationId) systemVolumeObservationId = null
        }.runOnQueue(Queues.MAIN)

        AsyncFunction("startNetworkObservation") {
            val connectivity = networkConnectivity ?: NetworkConnectivity(context()) { event ->
                sendEvent("onNetworkConnectivityChanged", event)
            }.also { networkConnectivity = it }
            connectivity.start()
        }.runOnQueue(Queues.MAIN)

        AsyncFunction("stopNetworkObservation") {
            networkConnectivity?.stop()
        }.runOnQueue(Queues.MAIN)

        AsyncFunction("saveVideoToGallery") { path: String ->
            MediaGallery.saveVideo(context(), path)
        }

        AsyncFunction("readLegacySnapshot") {
            LegacyFlutterStorage.snapshot(context())
        }

        AsyncFunction("paymentAvailable") { provider: String -> AndroidPayments.available(context(), provider) }

        // Takes the promise itself because AndroidPayments settles it later, once the payment flow
        // returns.
        AsyncFunction("payAndroid") { provider: String, payload: Map<String, String>, promise: Promise ->
            val activity = appContext.currentActivity
            if (activity == null) {
                promise.reject("PAYMENT_UNAVAILABLE", "当前暂时无法付款", null)
                return@AsyncFunction
            }
            AndroidPayments.pay(activity, provider, payload, promise)
        }.runOnQueue(Queues.MAIN)

        AsyncFunction("releaseAndroidPayment") {
            AndroidPayments.release()
        }.runOnQueue(Queues.MAIN)

        // Reports only whether initializeSocial succeeded in this process, not whether the app is
        // installed.
        AsyncFunction("socialAvailable") { provider: String ->
            when (provider) {
                "wechat" -> SocialCallbacks.wechatApi != null
                "douyin" -> SocialCallbacks.douyinInitialized
                else -> false
            }
        }

        AsyncFunction("initializeSocial") { provider: String, payload: Map<String, String> ->
            val configuration = config()
            // The ids passed from JS must match the ones configured in the manifest.
            when (provider) {
                "wechat" -> {
                    val appId = payload["appId"].orEmpty()
                    // A failed check throws, which rejects the call; an empty id is refused even
                    // when the manifest value is missing.
                    check(appId.isNotEmpty() && appId == configuration.getString("lanvarel.wechatAppId"))
                    // The registration check runs inside also, before assignment, so a refused
                    // registration keeps the previous wechatApi.
                    SocialCallbacks.wechatApi = WXAPIFactory.createWXAPI(context(), appId, true)
                        .also { check(it.registerApp(appId)) }
                }
                "douyin" -> {
                    val clientKey = payload["clientKey"].orEmpty()
                    check(clientKey.isNotEmpty() && clientKey == configuration.getString("lanvarel.douyinClientKey"))
                    DouYinOpenApiFactory.init(DouYinOpenConfig(clientKey))
                    // Set only after init returns, so a throwing init leaves Douyin marked
                    // unavailable.
                    SocialCallbacks.douyinInitialized = true
                }
                else -> error("Check failed.")
            }
        }.runOnQueue(Queues.MAIN)

        AsyncFunction("socialInstalled") { provider: String ->
            when (provider) {
                "wechat" -> try { context().packageManager.getPackageInfo("com.tencent.mm", 0); true } catch (_: PackageManager.NameNotFoundException) { false }
                "douyin" -> listOf("com.ss.android.ugc.aweme", "com.ss.android.ugc.aweme.lite", "com.ss.android.ugc.live").any {
                    // Douyin counts as installed when any one of the three packages is found.
                    try { context().packageManager.getPackageInfo(it, 0); true } catch (_: PackageManager.NameNotFoundException) { false }
                }
                else -> false
            }
        }

        // A second call while a sign-in is pending is rejected at once, and the first request
        // keeps the slot.
        AsyncFunction("authorizeSocial") { provider: String, payload: Map<String, String>, promise: Promise ->
            if (SocialCallbacks.pending != null) {
                promise.reject("AUTH_IN_PROGRESS", "登录正在进行", null)
                return@AsyncFunction
            }
            try {
                val scope = payload["scope"].orEmpty()
                val state = payload["state"].orEmpty()
                // A missing state fails here, before any promise is registered, so the catch
                // rejects it directly.
                check(state.isNotEmpty())
                val sent = when (provider) {
                    "wechat" -> {
                        check(scope == "snsapi_userinfo")
                        val api = checkNotNull(SocialCallbacks.wechatApi)
                        // The promise and provider are stored before sending so the result
                        // callback can find whom to settle.
                        SocialCallbacks.pending = promise
                        SocialCallbacks.provider = provider
                        api.sendReq(SendAuth.Req().apply { this.scope = scope; this.state = state })
                    }
                    "douyin" -> {
                        // Only these two scope strings are accepted, and the order inside the
                        // combined one must match exactly.
                        check(scope == "user_info" || scope == "user_info,trial.whitelist")
                        check(SocialCallbacks.douyinInitialized)
                        val activity = checkNotNull(appContext.currentActivity)
                        val api = DouYinOpenApiFactory.create(activity)
                        SocialCallbacks.pending = promise
                        SocialCallbacks.provider = provider
                        api.authorize(Authorization.Request().apply {
                            this.scope = scope
                            this.state = state
                            // Names the result activity inside this app's package; for package a.b
                            // it becomes a.b.douyinapi.DouYinEntryActivity.
                            callerLocalEntry = "${activity.packageName}.douyinapi.DouYinEntryActivity"
                        })
                    }
                    else -> error("Check failed.")
                }
                // The promise is already pending, so a refused send is settled through
                // SocialCallbacks, which also clears the slot.
                if (!sent) SocialCallbacks.fail("AUTH_SEND_FAILED")
            } catch (_: Exception) {
                // Once the promise is registered as pending, the callbacks own it.
                if (SocialCallbacks.pending === promise) SocialCallbacks.fail("AUTH_REQUEST_FAILED")
                else promise.reject("AUTH_REQUEST_FAILED", "登录暂时无法完成，请重试", null)
            }
        }.runOnQueue(Queues.MAIN)

        // Runs when the module is torn down, so observers, payment state and any pending sign-in
        // do not outlive it.
        OnDestroy {
            SystemVolumeObservation.destroy(systemVolumeObservationId)
            networkConnectivity?.stop()
            AndroidPayments.release()
            // Rejects a sign-in still waiting for its callback, since the callback can no longer
            // reach JavaScript.
            SocialCallbacks.fail("AUTH_DISPOSED")
        }
    }

    /**
     * Throws when the React context is gone, which rejects the calling function instead of
     * returning a result.
     */
    private fun context(): Context = requireNotNull(appContext.reactContext)

    // Manifest meta-data of the application, or an empty bundle when there is none.
    private fun config(): Bundle = context().packageManager.getApplicationInfo(context().packageName, PackageManager.GET_META_DATA).metaData ?: Bundle()
}
