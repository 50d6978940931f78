/*
 * Builds redacted log records for an Alipay app payment and writes each event as one JSON line to
 * Logcat under a fixed tag. trace runs once per order and produces identifying fields: a SHA-256
 * of the order string, the merchant order id if it passes the code filter, and the byte size.
 * start, result and failure merge those fields into every event. Errors in parsing or logging are
 * swallowed rather than passed to the payment flow.
 */
package video.lanvarel.nativebridge

import android.util.Log
import java.net.URLDecoder
import java.security.MessageDigest
import org.json.JSONObject

internal object AlipayDiagnostics {
  private const val TAG = "SamplePay"

  /**
   * Each digest byte is masked with 0xff, so -1 prints as ff and not as the sign-extended
   * ffffffff.
   */
  fun trace(order: String): Map<String, String> = runCatching {
    val sha = MessageDigest.getInstance("SHA-256").digest(order.toByteArray())
      .joinToString("") { "%02x".format(it.toInt() and 0xff) }
    // Order strings over 64 KiB skip field parsing, which leaves merchant_order_id as absent. Each
    // & pair splits at the first = only, a key with no = gets an empty value, and a repeated key
    // keeps its last value.
    val fields = if (order.length > 64 * 1024) emptyMap() else order.split('&').associate {
      val pair = it.split('=', limit = 2)
      URLDecoder.decode(pair[0], "UTF-8") to URLDecoder.decode(pair.getOrElse(1) { "" }, "UTF-8")
    }
    // A missing or invalid biz_content gives null here instead of failing the whole trace.
    val content = runCatching { JSONObject(fields["biz_content"].orEmpty()) }.getOrNull()
    mapOf(
      "payload_sha256" to sha,
      "merchant_order_id" to code(content?.optString("out_trade_no").orEmpty()),
      "order_string_bytes" to order.toByteArray().size.toString(),
    )
  }.getOrElse { mapOf("trace_parse" to "failed") }

  fun start(trace: Map<String, String>) = emit("sdk_start", trace, emptyMap())

  fun result(trace: Map<String, String>, result: Map<String, String>, elapsedMs: Long) {
    runCatching {
      val rawResult = result["result"].orEmpty()
      // Result bodies over 32 KiB are not parsed, so response_parsed reports false.
      val parsed = if (rawResult.length > 32 * 1024) null else runCatching {
        JSONObject(rawResult).optJSONObject("alipay_trade_app_pay_response")
      }.getOrNull()
      emit(
        "sdk_result",
        trace,
        mapOf(
        "elapsed_ms" to elapsedMs.toString(),
        "result_status" to code(result["resultStatus"].orEmpty()),
        "memo" to safeMessage(result["memo"].orEmpty()),
        "code" to code(parsed?.optString("code").orEmpty()),
        "sub_code" to code(parsed?.optString("sub_code").orEmpty()),
        "msg" to safeMessage(parsed?.optString("msg").orEmpty()),
        "sub_msg" to safeMessage(parsed?.optString("sub_msg").orEmpty()),
        "response_parsed" to (parsed != null).toString(),
        ),
      )
    }
  }

  fun failure(trace: Map<String, String>, stage: String, error: Exception) = emit("sdk_exception", trace, mapOf(
    "stage" to stage,
    "exception_type" to code(error.javaClass.simpleName),
  ))

  /**
   * Passes identifier-like values of 1 to 64 letters, digits, dots, underscores or hyphens
   * unchanged; an empty value becomes absent, and anything else, such as text with a space,
   * becomes redacted.
   */
  private fun code(value: String): String = when {
    Regex("[A-Za-z0-9._-]{1,64}").matches(value) -> value
    value.isEmpty() -> "absent"
    else -> "redacted"
  }

  private fun safeMessage(value: String): String {
    // Any hint of a signed or structured payload (keywords, URLs, braces) hides the whole message.
    // Otherwise whitespace runs collapse to one space, emails, runs of 7 or more digits and
    // token-like runs of 32 or more characters are masked, and the result is cut to 200
    // characters.
    if (Regex("(?i)sign|token|biz_content|order_string|sdk_params|cookie|https?://|[{}]").containsMatchIn(value))
      return "[redacted payload]"
    return value
      .replace(Regex("\\s+"), " ")
      .replace(Regex("[A-Za-z0-9._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,}"), "[email]")
      .replace(Regex("[0-9]{7,}"), "[number]")
      .replace(Regex("[A-Za-z0-9+/=_-]{32,}"), "[encoded]")
      .take(200)
  }

  private fun emit(event: String, trace: Map<String, String>, fields: Map<String, String?>) {
    runCatching {
      val value = JSONObject().put("event", event).put("method", "alipay_app")
      // In trace + fields an event field overrides a trace key of the same name.
      for ((key, field) in trace + fields) value.put(key, field)
      Log.i(TAG, value.toString())
    }
  }
}
