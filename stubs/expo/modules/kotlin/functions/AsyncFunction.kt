// Stand-in for Expo's AsyncFunction: a function's body, its parameter types and its queue. A last
// parameter of type Promise gets the call's promise; otherwise the return value resolves it.
package expo.modules.kotlin.functions

import expo.modules.kotlin.Promise

/**
 * Arguments are only cast, not converted from JS values by these types as in Expo.
 */
class AsyncFunction(private val types: List<Class<*>>, private val body: (List<Any?>) -> Any?) {
    var queue = Queues.DEFAULT
        private set

    fun runOnQueue(queue: Queues) = apply { this.queue = queue }

    internal fun call(args: List<Any?>, promise: Promise) {
        if (types.lastOrNull() == Promise::class.java) body(args + promise)
        else promise.resolve(body(args).takeUnless { it == Unit })
    }
}
