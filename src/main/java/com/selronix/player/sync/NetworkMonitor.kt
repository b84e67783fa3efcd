/*
 * Turns Android connectivity callbacks into a connected state flow plus edge-triggered lost and
 * restored hooks. startMonitoring registers one callback built by createNetworkCallback, and every
 * event it receives goes through handleConnectivityChange. That method compares the event with the
 * last reported state, publishes the new value and launches the matching hook on the scope given
 * at registration. A restore that comes within five seconds of the previous one is deferred and
 * checked again rather than fired. stopMonitoring unregisters the callback so that a later start
 * can register a fresh one.
 */
package com.selronix.player.sync

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.os.Build
import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class NetworkMonitor(private val context: Context) {
    private val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    
    /**
     * The initial value is read from the system at construction, so collectors see a real state
     * before any callback arrives.
     */
    private val _isConnected = MutableStateFlow(checkCurrentConnectivity())
    val isConnected: StateFlow<Boolean> = _isConnected.asStateFlow()
    
    /**
     * This is a separate edge-tracking copy: it starts equal to the flow value, but a deferred
     * restore forces it to false while the flow already reads true.
     */
    private var wasConnected = checkCurrentConnectivity()
    private var networkCallback: ConnectivityManager.NetworkCallback? = null
    
    var onNetworkLost: (() -> Unit)? = null
    var onNetworkRestored: (() -> Unit)? = null
    
    private var isMonitoring = false
    private var lastRestoredTime: Long = 0
    /**
     * For example, with the last restore at t=7000 and a new one at t=10000, the gap of 3000 is
     * not greater than 5000, so that restore is deferred.
     */
    private val RESTORE_DEBOUNCE_MS = 5000L
    
    private fun createNetworkCallback(scope: CoroutineScope): ConnectivityManager.NetworkCallback {
        return object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                Log.d(TAG, "🟢 Network available")
                handleConnectivityChange(true, scope)
            }

            override fun onLost(network: Network) {
                Log.d(TAG, "🔴 Network lost")
                // The event reports whatever the active network now offers, so losing one network
                // while the active one still has internet produces no loss edge.
                val currentConnectivity = checkCurrentConnectivity()
                handleConnectivityChange(currentConnectivity, scope)
            }

            override fun onCapabilitiesChanged(network: Network, networkCapabilities: NetworkCapabilities) {
                // Only the INTERNET capability decides the state; the VALIDATED flag is logged but
                // not used.
                val hasInternet = networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                Log.d(TAG, "📶 Network capabilities changed: internet=$hasInternet, validated=${networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)}")
                handleConnectivityChange(hasInternet, scope)
            }

            override fun onUnavailable() {
                Log.d(TAG, "🔴 Network unavailable")
                handleConnectivityChange(false, scope)
            }
        }
    }
    
    private fun handleConnectivityChange(isNowConnected: Boolean, scope: CoroutineScope) {
        val previouslyConnected = wasConnected
        // wasConnected is updated before the edge checks, so only the first callback reporting a
        // new state fires a restore or loss; repeated reports of the same state do nothing. A
        // debounced restore sets it back to false, so that the restore fires later.
        wasConnected = isNowConnected
        _isConnected.value = isNowConnected
        
        if (isNowConnected && !previouslyConnected) {
            val currentTime = System.currentTimeMillis()
            // Debounce: only trigger if enough time has passed since last restore
            if (currentTime - lastRestoredTime > RESTORE_DEBOUNCE_MS) {
                lastRestoredTime = currentTime
                Log.i(TAG, "✅ Internet restored! Triggering sync...")
                // Hooks run in coroutines on the registration scope, so a slow hook does not hold
                // up the callback, and they use that scope's dispatcher.
                scope.launch {
                    onNetworkRestored?.invoke()
                }
            } else {
                Log.d(TAG, "Network restored debounced (too fast)")
                // The restore is not lost: the state is read again once the window has passed.
                wasConnected = false
                // Because wasConnected is now false, a connected result after the delay counts as
                // a new restore edge. lastRestoredTime was not moved, so the elapsed time then
                // normally exceeds the window.
                scope.launch {
                    delay(RESTORE_DEBOUNCE_MS)
                    handleConnectivityChange(checkCurrentConnectivity(), scope)
                }
            }
        }
        
        // Loss edges are not debounced and fire on the first report of the change.
        if (!isNowConnected && previouslyConnected) {
            Log.w(TAG, "⚠️ Internet connection lost")
            scope.launch {
                onNetworkLost?.invoke()
            }
        }
    }
    
    /**
     * Check current connectivity status
     */
    fun checkCurrentConnectivity(): Boolean {
        // Any exception from the system service is treated as disconnected.
        return try {
            val network = connectivityManager.activeNetwork ?: return false
            val capabilities = connectivityManager.getNetworkCapabilities(network)
            
            // Missing capabilities, for example on a network that has just gone away, also count
            // as disconnected.
            capabilities?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) == true
        } catch (e: Exception) {
            Log.e(TAG, "Error checking connectivity: ${e.message}")
            false
        }
    }
    
    fun startMonitoring(scope: CoroutineScope) {
        // A second call is ignored even when it passes another scope, so hooks keep launching on
        // the first scope.
        if (isMonitoring) {
            Log.d(TAG, "Already monitoring")
            return
        }
        
        Log.i(TAG, "🌐 Starting network monitoring")
        isMonitoring = true
        
        // Use registerDefaultNetworkCallback on API 24+,
        // otherwise fall back to registerNetworkCallback
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // The callback captures the scope, which ties every later hook launch to this call's
            // scope.
            networkCallback = createNetworkCallback(scope)
            try {
                connectivityManager.registerDefaultNetworkCallback(networkCallback!!)
                Log.d(TAG, "Registered default network callback (API 24+)")
            } catch (e: Exception) {
                Log.e(TAG, "Error registering default callback: ${e.message}")
                // If default registration throws, the request-based path is tried with the same
                // scope.
                registerWithNetworkRequest(scope)
            }
        } else {
            registerWithNetworkRequest(scope)
        }
    }
    
    private fun registerWithNetworkRequest(scope: CoroutineScope) {
        // The request only matches networks that advertise INTERNET, so networks without it
        // produce no events.
        val request = NetworkRequest.Builder()
            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .build()
        
        networkCallback = createNetworkCallback(scope)
        
        try {
            connectivityManager.registerNetworkCallback(request, networkCallback!!)
            Log.d(TAG, "Registered network callback with request")
        } catch (e: Exception) {
            // A failure here is only logged; no exception reaches the caller.
            Log.e(TAG, "Error registering network callback: ${e.message}")
        }
    }
    
    fun stopMonitoring() {
        if (!isMonitoring) return
        
        Log.i(TAG, "🛑 Stopping network monitoring")
        isMonitoring = false
        
        networkCallback?.let {
            try {
                connectivityManager.unregisterNetworkCallback(it)
            } catch (e: Exception) {
                Log.e(TAG, "Error unregistering callback: ${e.message}")
            }
        }
        // The field is cleared even if unregistering threw, so the next start builds and registers
        // a new callback.
        networkCallback = null
    }
    
    companion object {
        private const val TAG = "NetworkMonitor"
    }
}
