package com.selronix.player.download

import android.content.Context
import android.util.Log
import com.selronix.player.persistence.AppDao
import com.selronix.player.sync.api.MediaItem
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Suppress("DEPRECATION")
class DownloadManager(
    private val context: Context,
    private val apiClient: ApiClient,
    private val dao: AppDao
) {
    companion object {
        private const val TAG = "DownloadManager"

        private const val FAILED_PERMANENT_STATUS = "failed_permanent"  // Permanent failure status
    }

    // Thread pool sizes for different scenarios
    private val MAX_CONCURRENT_DOWNLOADS = 8      // Background downloads (full speed)
    private val PLAYBACK_MODE_CONCURRENT_DOWNLOADS = 3  // Reduced during playback
    private val MAX_RETRIES = 3                   // Max retries before permanent failure
    private val MAX_NETWORK_RETRIES = 10          // Extra retries allowed for network failures

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    // State Flows for reactive updates
    private val _activeDownloads = MutableStateFlow(0)

    /**
     * All fields start at zero until progress is first published.
     */
    private val _downloadProgress = MutableStateFlow(DownloadProgress(0, 0, 0, 0f))

    /**
     * Resets failed downloads (status "error" or "failed_permanent") that have not used up
     * MAX_RETRIES + MAX_NETWORK_RETRIES to "pending_retry", so the workers pick them up again.
     */
    fun retryNetworkFailedDownloads() {
        // Runs on the IO scope and returns at once; under the SupervisorJob a failure here does
        // not cancel other work in the scope.
        scope.launch {
            try {
                // Collect all failed files that still have retries left
                val allMedia = dao.getAllMedia()
                // Items at or past MAX_RETRIES + MAX_NETWORK_RETRIES (13) are left alone, so
                // anything already retried that often stays failed.
                val failedFiles = allMedia.filter { media ->
                    (media.status == "error" || media.status == FAILED_PERMANENT_STATUS) &&
                    media.retryCount < (MAX_RETRIES + MAX_NETWORK_RETRIES)
                }

                var resetCount = 0
                failedFiles.forEach { media ->
                    // Reset to pending_retry status with a fresh retry count
                    dao.saveMedia(media.copy(status = "pending_retry", retryCount = 0))
                    resetCount++
                }

                // ensureWorkersRunning is only called when something was actually reset; with no
                // failed items this does nothing.
                if (resetCount > 0) {
                    Log.i(TAG, "🔄 Network restored: reset $resetCount failed downloads for retry")
                    // Ensure workers are running to process the reset items
                    ensureWorkersRunning()
                }
            } catch (e: Exception) {
                Log.e(TAG, "Error retrying network-failed downloads", e)
            }
        }
    }

    // Progress of a single file download, keyed by media id in activeFileProgress
    data class FileDownloadProgress(
        val mediaId: String,
        val fileName: String,
        val progress: Float,
        val bytesDownloaded: Long,
        val totalBytes: Long
    )

    private val _activeFileProgress = MutableStateFlow<Map<String, FileDownloadProgress>>(emptyMap())

    val activeFileProgress: StateFlow<Map<String, FileDownloadProgress>> = _activeFileProgress

    val activeDownloads: StateFlow<Int> = _activeDownloads
    val downloadProgress: StateFlow<DownloadProgress> = _downloadProgress

    /**
     * Overall download state: running downloads, queue and completion counts, and mean progress.
     */
    data class DownloadProgress(
        val activeDownloads: Int,
        val totalPending: Int,
        val totalCompleted: Int,
        val averageProgress: Float
    )

    // Playback mode throttles the number of concurrent downloads
    @Volatile
    private var isPlaybackMode = false

    fun setPlaybackMode(isPlaybackMode: Boolean) {
        // Only a real change is logged and acted on, so repeated calls with the same value are
        // no-ops.
        val wasPlaybackMode = this.isPlaybackMode
        this.isPlaybackMode = isPlaybackMode
        if (wasPlaybackMode != isPlaybackMode) {
            Log.d(TAG, "📺 Mode changed to: ${if (isPlaybackMode) "PLAYBACK (throttled)" else "DOWNLOAD (full speed)"}")

            // When exiting playback mode, ensure workers are running
            if (!isPlaybackMode) {
                ensureWorkersRunning()
            }
        }
    }

    /**
     * Read on each call, so a mode change takes effect the next time a worker checks the limit.
     */
    private fun getCurrentConcurrentLimit(): Int {
        return if (isPlaybackMode) PLAYBACK_MODE_CONCURRENT_DOWNLOADS else MAX_CONCURRENT_DOWNLOADS
    }

    /**
     * Waits until at least [minCount] of the given items are downloaded.
     *
     * @param items The media items to check
     * @param minCount Number of downloaded files required before returning true
     * @param timeoutMs Maximum time to wait
     * @return true if minimum downloaded files reached, false if timeout
     */
    suspend fun waitForMinimumDownloads(
        items: List<MediaItem>,
        minCount: Int,
        timeoutMs: Long
    ): Boolean = withContext(Dispatchers.IO) {
        val startTime = System.currentTimeMillis()
        val pollingInterval = 100L // Poll every 100ms
        val itemIds = items.map { it.id }.toSet()

        Log.i(TAG, "⏳ Waiting for $minCount DOWNLOADED files (timeout: ${timeoutMs}ms)")

        // Polls every 100 ms, so a 5000 ms timeout gives about 50 checks and the result can arrive
        // up to one interval late.
        while ((System.currentTimeMillis() - startTime) < timeoutMs) {
            // Count files of the given items that are actually downloaded
            val completedCount = dao.getAllMedia().count { it.id in itemIds && it.status == "completed" }

            // With minCount of 0 or less this returns true on the first check.
            if (completedCount >= minCount) {
                val elapsed = System.currentTimeMillis() - startTime
                Log.i(TAG, "Minimum downloads reached: $completedCount >= $minCount in ${elapsed}ms")
                return@withContext true
            }

            delay(pollingInterval)
        }

        // Timeout - log warning with actual downloaded count
        val completedCount = dao.getAllMedia().count { it.id in itemIds && it.status == "completed" }
        Log.w(TAG, "Timeout waiting for downloads: $completedCount/$minCount")
        return@withContext false
    }
}
