package com.selronix.player.download

import android.content.Context
import android.util.Log
import app.device.AppPreferences
import app.layout.download.LayoutDownloader
import com.selronix.player.monitoring.RemoteLogger
import com.selronix.player.persistence.AppDao
import com.selronix.player.sync.DownloadStatusReporter
import com.selronix.player.sync.api.MediaItem
import java.io.File
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class DownloadManager(
    private val context: Context,
    private val api: DeviceApi,
    private val dao: AppDao,
    private val appPreferences: AppPreferences,
    private val layoutDownloader: LayoutDownloader // Injected dependency
) {
    companion object {
        private const val TAG = "DownloadManager"
        private const val MAX_CONCURRENT_DOWNLOADS = 4
    }

    private val MAX_RETRIES = 3

    /**
     * SupervisorJob keeps one failed download coroutine from cancelling the others started in this
     * scope.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    private val cacheDir = File(context.filesDir, "media_cache")

    /**
     * Makes sure media_cache exists before any download writes into it.
     */
    init {
        if (!cacheDir.exists()) {
            cacheDir.mkdirs()
        }
    }

    /**
     * Points at the same media_cache folder as cacheDir, so BundleInstaller works in the folder
     * created by init.
     */
    private val downloadsRoot = File(context.filesDir, "media_cache")
    private val installer = BundleInstaller(context, downloadsRoot)

    private var externalProgressCallback: ((Int) -> Unit)? = null

    // Reporter de status de download
    private val reporter = DownloadStatusReporter()

    fun setOnMediaInstalledCallback(callback: (mediaId: String, folderPath: String) -> Unit) {
        reporter.setOnMediaInstalledCallback(callback)
    }

    fun setProgressCallback(callback: (Int) -> Unit) {
        this.externalProgressCallback = callback
        // The callback is kept here and also handed to the reporter, so both share the same
        // listener until it is removed.
        reporter.setProgressCallback(callback)
    }

    fun removeProgressCallback() {
        this.externalProgressCallback = null
        reporter.removeProgressCallback()
    }

    // Callback para quando todos os downloads de uma rodada terminam (limpeza incremental)
    private var onCycleCompleteCallback: (suspend (currentIds: Set<String>) -> Unit)? = null
    private var cycleInProgress = false
    private var cycleTotal = 0
    private var cycleTerminated = 0
    private var cycleRestartScheduled = false
    /**
     * Starts true and, per its note, gates the cleanup at the end of a round on every download of
     * that round having succeeded.
     */
    private var allSucceededThisRound = true // Só limpa se TODOS os downloads da rodada foram ok

    fun setOnCycleCompleteCallback(callback: suspend (currentIds: Set<String>) -> Unit) {
        onCycleCompleteCallback = callback
    }

    fun getReporter(): DownloadStatusReporter = reporter

    // Mutex for thread-safe access to shared mutable state (priorityIds)
    private val pendingMutex = Mutex()

    // Priority downloads (from prioritizeDownloads API)
    private var priorityIds: List<String>? = null

    // Network state received from NetworkMonitor via onNetworkStateChanged()
    private val externalNetworkState = AtomicBoolean(true)
    private val consecutiveNetworkFailures = AtomicInteger(0)

    /**
     * Checks if media needs download/update
     */
    suspend fun needsUpdate(item: MediaItem): Boolean {
        val cached = dao.getMedia(item.id)
        if (cached == null) {
            Log.d(TAG, "📋 Needs download: ${item.id} (not in cache)")
            return true
        }

        // Don't skip permanently failed items if URL has changed
        if (cached.status == "failed_permanent") {
            // A permanent failure is retried only when the server now sends a different, non-empty
            // URL; the retry count restarts at 0 for the new URL.
            if (item.url?.isNotEmpty() == true && cached.serverUrl != item.url) {
                Log.d(TAG, "📋 Retrying failed: ${item.id} (URL changed)")
                dao.saveMedia(cached.copy(status = "pending_retry", retryCount = 0))
                return true // Allow retry with new URL
            }
            Log.w(TAG, "⛔ Skipping permanent failure: ${item.id}")
            return false
        }

        // Reset retry count when max retries reached but file missing/empty
        if (cached.retryCount >= MAX_RETRIES) {
            val file = if (cached.filePath.isNotEmpty()) File(cached.filePath) else null

            if (file == null || !file.exists() || file.length() == 0L) {
                Log.w(TAG, "🔄 Max retries porém arquivo AUSENTE: ${item.id} — resetando para nova rodada")
                dao.saveMedia(cached.copy(status = "pending_retry", retryCount = 0))
                return true
            }
            Log.w(TAG, "⛔ Skipping max retries: ${item.id}")
            return false
        }

        if (cached.status == "completed") {
            val file = File(cached.filePath)
            if (!file.exists()) {
                Log.d(TAG, "📋 Needs download: ${item.id} (file missing)")
                return true
            }
            if (file.length() == 0L) {
                Log.d(TAG, "📋 Needs download: ${item.id} (file empty)")
                return true
            }

            // Check if URL changed
            if (item.url?.isNotEmpty() == true && cached.serverUrl != item.url) {
                Log.d(TAG, "📋 Needs update: ${item.id} (URL changed)")
                return true
            }

            val isDynamic = item.isDynamicContent == true

            // Dynamic items are compared by contentUpdatedAt, not updatedAt, so an updatedAt
            // change alone never triggers a re-download for them.
            if (!isDynamic && item.updatedAt != null &&
                cached.serverUpdatedAt != item.updatedAt) {
                // Checksum igual: só atualiza o carimbo, sem baixar os mesmos bytes de novo
                val newSum = item.checksum?.let { extractChecksumValue(it) }
                val oldSum = extractChecksumValue(cached.checksum ?: "")
                // Both checksums must be non-empty and equal to skip the download; if either is
                // missing, an updatedAt change always means a re-download.
                if (!newSum.isNullOrEmpty() && oldSum.isNotEmpty() && oldSum == newSum) {
                    Log.i(TAG, "🩹 ${item.id}: updatedAt mudou mas o checksum é o mesmo — só atualizando o carimbo, sem re-baixar")
                    RemoteLogger.log(
                        "info", "download",
                        "Midia ${item.id}: updated_at mudou sem o arquivo mudar (checksum igual) - re-download evitado"
                    )
                    // Storing the new updatedAt keeps the next pass from running this checksum
                    // comparison again for the same server value.
                    dao.saveMedia(cached.copy(serverUpdatedAt = item.updatedAt))
                    return false
                }
                Log.d(TAG, "📋 Needs update: ${item.id} (updatedAt changed)")
                return true
            }

            // Se versão de layout mudou, atualiza
            if (item.moduleId == 101 && item.layoutVersion != null &&
                cached.layoutVersion != item.layoutVersion) {
                Log.d(TAG, "📋 Needs update: ${item.id} (layout version changed)")
                return true
            }

            if (isDynamic && item.contentUpdatedAt != null &&
                cached.contentUpdatedAt != item.contentUpdatedAt) {
                Log.d(TAG, "📋 Needs update: ${item.id} (dynamic content changed)")
                return true
            }

            // Checksum do item difere do cache → o arquivo é diferente
            if (!item.checksum.isNullOrEmpty()) {
                val cachedSum = extractChecksumValue(cached.checksum ?: "")
                val itemSum = extractChecksumValue(item.checksum)
                if (cachedSum != itemSum) {
                    Log.d(TAG, "📋 Needs update: ${item.id} (checksum changed)")
                    return true
                }
            }

            // Legacy layout comparison via LayoutDownloader
            if (item.moduleId == 101 && item.layoutVersion == null && item.updatedAt != null) {
                if (layoutDownloader.hasLayoutChanged(item.id, item.updatedAt)) {
                    Log.d(TAG, "📋 Needs update: ${item.id} (legacy layout check)")
                    return true
                }
            }

            // A completed item with an intact file and no URL, timestamp, layout or checksum
            // change needs no download.
            return false
        }

        // Self-heal: arquivo já íntegro no disco e nada mudou no servidor → marca completed
        val diskFile = if (cached.filePath.isNotEmpty()) File(cached.filePath) else null
        val fileIntact = diskFile != null && diskFile.exists() && diskFile.length() > 0L
        // An empty item URL counts as unchanged, so an item without a URL can still be self-healed
        // from its file on disk.
        val sameUrl = item.url.isEmpty() || cached.serverUrl == item.url
        val dynamic = item.isDynamicContent == true
        // The same change rules as the completed branch: updatedAt for static items,
        // contentUpdatedAt for dynamic ones, layoutVersion for module 101.
        val serverChanged =
            (!dynamic && item.updatedAt != null && cached.serverUpdatedAt != item.updatedAt) ||
                (dynamic && item.contentUpdatedAt != null && cached.contentUpdatedAt != item.contentUpdatedAt) ||
                (item.moduleId == 101 && item.layoutVersion != null && cached.layoutVersion != item.layoutVersion)

        // Module 101 items are never self-healed here; they always go back to download.
        if (fileIntact && sameUrl && !serverChanged && item.moduleId != 101) {
            Log.i(TAG, "🩹 Self-heal: ${item.id} já está no disco e íntegro (status era ${cached.status}). Marcando completed, sem re-baixar.")
            RemoteLogger.log(
                "info", "download",
                "Self-heal: midia ${item.id} ja no disco e integra (status era ${cached.status}); evitado re-download"
            )
            // nextRetryAt is cleared along with retryCount so no pending back-off is left on a
            // record that is now completed.
            dao.saveMedia(cached.copy(status = "completed", retryCount = 0, nextRetryAt = 0L))
            return false
        }

        Log.d(TAG, "📋 Needs retry: ${item.id} (status=${cached.status})")
        return true
    }

    /**
     * Updates the external network state; on connect, resets the network failure count.
     */
    fun onNetworkStateChanged(isConnected: Boolean) {
        externalNetworkState.set(isConnected)
        if (isConnected) {
            // Only a reported reconnect clears the consecutive network failure count; a disconnect
            // leaves it as it is.
            consecutiveNetworkFailures.set(0)
            Log.d(TAG, "🌐 Network state updated: CONNECTED (from NetworkMonitor)")
        } else {
            Log.d(TAG, "🌐 Network state updated: DISCONNECTED (from NetworkMonitor)")
        }
    }

    /**
     * Set priority download order for specific media IDs.
     * Items in this list should be downloaded first.
     */
    fun prioritizeDownloads(mediaIds: List<String>) {
        // The write is launched and not awaited, so priorityIds changes only once the mutex is
        // acquired, after this call returns.
        scope.launch {
            pendingMutex.withLock {
                priorityIds = mediaIds
                Log.d(TAG, "Priorities updated: ${mediaIds.size} items")
            }
        }
    }

    /**
     * Verifica se há rede disponível via ConnectivityManager
     */
    private fun isNetworkAvailable(): Boolean {
        return try {
            val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as android.net.ConnectivityManager
            val network = connectivityManager.activeNetwork
            val capabilities = connectivityManager.getNetworkCapabilities(network)
            // Only Wi-Fi, Ethernet or cellular transports count as usable; a null network or
            // missing capabilities also means unavailable.
            val hasCapabilities = network != null && capabilities != null &&
                    (capabilities.hasTransport(android.net.NetworkCapabilities.TRANSPORT_WIFI) ||
                     capabilities.hasTransport(android.net.NetworkCapabilities.TRANSPORT_ETHERNET) ||
                     capabilities.hasTransport(android.net.NetworkCapabilities.TRANSPORT_CELLULAR))
            
            if (!hasCapabilities) {
                return false
            } else {
                Log.d(TAG, "🌐 [DEBUG] Network available: WiFi=${capabilities.hasTransport(android.net.NetworkCapabilities.TRANSPORT_WIFI)}, Ethernet=${capabilities.hasTransport(android.net.NetworkCapabilities.TRANSPORT_ETHERNET)}, Cellular=${capabilities.hasTransport(android.net.NetworkCapabilities.TRANSPORT_CELLULAR)}")
                return true
            }
        } catch (e: Exception) {
            Log.e(TAG, "❌ [NETWORK CHECK] Error checking network: ${e.message}", e)
            false
        }
    }

    /**
     * Processa o manifest e enfileira os downloads.
     */
    fun processManifest(medias: List<MediaItem>, isCompleteManifest: Boolean = true) {
        // Marco inicial da rodada
        val legacyCleanupBarrier = System.currentTimeMillis()

        Log.d(TAG, "📥 Processing manifest with ${medias.size} items")

        // Verificar conectividade de rede antes de processar
        if (!isNetworkAvailable()) {
            Log.w(TAG, "⚠️ Network unavailable. Downloads will be queued but may fail.")
        }

        // Informa o grid completo ao reporter
        if (isCompleteManifest) {
            reporter.notifyGridChanged(medias.map { it.id })
        }

        // Returns at once; the manifest is processed on the IO scope.
        scope.launch {
            processManifestCoroutine(medias, legacyCleanupBarrier)
        }
    }

    /**
     * Reporta o grid completo
     *
     * @param mediaIds Lista completa de IDs de mídia do grid atual
     */
    fun reportFullGrid(mediaIds: List<String>) {
        reporter.notifyGridChanged(mediaIds)
    }

}
