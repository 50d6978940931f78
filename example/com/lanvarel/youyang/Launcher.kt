package com.lanvarel.youyang

import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.robolectric.shadows.ShadowLog

/**
 * The start: boots the app under Robolectric on a phone with WeChat, Alipay and Douyin, then reads
 * JS calls from standard input, one a line, such as `paymentAvailable ["alipay_app"]`, and prints
 * each outcome, each event sent to the JS side and the app's log lines.
 */
class Launcher : AppHarness() {
    @Test
    fun run() {
        ShadowLog.stream = System.out
        host.appContext.eventListener = { module, event, body -> println("event $module.$event $body") }
        val root = main.get().findViewById<android.view.ViewGroup>(android.R.id.content)!!.getChildAt(0)
        println("started ${main.get().javaClass.simpleName}, showing root \"${root.tag}\"")
        for (line in System.`in`.bufferedReader().lineSequence().map { it.trim() }) {
            if (line.isEmpty() || line.startsWith("#")) continue
            val name = line.substringBefore(' ')
            val args = plain(JSONArray(line.substringAfter(' ', "[]"))) as List<*>
            println("> $line")
            val promise = call(name, *args.toTypedArray())
            println(
                when {
                    !promise.settled -> "  still pending"
                    promise.code != null -> "  rejected ${promise.code}: ${promise.message}"
                    else -> "  resolved ${promise.value}"
                },
            )
        }
    }

    private fun plain(value: Any?): Any? = when (value) {
        is JSONArray -> (0 until value.length()).map { plain(value.get(it)) }
        is JSONObject -> value.keys().asSequence().associateWith { plain(value.get(it)) }
        JSONObject.NULL -> null
        else -> value
    }
}
