package com.selronix.player.download

import android.content.Context
import android.util.Log
import com.selronix.player.monitoring.RemoteLogger
import com.selronix.player.persistence.AppDao
import com.selronix.player.sync.DownloadStatusReporter
import com.selronix.player.sync.api.ApiClient
import com.selronix.player.sync.api.MediaItem
import com.selronix.player.sync.api.PlayTVApi
import com.selronix.player.util.SslHelper
import com.selronix.player.persistence.AppDatabase
import app.device.AppPreferences
import app.device.MediaStorage
import app.layout.download.LayoutDownloader
import java.io.File
import java.io.IOException
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withLock
import okhttp3.OkHttpClient

private const val TAG = "DownloadManager"
class DownloadManager(
    private val context: Context,
    internal val reporter: DownloadStatusReporter
) {
    internal val dao: AppDao = AppDatabase.getDao(context)
    private val api: PlayTVApi = ApiClient.api
    private val prefs = AppPreferences(context)
    /**
     * SupervisorJob keeps one failing child coroutine from cancelling the others or the scope.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    internal val client: OkHttpClient = SslHelper.newLongClientBuilder().build()
    private val layoutDownloader = LayoutDownloader(context).apply {
        // O LayoutDownloader consulta a conectividade por este callback.
        setConnectivityCheck { isNetworkAvailable() }
    }
    internal val pendingItems = mutableListOf<MediaItem>()
    internal val pendingMutex = Mutex()
    internal val downloadSignal = Channel<Unit>(Channel.CONFLATED)

    // Ids de mídia a processar com prioridade na fila.
    private var priorityIds: List<String> = emptyList()

    // Track which items are currently being processed
    internal val processingIds = mutableSetOf<String>()
    internal val processingMutex = Mutex()

    /**
     * While in playback mode, one concurrent download is allowed instead of three.
     */
    private val PLAYBACK_MODE_CONCURRENT_DOWNLOADS = 1
    private val MAX_CONCURRENT_DOWNLOADS = 3

    @Volatile
    internal var isPlaybackMode = false

    @Volatile
    private var diskFullState = false

    @Volatile
    private var lastDiskAlertAt = 0L

    @Volatile
    private var lastStorageAlertAt = 0L

    internal val MAX_NETWORK_RETRIES = 5
    private val BASE_RETRY_DELAY_MS = 3_000L

    // Estado de conectividade
    private val externalNetworkState = AtomicBoolean(true)
    private val consecutiveNetworkFailures = AtomicInteger(0)
    private val MAX_NETWORK_FAILURES_BEFORE_PING = 2
    internal val MAX_RETRIES = 3

    // Minimum free space (100MB)
    internal val MIN_FREE_DISK_SPACE = 100 * 1024 * 1024L

    // Resume/stall tracking:
    // - bestProgress guarda o progresso de resume por item.
    // - STAGNANT_PROGRESS_LIMIT limita os ciclos sem avanço.
    // - serverRetryAfterMs guarda, por item, a espera pedida pelo servidor.
    private val bestProgress = ConcurrentHashMap<String, Pair<Long, Long>>()
    private val STAGNANT_PROGRESS_LIMIT = 5
    private val serverRetryAfterMs = ConcurrentHashMap<String, Long>()

    // Intervalo mínimo entre alertas de armazenamento (1h)
    private val STORAGE_ALERT_INTERVAL_MS = 60 * 60 * 1000L

    // Chave de preferência da raiz de armazenamento
    private val PREF_STORAGE_ROOT = "media_storage_root"

    // Timeouts dinâmicos: base 60s + 30s por MB, com teto de 30 min.
    private val BASE_TIMEOUT_MS = 60_000L
    /**
     * Each MB of size adds 30s to the 60s base.
     */
    private val TIMEOUT_PER_MB_MS = 30_000L
    private val MAX_TIMEOUT_MS = 30 * 60_000L

    // Estimativa de tamanho p/ itens sem fileSize
    internal val DEFAULT_FILE_SIZE_ESTIMATE = 50 * 1024 * 1024L // 50 MB

    // Counter of active downloads
    internal val activeDownloadCount = AtomicInteger(0)

    // Active download count, observable
    private val _activeDownloads = MutableStateFlow(0)
    private val activeDownloads: StateFlow<Int> = _activeDownloads.asStateFlow()

    // Semaphore to limit concurrent downloads
    internal val downloadSemaphore = Semaphore(3)

    // Estado observável de progresso
    private val _downloadProgress = MutableStateFlow(DownloadProgress(0, 0, 0, 0f))
    val downloadProgress: StateFlow<DownloadProgress> = _downloadProgress.asStateFlow()

    // Progresso por arquivo em tempo real
    private val _activeFileProgress = MutableStateFlow<Map<String, FileDownloadProgress>>(emptyMap())
    val activeFileProgress: StateFlow<Map<String, FileDownloadProgress>> = _activeFileProgress.asStateFlow()

    init {
        // These steps run in order in one coroutine on IO, and the workers start only after
        // storage has been checked and temp files and stuck downloads have been handled.
        scope.launch {
            // Valida gravação no storage antes de criar os workers.
            ensureWritableStorage()

            cleanupTempFiles()
            resetStuckDownloads()
            startDownloadWorkers()
            updateProgress()
            Log.d(TAG, "✅ Initialized. Storage: ${getSTORAGE_DIR().absolutePath} (${MediaStorage.getStorageMode()})")
            // Alerta quando estiver no armazenamento interno (fallback).
            if (MediaStorage.isFallback()) {
                // A warning is sent whenever the player starts on internal fallback storage.
                RemoteLogger.log(
                    "warning", "storage",
                    "Player operando no armazenamento INTERNO (fallback) - externo sem permissao de escrita"
                )
            }
        }
    }

    /**
     * This matches only digits, a dot and a 2–5 character alphanumeric extension, such as
     * "123.mp4".
     */
    private val MEDIA_FILE_NAME = Regex("^\\d+\\.[A-Za-z0-9]{2,5}$")

    /**
     * Adiciona o item à fila, se ainda não estiver nela, e sinaliza os workers.
     */
    internal suspend fun addToQueue(item: MediaItem) {
        pendingMutex.withLock {
            // A duplicate id returns only from the lock block, so the workers are still signalled
            // below.
            if (pendingItems.any { it.id == item.id }) return@withLock
            pendingItems.add(item)
            Log.d(TAG, "➕ Queued: ${item.id} (queue size: ${pendingItems.size})")
        }
        // The channel is CONFLATED, so bursts of adds collapse into one pending wake-up and
        // trySend never suspends.
        downloadSignal.trySend(Unit)
    }

    /**
     * Calcula timeout dinâmico baseado no tamanho do arquivo.
     *
     * Fórmula: BASE_TIMEOUT_MS + (max(fileSizeMB, 1) * TIMEOUT_PER_MB_MS), capped at MAX_TIMEOUT_MS
     */
    internal fun calculateDynamicTimeout(estimatedSize: Long): Long {
        // Sizes under 1 MB count as 1 MB, so the minimum is 90s. For example, 10 MB gives 60s +
        // 300s = 360s. The 30 min ceiling is reached from 58 MB upward (60s + 58 × 30s = 1800s).
        val sizeMB = (estimatedSize / (1024 * 1024)).coerceAtLeast(1L)
        val timeout = BASE_TIMEOUT_MS + (sizeMB * TIMEOUT_PER_MB_MS)
        return timeout.coerceAtMost(MAX_TIMEOUT_MS)
    }

    /**
     * Calcula delay de retry com backoff exponencial.
     * Base 3s → 6s → 12s → 24s → 48s, limitado a 80s
     */
    private fun calculateRetryDelay(attempt: Int): Long {
        // Clamping the shift to 4 bounds the multiplier at 16. Attempts 0..4 give 3s, 6s, 12s, 24s
        // and 48s, and higher attempts stay at 48s.
        val multiplier = 1 shl attempt.coerceAtMost(4) // 2^0 .. 2^4 = 1..16
        return (BASE_RETRY_DELAY_MS * multiplier).coerceAtMost(80_000L)
    }

    /**
     * Limpa arquivos .tmp de downloads que falharam anteriormente.
     * PRESERVA temp files se o media_cache.downloadedBytes > 0
     * (download interrompido que pode ser retomado).
     * Os demais são apagados quando têm mais de 24h.
     */
    private suspend fun cleanupTempFiles() {
        try {
            val allCache = dao.getAllMedia()
            var cleaned = 0
            var preserved = 0

            for (dir in listOf(getSTORAGE_DIR(), getCONTENT_DIR())) {
                dir.listFiles()?.filter { it.name.endsWith(".tmp") }?.forEach { tmp ->
                    val tmpName = tmp.name.removeSuffix(".tmp").substringAfterLast(".")
                    val cache = allCache.find { it.mediaId == tmpName }
                    // A temp file with no cache row counts as having zero resumable bytes.
                    val hasResumableBytes = (cache?.downloadedBytes ?: 0L) > 0

                    // Resumable temp files are kept whatever their age. The others are deleted
                    // only once they are more than 24h (86,400,000 ms) old.
                    if (hasResumableBytes) {
                        // Preserve for resume
                        preserved++
                        Log.d(TAG, "🔒 Preserving temp file for resume: ${tmp.name} (${cache?.downloadedBytes}B)")
                    } else if (System.currentTimeMillis() - tmp.lastModified() > 86_400_000L) {
                        // Sem bytes para retomar e com mais de 24h: apaga.
                        if (tmp.delete()) cleaned++
                    }
                }
            }
            if (cleaned > 0 || preserved > 0) {
                Log.d(TAG, "🧹 Temp files: cleaned $cleaned orphan, preserved $preserved for resume")
            }
        } catch (e: Exception) {
            // Errors are logged and swallowed so that initialization continues to the following
            // steps.
            Log.e(TAG, "Error cleaning temp files", e)
        }
    }

    /**
     * Calcula o hash do arquivo (MD5/SHA-1/SHA-256, conforme o formato do
     * checksum esperado) e retorna em hex.
     */
    @Throws(IOException::class, NoSuchAlgorithmException::class)
    private fun computeFileHash(file: File, expectedChecksum: String?): String {
        // Escolhe algoritmo baseado no formato fornecido (aceita bare hex legado)
        val algorithm = when {
            // Explicit prefixes are checked before the length guess, so "md5:..." is always MD5
            // whatever the value length.
            expectedChecksum == null -> "SHA-256"
            expectedChecksum.startsWith("md5:", ignoreCase = true) -> "MD5"
            expectedChecksum.startsWith("sha256:", ignoreCase = true) -> "SHA-256"
            expectedChecksum.startsWith("sha1:", ignoreCase = true) -> "SHA-1"
            // Fallback legado: comprimento da hex para adivinhar
            extractChecksumValue(expectedChecksum).length == 32 -> "MD5"
            extractChecksumValue(expectedChecksum).length == 40 -> "SHA-1"
            extractChecksumValue(expectedChecksum).length == 64 -> "SHA-256"
            else -> "SHA-256"
        }

        val digest = MessageDigest.getInstance(algorithm)
        file.inputStream().buffered().use { stream ->
            val buffer = ByteArray(8 * 1024)
            var bytesRead: Int
            // read returns -1 at end of stream, and only the bytesRead bytes filled on each pass
            // are hashed.
            while (stream.read(buffer).also { bytesRead = it } != -1) {
                digest.update(buffer, 0, bytesRead)
            }
        }
        val hashBytes = digest.digest()
        // The result is lowercase hex with two characters per byte, for example 64 characters for
        // SHA-256.
        return hashBytes.joinToString("") { "%02x".format(it) }
    }

    /**
     * Remove os arquivos de conteúdo de layout cujo nome começa com
     * `<layoutId>_`.
     */
    private fun deleteLayoutContentFiles(layoutId: String) {
        // Failures here are logged and never propagated to the caller.
        try {
            val dir = MediaStorage.getLayoutsDir(context)
            // A missing directory means there is nothing to remove.
            if (!dir.exists()) return
            // The trailing underscore keeps layout "1" from matching files of layout "12".
            val prefix = "${layoutId}_"
            dir.listFiles { _, name -> name.startsWith(prefix) }?.forEach { file ->
                if (file.delete()) {
                    Log.d(TAG, "🗑️ Layout orphan removed: ${file.name}")
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error deleting layout contents for $layoutId", e)
        }
    }

}
