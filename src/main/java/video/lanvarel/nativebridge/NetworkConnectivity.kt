/*
 * Tracks whether the system default network offers internet access and reports changes to a
 * callback on the main thread. start registers a single default-network callback and returns the
 * current state, and stop unregisters it. Events are posted to the main looper and ignored once
 * their callback object is no longer the registered one, so late events after stop or a restart
 * are dropped.
 */
package video.lanvarel.nativebridge

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.os.Handler
import android.os.Looper

class NetworkConnectivity(context: Context, private val changed: (Boolean) -> Unit) {
    private val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Non-null while a registration is active, and compared with the callback object to tell
     * current events from stale ones.
     */
    private var callback: ConnectivityManager.NetworkCallback? = null

    private fun connected(): Boolean {
        val capabilities = manager.getNetworkCapabilities(manager.activeNetwork)
        return capabilities?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) == true
    }

    fun start(): Boolean {
        if (callback == null) {
            val next = object : ConnectivityManager.NetworkCallback() {
                // Read and written only inside posted blocks, so it is touched only on the main
                // thread.
                private var defaultNetwork: Network? = null
                override fun onAvailable(network: Network) {
                    handler.post { if (callback === this) defaultNetwork = network }
                }
                override fun onLost(network: Network) {
                    handler.post {
                        // Only losing the network last reported as available counts as a
                        // disconnect.
                        if (callback === this && defaultNetwork == network) {
                            defaultNetwork = null
                            changed(false)
                        }
                    }
                }
                override fun onCapabilitiesChanged(network: Network, capabilities: NetworkCapabilities) {
                    val connected = capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                    // Posts run in order, so the defaultNetwork set by onAvailable is already in
                    // place when this check runs.
                    handler.post { if (callback === this && defaultNetwork == network) changed(connected) }
                }
            }
            callback = next
            try {
                manager.registerDefaultNetworkCallback(next)
            } catch (error: RuntimeException) {
                // Clearing the field lets a later start try the registration again.
                callback = null
                throw error
            }
        }
        // Calling start while already registered only re-reads the current state.
        return connected()
    }

    fun stop() {
        callback?.let { manager.unregisterNetworkCallback(it) }
        callback = null
    }
}
