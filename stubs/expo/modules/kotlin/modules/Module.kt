// Stand-in for Expo's Module.
package expo.modules.kotlin.modules

import expo.modules.kotlin.AppContext

abstract class Module {
    lateinit var appContext: AppContext
        internal set

    abstract fun definition(): ModuleDefinitionData

    fun sendEvent(name: String, body: Any? = null) = appContext.sendEvent(this, name, body)
}
