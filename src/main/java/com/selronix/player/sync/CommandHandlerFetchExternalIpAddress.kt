/*
 * Tries each IP lookup service in order and returns the first IPv4 address one answers with, or
 * null once every service has failed or given no address.
 */
package com.selronix.player.sync

import android.util.Log
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.withTimeoutOrNull

internal suspend fun fetchExternalIpAddress(): String? {
    // The system property playtv.ip.services (comma-separated) replaces the public services.
    val services = System.getProperty("playtv.ip.services")?.split(",") ?: listOf(
        "https://api.ipify.org",
        "https://icanhazip.com",
        "https://ifconfig.me/ip"
    )

    for (service in services) {
        try {
            val result = withTimeoutOrNull(5000) {
                fetchExternalIp(service)
            }
            // A null means the timeout fired or the reply was not a dotted IPv4 string, so the
            // loop moves on to the next service.
            if (result != null) {
                Log.d("CommandHandler", "External IP obtained from $service: $result")
                return result
            }
        } catch (e: CancellationException) {
            // The caller's cancellation ends the lookups; it is no failed service.
            throw e
        } catch (e: Exception) {
            Log.w("CommandHandler", "Failed to get external IP from $service: ${e.message}")
        }
    }
    return null
}
