// Stand-in for Expo's React host factory. It reads the app's expo-module.config.json, creates the
// modules and packages it names, and stands for the JS side through the host's AppContext.
package expo.modules

import android.content.Context
import com.facebook.react.ReactHost
import com.facebook.react.ReactPackage
import expo.modules.core.interfaces.Package
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.modules.Module
import org.json.JSONObject

object ExpoReactHostFactory {
    /**
     * packageList is ignored and no JS runs here; Expo's factory builds a React host that loads
     * these packages.
     */
    fun getDefaultReactHost(context: Context, packageList: List<ReactPackage>): ReactHost = ExpoReactHost(context)
}

class ExpoReactHost internal constructor(context: Context) : ReactHost() {
    private val config = javaClass.classLoader!!.getResourceAsStream("expo-module.config.json")!!
        .use { JSONObject(it.reader().readText()).getJSONObject("android") }
    val packages: List<Package> = create("packages")
    val appContext = AppContext(context, this, create("modules"))

    private fun <T> create(key: String): List<T> = config.optJSONArray(key)?.let { names ->
        @Suppress("UNCHECKED_CAST")
        (0 until names.length()).map { Class.forName(names.getString(it)).getDeclaredConstructor().newInstance() as T }
    }.orEmpty()

    override fun destroy() = appContext.destroy()
}
