// Stand-in for Expo's AppContext: the modules' view of the app, and the JS side's way in. The JS
// side calls a module's AsyncFunction by name and listens to the events that modules send.
package expo.modules.kotlin

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import com.facebook.react.ReactHost
import expo.modules.kotlin.functions.Queues
import expo.modules.kotlin.modules.Module
import java.util.concurrent.Executors

class AppContext internal constructor(context: Context, private val host: ReactHost, modules: List<Module>) {
    val reactContext: Context? = context
    val currentActivity: Activity? get() = host.currentActivity
    var eventListener: ((module: String, event: String, body: Any?) -> Unit)? = null

    private val main = Handler(Looper.getMainLooper())
    private val background = Executors.newSingleThreadExecutor { Thread(it, "expo.modules.AsyncFunctionQueue").apply { isDaemon = true } }
    private val definitions = modules.associate { module ->
        module.appContext = this
        module to module.definition()
    }

    fun callFunction(module: String, function: String, args: List<Any?>): PromiseImpl {
        val promise = PromiseImpl()
        val definition = definitions.values.firstOrNull { it.name == module }?.functions?.get(function)
        if (definition == null) {
            promise.reject("ERR_FUNCTION_NOT_FOUND", "$module.$function is not a function", null)
            return promise
        }
        val call = Runnable {
            try {
                definition.call(args, promise)
            } catch (error: Exception) {
                promise.reject("ERR_UNEXPECTED", error.message ?: error.javaClass.name, error)
            }
        }
        if (definition.queue == Queues.MAIN) main.post(call) else background.execute(call)
        return promise
    }

    internal fun sendEvent(module: Module, event: String, body: Any?) {
        val definition = definitions[module] ?: return
        if (event in definition.events) eventListener?.invoke(definition.name, event, body)
    }

    internal fun destroy() = definitions.values.forEach { definition -> definition.onDestroy.forEach { it() } }
}
