package com.selronix.player.download

import android.content.Context
import android.util.Log
import com.selronix.player.monitoring.RemoteLogger
import com.selronix.player.persistence.AppDao
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.File
import java.io.FileInputStream
import java.net.InetSocketAddress
import java.net.Socket
import java.util.concurrent.atomic.AtomicInteger
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

@Singleton
class DownloadManager @Inject constructor(
    @ApplicationContext private val context: Context,
    private val api: CineTvApi,
    private val files: LocalFileManager,
    private val dao: AppDao,
    private val syncManager: SyncManager
) {
    internal val activeDownloadCount = AtomicInteger(0)

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val _activeDownloads = MutableStateFlow(0)
    private val _downloadProgress = MutableStateFlow(DownloadProgress(0, 0, 0, 0f))
    // Per-file download progress keyed by mediaId
    private val _activeFileProgress = MutableStateFlow<Map<String, FileDownloadProgress>>(emptyMap())

    /**
     * Statuses are matched as exact lowercase strings. Any other status is left untouched. A DAO
     * failure aborts the whole pass and is only logged, so some items may already be reset.
     */
    private suspend fun resetStuckDownloads() {
        try {
            val all = dao.getAllMedia()
            val stuckDownloading = all.filter { it.status == "downloading" }
            val pendingRetry = all.filter { it.status == "pending_retry" }
            val errorStatus = all.filter { it.status == "error" }
            val failedPermanent = all.filter { it.status == "failed_permanent" }
            val totalStuck = stuckDownloading.size + pendingRetry.size + errorStatus.size + failedPermanent.size

            if (totalStuck > 0) {
                Log.w(TAG, "🔄 Found $totalStuck stuck/failed downloads. Resetting...")

                // downloading → pending_retry
                stuckDownloading.forEach { media ->
                    dao.saveMedia(media.copy(status = "pending_retry", retryCount = 0))
                    Log.d(TAG, "  Reset: ${media.mediaId} (was downloading)")
                }

                // pending_retry / error com retryCount > 0: zera para
                // re-enfileirar pelo próximo resync do manifest.
                (pendingRetry + errorStatus).forEach { media ->
                    if (media.retryCount > 0) {
                        // Only the retry counter changes here. The status stays pending_retry or
                        // error, so these items wait for the next manifest resync instead of being
                        // re-queued immediately.
                        dao.saveMedia(media.copy(retryCount = 0))
                    }
                }

                // failed_permanent → pending_retry, reset for a fresh start.
                failedPermanent.forEach { media ->
                    dao.saveMedia(media.copy(status = "pending_retry", retryCount = 0))
                    Log.d(TAG, "  Reset: ${media.mediaId} (was failed_permanent, fresh start)")
                }

                Log.d(TAG, "  ${pendingRetry.size} pending_retry + ${errorStatus.size} error: retryCount zerado, re-enfileiram no próximo manifest")
                Log.d(TAG, "  ${failedPermanent.size} failed_permanent items reset for fresh retry")
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error resetting stuck downloads", e)
        }
    }

    private fun startDownloadWorkers() {
        Log.d(TAG, "🚀 Starting $MAX_CONCURRENT_DOWNLOADS download workers")
        // Each worker runs in its own coroutine under a SupervisorJob, so one worker failing does
        // not cancel the others.
        repeat(MAX_CONCURRENT_DOWNLOADS) { workerId ->
            scope.launch { downloadWorker(workerId, this@DownloadManager) }
        }
    }

    /**
     * Tests internet connectivity by attempting TCP connections to public DNS servers.
     *
     * Returns true as soon as one connection succeeds.
     */
    private fun tcpPingCheck(): Boolean {
        // Targets are tried in order with a 3000 ms connect timeout each, so a fully offline check
        // can take about 9 seconds and blocks the calling thread.
        // The system property playtv.ping.target ("host:port") replaces the public servers.
        val targets = System.getProperty("playtv.ping.target")?.let { listOf(it.substringBeforeLast(":") to it.substringAfterLast(":").toInt()) } ?: listOf(
            "8.8.8.8" to 53,
            "1.1.1.1" to 53,
            "208.67.222.222" to 53
        )
        for ((host, port) in targets) {
            try {
                Socket().use { socket ->
                    socket.connect(InetSocketAddress(host, port), 3000)
                }
                return true
            } catch (e: Exception) {
                // Any connect failure moves on to the next target. False is returned only after
                // all three fail.
                continue
            }
        }
        return false
    }

    /**
     * Updates per-file progress state.
     *
     * @param mediaId Unique media identifier
     * @param fileName File name being downloaded
     * @param downloaded Bytes downloaded so far
     * @param total Total bytes to download
     */
    private fun updateFileProgress(mediaId: String, fileName: String, downloaded: Long, total: Long) {
        // Percentage on a 0–100 scale, e.g. 512 of 2048 bytes gives 25.0. A zero or negative total
        // yields 0 rather than dividing by zero.
        val progress = if (total > 0) (downloaded.toFloat() / total.toFloat() * 100f) else 0f
        val state = FileDownloadProgress(
            mediaId = mediaId,
            fileName = fileName,
            progress = progress,
            downloadedBytes = downloaded,
            totalBytes = total
        )
        // Copies the map and assigns a new instance so the StateFlow sees a changed value;
        // mutating the current map in place would not emit. Entries for the same mediaId are
        // overwritten.
        val current = _activeFileProgress.value.toMutableMap()
        current[mediaId] = state
        _activeFileProgress.value = current
    }

    private fun updateProgress() {
        // Runs on the IO scope so DAO queries never block the caller. Failures are logged and the
        // previous progress values stay emitted.
        scope.launch {
            try {
                val active = activeDownloadCount.get()
                val pending = dao.countPendingMedia()
                val completed = dao.countCompletedMedia()
                // Progress of pending downloads; falls back to the completed/total count
                // when it is not positive.
                val pendingBytes = dao.getPendingDownloadProgress()
                // The fallback is a 0–1 fraction, e.g. 3 completed and 1 pending gives 0.75. With
                // no media at all it is 0.
                val overallProgress = if (pendingBytes > 0f) pendingBytes.toFloat() else {
                    val total = completed + pending
                    if (total > 0) completed.toFloat() / total.toFloat() else 0f
                }
                _downloadProgress.emit(DownloadProgress(active, pending, completed, overallProgress))
                _activeDownloads.emit(active)
            } catch (e: Exception) {
                Log.e(TAG, "Error updating progress", e)
            }
        }
    }

    /**
     * Valida conteúdo do arquivo baixado verificando:
     * 1. Tamanho mínimo (vídeos >= 10KB, imagens não-vazias)
     * 2. Assinatura de erro HTML/JSON (arquivos .jpg com corpo HTML, etc.)
     */
    private fun validateContent(file: File, filename: String, expectedSize: Long): Boolean {
        // A zero expected size is always rejected, whatever the file holds.
        if (expectedSize == 0L) return false

        val ext = filename.lowercase()
        val isVideo = ext in listOf("mp4", "webm", "mkv", "avi", "mov", "m4v")
        val isImage = ext in listOf("jpg", "jpeg", "png", "gif", "webp", "bmp")

        // Vídeos devem ter pelo menos 10KB
        if (isVideo && expectedSize < 10_240) return false

        // Para imagens e vídeos, verifica assinatura HTML/JSON (indica página de erro do servidor)
        if (isImage || isVideo) {
            try {
                val buf = ByteArray(16)
                val read = FileInputStream(file).use { it.read(buf) }
                // Files shorter than 12 bytes are rejected as too small to be real media.
                if (read < 12) return false
                // Bytes are decoded as text only to compare prefixes. Leading whitespace is
                // trimmed, so an error page that starts with blank lines is still caught.
                val sig = String(buf, 0, read).trim().lowercase()
                val isErrorContent = sig.startsWith("<!do") ||
                    sig.startsWith("<htm") ||
                    sig.startsWith("<?xm") ||
                    sig.startsWith("<br") ||
                    sig.startsWith("<b>") ||
                    sig.startsWith("{") ||
                    sig.startsWith("error")
                if (isErrorContent) {
                    Log.e(TAG, "❌ validateContent: arquivo .$ext contém HTML/texto de erro no lugar de binário — rejeitado")
                    RemoteLogger.log("warning", "download", "Corpo HTML/texto salvo como .$ext — rejeitado (provável página de erro do servidor)")
                    return false
                }
            } catch (_: Exception) {
                // Não conseguiu ler — deixa passar
            }
        }

        return true
    }
}
