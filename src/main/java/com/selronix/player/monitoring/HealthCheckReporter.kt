/*
 * Periodically posts device health to the server from a background coroutine. start launches one
 * loop on the IO dispatcher that waits the interval before each report, and stop cancels it. Other
 * code sets currentStatus and calls recordError/recordRecovery, and these values are read when
 * each report is built. A failed send is logged and the loop keeps running.
 */
package com.selronix.player.monitoring

import android.os.SystemClock
import android.util.Log
import app.device.AppPreferences
import com.selronix.player.sync.api.ApiClient
import com.selronix.player.sync.api.HealthCheckRequest
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Envoie des health checks au serveur toutes les 5 minutes.
 */
class HealthCheckReporter(private val prefs: AppPreferences) {

    companion object {
        private const val TAG = "HealthCheck"
        /**
         * 5 × 60 × 1000 = 300000 ms between reports.
         */
        private const val INTERVAL_MS = 5 * 60 * 1000L // 5 minutes
    }

    private var job: Job? = null
    /**
     * Captured at construction, so uptime counts from when this reporter was created, not from
     * process start.
     */
    private val appStartTime = SystemClock.elapsedRealtime()

    /**
     * Written by callers on other threads and read on the IO thread in sendReport.
     */
    @Volatile
    var currentStatus: String = "idle"

    val errorCount24h = AtomicInteger(0)
    val recoveryCount24h = AtomicInteger(0)

    fun start(scope: CoroutineScope) {
        // Prevents a second loop while one runs; after stop, a new loop can be launched.
        if (job?.isActive == true) return
        job = scope.launch(Dispatchers.IO) {
            while (isActive) {
                // The wait comes first, so the first report goes out five minutes after start.
                delay(INTERVAL_MS)
                sendReport()
            }
        }
        Log.i(TAG, "Health check reporting started (every 5min)")
    }

    fun stop() {
        job?.cancel()
        job = null
    }

    fun recordError() { errorCount24h.incrementAndGet() }
    fun recordRecovery() { recoveryCount24h.incrementAndGet() }

    private suspend fun sendReport() {
        try {
            // Without a stored token this round is skipped, but the loop continues.
            val token = prefs.getToken() ?: return
            val stationId = prefs.getStationId()
            val manifestVersion = prefs.getManifestVersion()
            val runtime = Runtime.getRuntime()
            val freeMemory = runtime.freeMemory()
            val totalMemory = runtime.totalMemory()
            // A fraction, not a percent: 64 MB free of 256 MB gives 0.25.
            val memoryFreePercent = if (totalMemory > 0) freeMemory.toFloat() / totalMemory else 0f
            // Integer division truncates, so 1.9 MB reports as 1.
            val freeMemoryMb = (freeMemory / (1024 * 1024))
            val uptimeMs = SystemClock.elapsedRealtime() - appStartTime

            val request = HealthCheckRequest(
                token = token,
                stationId = stationId,
                status = currentStatus,
                memoryFreePercent = memoryFreePercent,
                memoryFreeMb = freeMemoryMb,
                uptimeMs = uptimeMs,
                manifestVersion = manifestVersion,
                errors24h = errorCount24h.get(),
                recoveries24h = recoveryCount24h.get(),
                appVersion = "2.6.21"
            )

            val response = ApiClient.api.healthCheck(request)
            if (response.isSuccessful) {
                Log.d(TAG, "Health check sent: status=$currentStatus, mem=${freeMemoryMb}MB free, uptime=${uptimeMs/60000}min")
            } else {
                Log.w(TAG, "Health check failed: HTTP ${response.code()}")
            }
        } catch (e: Exception) {
            Log.w(TAG, "Health check error: ${e.message}")
        }
    }
}
