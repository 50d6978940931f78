/*
 * Runs one Alipay or WeChat app payment at a time and resolves the caller's Expo promise with a
 * status map. All state lives in this singleton: pending holds the active promise, method its
 * source, and timeout a five-minute guard on the main looper. WeChat payments also record a random
 * token and the prepay id to match the later callback. Every outcome goes through complete, which
 * accepts only the matching source and promise, clears all state and resolves at most once per
 * payment.
 */
package video.lanvarel.nativebridge

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import com.alipay.sdk.app.PayTask
import com.tencent.mm.opensdk.modelpay.PayReq
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import expo.modules.kotlin.Promise
import java.util.UUID

internal object AndroidPayments {
  /**
   * The Alipay worker thread hands its status back through this main-looper handler instead of
   * calling complete directly.
   */
  private val main = Handler(Looper.getMainLooper())
  private var pending: Promise? = null
  private var method: String? = null
  private var timeout: Runnable? = null
  private var wechatToken: String? = null
  private var wechatPrepayId: String? = null

  /**
   * A missing manifest entry yields an empty id, which makes WeChat report unavailable.
   */
  private fun wechatId(context: Context): String = context.packageManager.getApplicationInfo(
    context.packageName,
    PackageManager.GET_META_DATA,
  ).metaData?.getString("lanvarel.wechatAppId").orEmpty()

  private fun installed(context: Context, packageName: String) = try {
    context.packageManager.getPackageInfo(packageName, 0)
    true
  } catch (_: PackageManager.NameNotFoundException) {
    false
  }

  /**
   * Unknown sources report false, so pay resolves them as unavailable.
   */
  fun available(context: Context, source: String) = when (source) {
    "alipay_app" -> installed(context, "com.eg.android.AlipayGphone")
    "wechat_app" -> wechatId(context).isNotEmpty() && installed(context, "com.tencent.mm")
    else -> false
  }

  @Suppress("DEPRECATION")
  fun pay(activity: Activity, source: String, params: Map<String, String>, promise: Promise) {
    // A second call is rejected instead of replacing the first promise.
    if (pending != null) {
      promise.reject("PAYMENT_IN_PROGRESS", "付款正在进行，请先查询原订单", null)
      return
    }
    if (!available(activity, source)) {
      promise.resolve(mapOf("status" to "unavailable"))
      return
    }
    // State is set and the timeout armed before any SDK call, so an early callback or failure
    // finds the promise.
    pending = promise
    method = source
    // The guard captures this promise, so a stale timeout cannot settle a later payment.
    val guard = Runnable { complete(source, "pending", promise) }
    timeout = guard
    main.postDelayed(guard, 5 * 60_000L)
    try {
      if (source == "wechat_app") {
        val appId = params["appid"].orEmpty()
        // A failed check throws IllegalStateException, which the outer catch turns into failed.
        check(appId.isNotEmpty() && appId == wechatId(activity))
        check(params["package"] == "Sign=WXPay")
        val api = WXAPIFactory.createWXAPI(activity.applicationContext, appId, true)
        check(api.registerApp(appId) && api.isWXAppInstalled)
        // A fresh token goes out as extData so wechatResult can ignore callbacks for other
        // requests.
        wechatToken = UUID.randomUUID().toString()
        wechatPrepayId = params["prepayid"]
        val request = PayReq().apply {
          this.appId = appId
          partnerId = params["partnerid"]
          prepayId = params["prepayid"]
          packageValue = params["package"]
          nonceStr = params["noncestr"]
          timeStamp = params["timestamp"]
          sign = params["sign"]
          extData = wechatToken
        }
        check(request.checkArgs() && api.sendReq(request))
        // Returns with the promise still pending; wechatResult or the timeout settles it.
        return
      }
      check(source == "alipay_app")
      val order = params["order_string"].orEmpty()
      check(order.isNotEmpty())
      val trace = AlipayDiagnostics.trace(order)
      AlipayDiagnostics.start(trace)
      // payV2 blocks until Alipay returns, so it runs on its own thread.
      Thread({
        val started = SystemClock.elapsedRealtime()
        val status = try {
          val result = PayTask(activity).payV2(order, true)
          AlipayDiagnostics.result(trace, result, SystemClock.elapsedRealtime() - started)
          // resultStatus 9000 maps to submitted, 6001 to cancelled, 8000 or 6004 to pending, and
          // any other or missing code to failed.
          when (result["resultStatus"]) { "9000" -> "submitted"; "6001" -> "cancelled"; "8000", "6004" -> "pending"; else -> "failed" }
        } catch (error: Exception) {
          AlipayDiagnostics.failure(trace, "payV2", error)
          "failed"
        }
        main.post { complete(source, status, promise) }
      }, "sample-alipay").start()
    } catch (error: Exception) {
      // Preparation failures are logged without a trace because the order may not have been parsed
      // yet.
      if (source == "alipay_app") AlipayDiagnostics.failure(emptyMap(), "prepare", error)
      complete(source, "failed", promise)
    }
  }

  /**
   * A non-empty token or prepay id that differs from the recorded one is ignored. If both are
   * absent the callback cannot be matched and resolves as pending. Otherwise code 0 gives
   * submitted, -2 gives cancelled and anything else gives failed.
   */
  fun wechatResult(code: Int, prepayId: String?, token: String?) {
    if (!token.isNullOrEmpty() && token != wechatToken) return
    if (!prepayId.isNullOrEmpty() && prepayId != wechatPrepayId) return
    if (token.isNullOrEmpty() && prepayId.isNullOrEmpty()) {
      complete("wechat_app", "pending")
      return
    }
    complete("wechat_app", when (code) { 0 -> "submitted"; -2 -> "cancelled"; else -> "failed" })
  }

  fun openAppIfCold(activity: Activity) {
    // Does this only while no payment waits; SINGLE_TOP avoids stacking a second copy of an
    // activity already on top.
    if (pending == null) activity.packageManager.getLaunchIntentForPackage(activity.packageName)?.apply {
      addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP)
    }?.let(activity::startActivity)
  }

  private fun complete(source: String, status: String, expected: Promise? = null) {
    // Drops calls for another source, or for a promise that is no longer the pending one, such as
    // a timeout left over from an earlier payment.
    if (method != source || expected != null && pending !== expected) return
    val promise = pending ?: return
    pending = null
    method = null
    wechatToken = null
    wechatPrepayId = null
    // The timeout is cancelled so it cannot fire during a later payment.
    timeout?.let(main::removeCallbacks)
    timeout = null
    promise.resolve(mapOf("status" to status))
  }

  /**
   * Takes the current promise and source now and settles them as pending on the main thread; if
   * that payment has already finished or another has started, complete's identity check does
   * nothing.
   */
  fun release() {
    val promise = pending
    val source = method
    main.post {
      if (promise != null && source != null) complete(source, "pending", promise)
    }
  }
}
