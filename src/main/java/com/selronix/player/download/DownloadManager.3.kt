package com.selronix.player.download

import android.content.Context

import app.device.LocationFileManager
import app.device.MediaStorage
import app.layout.download.LayoutDownloader
import parser.LayoutParser

import com.selronix.player.persistence.AppDao
import com.selronix.player.persistence.MediaCache
import com.selronix.player.sync.DownloadStatusReporter
import com.selronix.player.sync.api.MediaItem

import java.io.File
import java.nio.charset.Charset

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

class DownloadManager(
    private val context: Context,
    private val dao: AppDao,
    private val reporter: DownloadStatusReporter,
    private val layoutDownloader: LayoutDownloader
) {

    /**
     * SupervisorJob keeps one failed child coroutine from cancelling the others launched on this
     * scope.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    // 🧬 WorkManager Manual para Downloads Persistentes
    private val downloadSignal = kotlinx.coroutines.channels.Channel<Unit>(kotlinx.coroutines.channels.Channel.CONFLATED)

    companion object {
        private const val TAG = "DownloadManager"
        private const val LOCATION_FILE_NAME = "location.json"
    }

    private suspend fun downloadLayoutItem(item: MediaItem) {
        // ✅ Usa extensão .json para layouts
        val fileName = "${item.id}_layout.json"
        val file = File(STORAGE_DIR, fileName)
        // ✅ Usa arquivo temporário para garantir atomicidade
        val tmpFile = File(STORAGE_DIR, "$fileName.tmp")
        try {
            val existing = dao.getMedia(item.id)
            val currentRetries = existing?.retryCount ?: 0

            android.util.Log.d(TAG, "🎨 Starting layout download: ${item.id}")

            val cache = MediaCache(
                id = item.id, fileName = fileName, path = file.absolutePath,
                totalBytes = 0, downloadedBytes = 0, status = "downloading", System.currentTimeMillis(),
                expectedChecksum = item.checksum, layoutVersion = item.layoutVersion, serverUpdatedAt = item.contentUpdatedAt,
                isDynamicContent = item.isDynamicContent == true, contentUrl = item.url, contentRevision = item.updatedAt, retryCount = currentRetries
            )
            // The "downloading" row is stored before any work, carrying over the previous
            // retryCount so a failure below still counts against it.
            dao.saveMedia(cache)
            updateProgress()

            val layoutJson = item.layoutJson
            if (layoutJson.isNullOrEmpty()) {
                throw Exception("Empty layout JSON in manifest")
            }

            val layout = h5.p_2.T(LayoutParser.parse(layoutJson, item.id, item.position.toInt()))
            if (layout == null) {
                throw Exception("Could not parse layout structure")
            }

            // ✅ Baixar todo o conteúdo do layout usando o LayoutDownloader
            val isPreviousCompleted = existing?.status == "completed"
            val completeLayoutJson = layoutDownloader.downloadLayoutContents(
                layout, layoutJson, item.id, isPreviousCompleted
            )

            // A null result is accepted only when the layout has no contents in any area; with at
            // least one content it counts as a failed download.
            if (completeLayoutJson == null) {
                // Verifica se o layout realmente não tinha conteúdos externos
                val totalContents = layout.areas.sumOf { it.contents.size }
                if (totalContents > 0) {
                    throw Exception("Layout content download failed (0/$totalContents successful)")
                }
                android.util.Log.w(TAG, "Layout ${item.id} has no external content, saving original JSON")
            }

            // ✅ Salva o layout JSON
            val finalJson = completeLayoutJson ?: layoutJson
            // 1. Escreve no temporário
            tmpFile.writeText(finalJson, Charset.forName("UTF-8"))

            // 2. Move para o arquivo final
            if (!moveFile(tmpFile, file)) {
                throw Exception("Failed to save layout file")
            }

            // ✅ Atualiza timestamp local do layout após salvar
            layoutDownloader.markLayoutUpdated(item.id, item.updatedAt)

            val fileSize = file.length()
            // retryCount goes back to 0 only after the file is written and the local timestamp is
            // marked, so a failure at any earlier step keeps the previous count.
            dao.saveMedia(cache.copy(
                totalBytes = fileSize, downloadedBytes = fileSize, status = "completed", retryCount = 0
            ))
            updateProgress()

            android.util.Log.d(TAG, "✅ Downloaded Layout: ${item.id} ($fileSize bytes)")

            reporter.reportSuccess(mediaId = item.id, bytesDownloaded = fileSize)
        } catch (e: Exception) {
            android.util.Log.e(TAG, "❌ Failed Layout ${item.id}: ${e.message}")
            // Limpa temporário em caso de erro
            if (tmpFile.exists()) tmpFile.delete()
            // Limpa arquivo final parcial se existir
            if (file.exists()) {
                file.delete()
            }

            // The exception is handed on here and not rethrown, so callers of this method never
            // see it.
            handleDownloadError(item, e)
        }
    }

    /**
     * ✅ Garante que location.json existe
     */
    private fun ensureLocationFile() {
        try {
            val locationFile = File(CONTENT_DIR, LOCATION_FILE_NAME)

            // Apenas garante que o arquivo existe
            if (!locationFile.exists() || locationFile.length() == 0L) {
                // The location file is rebuilt in the background, so this method returns before
                // the file exists; errors there are only logged.
                scope.launch {
                    try {
                        LocationFileManager.updateLocationFileFromPreferences(context)
                    } catch (e: Exception) {
                        android.util.Log.e(TAG, "Error updating location file", e)
                    }
                }
            }
        } catch (e: Exception) {
            android.util.Log.e(TAG, "Error ensuring location file", e)
        }
    }

    /**
     * Acorda os workers via canal (sem WorkManager).
     * Se já estiverem rodando, o signal é coalescido automaticamente.
     */
    internal fun ensureWorkersRunning() {
        // The channel is CONFLATED, so several signals sent before a worker reads collapse into
        // one wake-up and trySend never suspends.
        downloadSignal.trySend(Unit)
    }

    /**
     * Garante que a pasta de destino está montada e gravável.
     * Se o cartão/dispositivo escolhido falhar, tenta trocar automaticamente para outro.
     */
    private suspend fun ensureWritableStorage(): Boolean {
        if (MediaStorage.canWrite(STORAGE_DIR)) {
            // Even when the current directory is writable, it checks whether the root changed and
            // moves data from the previous root.
            migrateFromPreviousRootIfChanged() // ✅ Move dados se a raiz tiver mudado
            return true
        }

        val brokenRoot = MediaStorage.resolveRoot(context)
        val replacement = MediaStorage.reselectStorage(context)
        if (replacement == null) {
            // With no alternative, the current directory is checked again and accepted if it
            // became writable meanwhile.
            if (MediaStorage.canWrite(STORAGE_DIR)) {
                return true
            }
            android.util.Log.e(TAG, "❌ Armazenamento sem escrita e sem alternativa: ${brokenRoot.absolutePath}")
            return false
        }

        android.util.Log.w(TAG, "🔀 Armazenamento trocado: ${brokenRoot.absolutePath} → ${replacement.absolutePath}")
        com.selronix.player.monitoring.RemoteLogger.log(
            type = "warning",
            module = "storage",
            message = "Armazenamento trocado para ${MediaStorage.getStorageMode()} (${replacement.absolutePath}) apos falha de escrita"
        )

        // Data is moved before the new root is remembered, and the result is decided by a fresh
        // write check on STORAGE_DIR.
        migrateStorage(brokenRoot, replacement)
        rememberRoot(replacement)
        return MediaStorage.canWrite(STORAGE_DIR)
    }

    private fun extractChecksumValue(checksum: String): String {
        // Returns the text after the first colon, or the whole string when it has no colon;
        // "sha256:ab12" gives "ab12", while "ab12" stays "ab12".
        return checksum.substringAfter(":", checksum)
    }

}
