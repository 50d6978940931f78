/*
 * Runs the booted app as a scripted console instead of making assertions. After the harness boots,
 * run seeds three things: the earlier app's preferences, its encrypted session and a cached clip.
 * It then handles each line of standard input. A plain line is split at its first space into a
 * LanvarelNative function name and a JSON argument array. plain turns that array into Kotlin
 * lists, maps and nulls before call waits on the promise. Lines starting with @ go to phone and
 * settle no promise.
 */
package com.lanvarel.youyang

import android.app.Activity
import android.view.KeyEvent
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.robolectric.shadows.ShadowLog
import java.io.File

/**
 * The start: boots the app under Robolectric on a phone with WeChat, Alipay and Douyin, where the
 * earlier app left its data and the app's cache holds a recorded clip. It then reads JS calls from
 * standard input, one a line, such as `paymentAvailable ["alipay_app"]` ({cache} stands for the
 * app's cache folder), or the phone's part, `@key VOLUME_UP` or `@network internet` / `@network none`,
 * and prints each outcome, each event sent to the JS side, each activity
 * launched and the app's log lines.
 */
class Launcher : AppHarness() {
    @Test
    fun run() {
        app.getSharedPreferences("FlutterSharedPreferences", 0).edit()
            .putString("flutter.privacy_consent_version", "2").putString("flutter.theme", "dark").commit()
        writeEarlierAppSession("{\"access_token\":\"earlier-session\"}")
        // Byte i holds i.toByte(), so the pattern wraps every 256 bytes: index 200 holds -56.
        File(app.cacheDir, "clip.mp4").writeBytes(ByteArray(1024) { it.toByte() })
        // Replaces the harness's recording listener, so events are printed and the events list
        // stays empty for this run.
        host.appContext.eventListener = { module, event, body -> println("  event $module.$event $body") }
        val root = main.get().findViewById<android.view.ViewGroup>(android.R.id.content)!!.getChildAt(0)
        println("started ${main.get().javaClass.simpleName}, showing root \"${root.tag}\"")
        for (line in System.`in`.bufferedReader().lineSequence().map { it.trim().replace("{cache}", app.cacheDir.path) }) {
            if (line.isEmpty() || line.startsWith("#")) continue
            println("> $line")
            if (line.startsWith("@")) {
                phone(line.substringBefore(' '), line.substringAfter(' '))
                continue
            }
            ShadowLog.clear()
            // A line with no space, such as releaseAndroidPayment, gets the default "[]" and so no
            // arguments.
            val args = plain(JSONArray(line.substringAfter(' ', "[]"))) as List<*>
            val promise = call(line.substringBefore(' '), *args.toTypedArray())
            // ShadowLog was cleared just before the call, so only lines logged during it are
            // printed.
            ShadowLog.getLogs().filter { it.tag != "LifecycleMonitor" }.forEach { println("  log ${it.tag}: ${it.msg}") }
            println(
                when {
                    !promise.settled -> "  still pending"
                    promise.code != null -> "  rejected ${promise.code}: ${promise.message}"
                    else -> "  resolved ${promise.value}"
                },
            )
        }
    }

    private fun phone(what: String, value: String) {
        if (what == "@key") {
            main.get().dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.keyCodeFromString("KEYCODE_$value")))
            idle()
        } else {
            setInternet(value != "none")
        }
    }

    override fun launchStarted(): List<Activity> =
        super.launchStarted().onEach { println("  launched ${it.javaClass.name}") }

    private fun plain(value: Any?): Any? = when (value) {
        is JSONArray -> (0 until value.length()).map { plain(value.get(it)) }
        is JSONObject -> value.keys().asSequence().associateWith { plain(value.get(it)) }
        JSONObject.NULL -> null
        else -> value
    }
}
