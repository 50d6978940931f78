// Stand-in for Expo's module definition DSL, with the components that this app uses.
package expo.modules.kotlin.modules

import expo.modules.kotlin.functions.AsyncFunction as Function

class ModuleDefinitionData(
    val name: String,
    val events: Set<String>,
    val functions: Map<String, Function>,
    val onDestroy: List<() -> Unit>,
)

@Suppress("FunctionName")
class ModuleDefinitionBuilder {
    private var name = ""
    private val events = mutableSetOf<String>()
    private val functions = linkedMapOf<String, Function>()
    private val onDestroy = mutableListOf<() -> Unit>()

    fun Name(name: String) { this.name = name }

    fun Events(vararg names: String) { events += names }

    fun OnDestroy(body: () -> Unit) { onDestroy += body }

    fun AsyncFunction(name: String, body: () -> Any?) = register(name, emptyList()) { body() }

    /**
     * No count or type check runs before the call, as in Expo; a missing or mistyped argument
     * throws inside the call, and callFunction rejects it with ERR_UNEXPECTED.
     */
    inline fun <R, reified P0> AsyncFunction(name: String, noinline body: (P0) -> R) =
        register(name, listOf(P0::class.java)) { body(it[0] as P0) }

    inline fun <R, reified P0, reified P1> AsyncFunction(name: String, noinline body: (P0, P1) -> R) =
        register(name, listOf(P0::class.java, P1::class.java)) { body(it[0] as P0, it[1] as P1) }

    inline fun <R, reified P0, reified P1, reified P2> AsyncFunction(name: String, noinline body: (P0, P1, P2) -> R) =
        register(name, listOf(P0::class.java, P1::class.java, P2::class.java)) { body(it[0] as P0, it[1] as P1, it[2] as P2) }

    @PublishedApi internal fun register(name: String, types: List<Class<*>>, body: (List<Any?>) -> Any?) =
        Function(types, body).also { functions[name] = it }

    internal fun build() = ModuleDefinitionData(name, events, functions, onDestroy)
}

@Suppress("FunctionName")
fun ModuleDefinition(block: ModuleDefinitionBuilder.() -> Unit) = ModuleDefinitionBuilder().apply(block).build()
