// Stand-in for Expo's Promise, and the JS side's end of it: the first resolve or reject settles it.
package expo.modules.kotlin

interface Promise {
    fun resolve(value: Any?)

    fun reject(code: String, message: String?, cause: Throwable?)
}

class PromiseImpl : Promise {
    @Volatile var settled = false
        private set
    var value: Any? = null
        private set
    var code: String? = null
        private set
    var message: String? = null
        private set

    @Synchronized override fun resolve(value: Any?) {
        if (settled) return
        this.value = value
        settled = true
    }

    @Synchronized override fun reject(code: String, message: String?, cause: Throwable?) {
        if (settled) return
        this.code = code
        this.message = message
        settled = true
    }
}
