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
import com.selronix.player.persistence.MediaCache
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.net.InetSocketAddress
import java.net.Socket
import java.nio.charset.Charset
import java.util.Locale
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import okhttp3.Request
import android.os.StatFs
import app.device.LocationFileManager
import parser.LayoutParser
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
    companion object {
        private const val LOCATION_FILE_NAME = "location.json"
        const val CACHE_FOLDER = "media_cache"
        private const val TEMP_FILE_EXTENSION = ".tmp"
        private const val FAILED_PERMANENT_STATUS = "failed_permanent"  // Permanent failure status
    }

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

    // Tentativas extras para erros de rede antes de failed_permanent
    // (teto = MAX_RETRIES + MAX_NETWORK_RETRIES).
    internal val MAX_NETWORK_RETRIES = 25
    private val BASE_RETRY_DELAY_MS = 3_000L

    // Estado de conectividade
    private val externalNetworkState = AtomicBoolean(true)
    private val consecutiveNetworkFailures = AtomicInteger(0)
    private val MAX_NETWORK_FAILURES_BEFORE_PING = 5
    internal val MAX_RETRIES = 5

    // Teto da reserva de espaco livre exigida antes de baixar
    internal val MIN_FREE_DISK_SPACE = 150L * 1024 * 1024 // 150MB reserve

    // Resume/stall tracking:
    // - bestProgress guarda o progresso de resume por item.
    // - STAGNANT_PROGRESS_LIMIT limita os ciclos sem avanço.
    // - serverRetryAfterMs guarda, por item, a espera pedida pelo servidor.
    private val bestProgress = ConcurrentHashMap<String, Pair<Long, Int>>()
    private val STAGNANT_PROGRESS_LIMIT = 12
    private val serverRetryAfterMs = ConcurrentHashMap<String, Long>()

    // Intervalo mínimo entre alertas de armazenamento (6h)
    private val STORAGE_ALERT_INTERVAL_MS = 6 * 60 * 60 * 1000L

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
    val activeDownloads: StateFlow<Int> = _activeDownloads.asStateFlow()

    // Semaphore to limit concurrent downloads
    internal val downloadSemaphore = Semaphore(3)

    // Estado observável de progresso
    private val _downloadProgress = MutableStateFlow(DownloadProgress(0, 0, 0, 0f))
    val downloadProgress: StateFlow<DownloadProgress> = _downloadProgress.asStateFlow()

    // Progresso por arquivo em tempo real
    private val _activeFileProgress = MutableStateFlow<Map<String, FileDownloadProgress>>(emptyMap())
    val activeFileProgress: StateFlow<Map<String, FileDownloadProgress>> = _activeFileProgress.asStateFlow()


    /**
     * This matches only digits, a dot and a 2–5 character alphanumeric extension, such as
     * "123.mp4".
     */
    private val MEDIA_FILE_NAME = Regex("^\\d+\\.[A-Za-z0-9]{2,5}$")

    // Pastas de mídia e de conteúdo HTML (MediaStorage escolhe a raiz).
    private val STORAGE_DIR: File
        get() = MediaStorage.getMediaDir(context)

    private val CONTENT_DIR: File
        get() = MediaStorage.getContentDir(context)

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

            for (dir in listOf(STORAGE_DIR, CONTENT_DIR)) {
                dir.listFiles()?.filter { it.name.endsWith(TEMP_FILE_EXTENSION) }?.forEach { tmp ->
                    val tmpName = tmp.name.removeSuffix(TEMP_FILE_EXTENSION).substringBeforeLast(".")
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

    internal suspend fun downloadItem(item: MediaItem) {
        // Layout items have their own download flow
        if (item.moduleId == 101) {
            downloadLayoutItem(item)
            return
        }
        val ext = guessExtension(item.url)
        val fileName = "${item.id}.$ext"
        val targetDir = if (ext.lowercase(Locale.ROOT) == "html") CONTENT_DIR else STORAGE_DIR
        val finalFile = File(targetDir, fileName)
        val tempFile = File(targetDir, "$fileName.tmp")
        // Bytes already present when the body was read; passed to the error handler
        var downloadedBefore = 0L
        try {
            if (!isNetworkAvailable()) {
                Log.w("DownloadManager", "\u26a0\ufe0f First network check failed for ${item.id}, retrying in 3s...")
                delay(3000L)
                if (!isNetworkAvailable()) {
                    Log.w("DownloadManager", "\u26a0\ufe0f Second network check failed, retrying in 5s with TCP ping...")
                    delay(5000L)
                    if (!isNetworkAvailable()) {
                        throw Exception("No network connectivity")
                    }
                }
                Log.d("DownloadManager", "\u2705 Network available after retry for ${item.id}")
            }

            // Without a declared size the space check uses DEFAULT_FILE_SIZE_ESTIMATE.
            val requiredSpace = item.fileSize ?: DEFAULT_FILE_SIZE_ESTIMATE
            if (!hasSufficientDiskSpace(requiredSpace)) {
                throw Exception("Insufficient disk space (need ${requiredSpace / 1048576}MB)")
            }

            val existing = dao.getMedia(item.id)
            val retryCount = existing?.retryCount ?: 0

            // Resume from a partial temp file when it is consistent with the expected size
            var startByte = 0L
            var resuming = false
            if (tempFile.exists() && tempFile.length() > 0L) {
                val partialSize = tempFile.length()
                val expectedSize = item.fileSize ?: 0L
                // A partial at or beyond the expected size cannot be resumed (a Range from that
                // offset could only return 416), so it is discarded; with no known size any
                // non-empty partial is resumed.
                if (expectedSize > 0L && partialSize >= expectedSize) {
                    tempFile.delete()
                    Log.w(
                        "DownloadManager",
                        "\u26a0\ufe0f .tmp inconsistente (${partialSize}B >= esperado ${expectedSize}B), recome\u00e7ando ${item.id}"
                    )
                } else {
                    startByte = partialSize
                    Log.d("DownloadManager", "\ud83d\udd04 Resuming download from byte $startByte for ${item.id}")
                    resuming = true
                }
            }

            Log.d(
                "DownloadManager",
                "\u2b07\ufe0f Starting download: ${item.id} (attempt ${retryCount + 1})" +
                    (if (resuming) " [RESUMING]" else "")
            )
            val cache = MediaCache(
                item.id,
                fileName,
                finalFile.absolutePath,
                item.fileSize ?: 0L,
                startByte,
                "downloading",
                System.currentTimeMillis(),
                item.checksum,
                item.layoutVersion,
                item.contentUpdatedAt,
                item.isDynamicContent == true,
                item.url,
                item.updatedAt,
                retryCount,
                startByte,
                System.currentTimeMillis()
            )
            dao.saveMedia(cache)

            updateProgress()
            updateFileProgress(item.id, fileName, startByte, item.fileSize ?: 0L)

            val requestBuilder = Request.Builder()
                .url(item.url)
                .header("User-Agent", "PlayTV-Android/2.0")
            if (startByte > 0L) {
                requestBuilder.header("Range", "bytes=$startByte-")
            }
            val response = withContext(Dispatchers.IO) {
                client.newCall(requestBuilder.build()).execute()
            }

            val code = response.code
            if (!(response.isSuccessful || code == 206)) {
                response.close()
                // 416 means the requested range is unsatisfiable for the stored offset; deleting
                // the temp file makes the next attempt start from zero.
                if (code == 416) {
                    if (tempFile.exists()) tempFile.delete()
                    throw Exception("HTTP 416 parcial descartado - recomecando")
                }
                // Only 429 and 5xx record a server back-off; Retry-After is read only as whole
                // seconds and clamped to 5 s..30 min, so "120" becomes 120000 ms. An HTTP-date
                // value is ignored.
                if (code == 429 || code >= 500) {
                    val retryAfter = response.header("Retry-After")
                    if (retryAfter != null) {
                        retryAfter.trim().toLongOrNull()?.let { seconds ->
                            serverRetryAfterMs[item.id] = (seconds * 1000L).coerceIn(5000L, 1800000L)
                        }
                    }
                }
                // 400 and 451 end retries by writing retryCount = MAX_RETRIES and returning
                // normally, so the outer handler and handleDownloadError never see them.
                if (code in listOf(400, 451)) {
                    Log.e("DownloadManager", "\ud83d\udeab HTTP $code - Permanent failure for ${item.id}")
                    dao.saveMedia(cache.copy(status = FAILED_PERMANENT_STATUS, retryCount = MAX_RETRIES))
                    if (tempFile.exists()) tempFile.delete()
                    return
                }
                throw Exception("HTTP $code: ${response.message}")
            }

            val isPartial = code == 206
            // Appending is allowed only when the server answered 206 to a request that actually
            // carried a Range header.
            val append = isPartial && startByte > 0L
            // A 200 reply to a Range request carries the whole file, so the partial file is
            // dropped and this attempt writes from byte zero without appending.
            if (startByte > 0L && !isPartial) {
                Log.w("DownloadManager", "\u26a0\ufe0f Server doesn't support Range requests. Restarting download.")
                if (tempFile.exists()) tempFile.delete()
                startByte = 0L
            }
            // Content-Range "bytes 1000-1999/2000" yields rangeStart 1000; a missing or unparsable
            // header counts as a mismatch, so the temp file is dropped rather than appended at a
            // wrong offset.
            if (isPartial && startByte > 0L) {
                // The server must resume exactly where the temp file ends
                val rangeStart = response.header("Content-Range")
                    ?.substringAfter("bytes ", "")
                    ?.substringBefore("-")
                    ?.trim()
                    ?.toLongOrNull()
                if (rangeStart == null || rangeStart != startByte) {
                    Log.w(
                        "DownloadManager",
                        "\u26a0\ufe0f Content-Range divergente p/ ${item.id} (esperado $startByte, veio $rangeStart). Recomecando do zero."
                    )
                    response.close()
                    if (tempFile.exists()) tempFile.delete()
                    throw Exception("Content-Range mismatch")
                }
            }

            downloadedBefore = startByte
            val body = response.body ?: throw Exception("Empty response body")
            val contentLength = body.contentLength()
            // For 206 the body length covers only the remainder: startByte 1000 plus contentLength
            // 500 gives 1500. An unknown length (-1) leaves 0, which switches to
            // validateDownloadedSize below.
            val expectedTotal = when {
                isPartial && contentLength > 0L -> startByte + contentLength
                !isPartial && contentLength > 0L -> contentLength
                else -> 0L
            }
            val totalSize = if (expectedTotal > 0L) expectedTotal else item.fileSize ?: 0L

            val input = body.byteStream()
            val output = FileOutputStream(tempFile, append)
            try {
                val buffer = ByteArray(32768)
                var bytesRead: Int
                var lastSaveTime = System.currentTimeMillis()
                var lastSavedBytes = startByte
                var downloaded = startByte
                while (input.read(buffer).also { bytesRead = it } != -1) {
                    output.write(buffer, 0, bytesRead)
                    downloaded += bytesRead
                    val now = System.currentTimeMillis()
                    // Persist progress every 2 MB or every 10 s
                    if (downloaded - lastSavedBytes > 2097152L || now - lastSaveTime > 10000L) {
                        lastSavedBytes = downloaded
                        dao.saveMedia(
                            cache.copy(
                                actualSize = downloaded,
                                downloadedBytes = downloaded,
                                lastDownloadTime = now
                            )
                        )
                        lastSaveTime = now
                        updateFileProgress(
                            item.id,
                            fileName,
                            downloaded,
                            if (totalSize > 0L) totalSize else item.fileSize ?: 0L
                        )
                    }
                }
                output.flush()
                val finalSize = tempFile.length()
                dao.saveMedia(
                    cache.copy(
                        actualSize = finalSize,
                        downloadedBytes = finalSize,
                        lastDownloadTime = System.currentTimeMillis()
                    )
                )

                // A short file keeps its temp bytes so a later attempt can resume; an oversized
                // one cannot be trusted and is deleted.
                if (expectedTotal > 0L && finalSize != expectedTotal) {
                    if (finalSize > expectedTotal) {
                        if (tempFile.exists()) tempFile.delete()
                    }
                    throw Exception("Download incompleto: ${finalSize}B de ${expectedTotal}B")
                }
                if (expectedTotal == 0L) {
                    if (!validateDownloadedSize(item, finalSize, totalSize)) {
                        throw Exception("Size validation failed")
                    }
                }
                if (!validateContent(tempFile, ext, finalSize)) {
                    throw Exception("Content validation failed")
                }
            } catch (e: Throwable) {
                try { output.close() } catch (_: Exception) {}
                try { input.close() } catch (_: Exception) {}
                response.close()
                throw e
            }
            try { output.close() } catch (_: Exception) {}
            try { input.close() } catch (_: Exception) {}
            response.close()

            // Guards the move against an empty or vanished temp file, since the size check above
            // is skipped when no length was known.
            if (!tempFile.exists() || tempFile.length() == 0L) {
                throw Exception("Temp file invalid after download")
            }
            val tempSize = tempFile.length()
            Log.d("DownloadManager", "\ud83d\udce6 Temp file ready: ${tempFile.name} ($tempSize bytes)")

            val expectedChecksum = item.checksum
            var actualHash: String? = null
            var hashError: Exception? = null
            try {
                actualHash = computeFileHash(tempFile, expectedChecksum)
            } catch (e: Exception) {
                hashError = e
            }
            val expectedHash = expectedChecksum?.let { extractChecksumValue(it) }
            // Dynamic content is exempt from checksum checks; an empty expected value skips both
            // checks, and a hash failure aborts only when a non-empty value is expected.
            if (item.isDynamicContent != true && expectedHash != null) {
                if (expectedHash.isNotEmpty() && hashError != null) {
                    Log.e(
                        "DownloadManager",
                        "\u274c Checksum computation failed ${item.id}: ${hashError.message}"
                    )
                    throw Exception("Checksum computation failed")
                }
                if (expectedHash.isNotEmpty() && actualHash != null && expectedHash != actualHash) {
                    Log.e(
                        "DownloadManager",
                        "\u274c Checksum mismatch ${item.id}: esperado=$expectedHash, obtido=$actualHash. Re-baixando (arquivo atual preservado)."
                    )
                    RemoteLogger.log("warning", "download", "Checksum invalido midia ${item.id} - re-baixando")
                    // Only the temp file is removed on mismatch; any earlier finalFile stays in
                    // place until a verified download replaces it.
                    if (tempFile.exists()) tempFile.delete()
                    throw Exception("Checksum mismatch")
                }
            }

            if (!moveFile(tempFile, finalFile)) {
                throw Exception("Failed to move file to final location")
            }
            // Completion stores the real on-disk size and resets retry and progress fields so
            // later failures start their count afresh.
            dao.saveMedia(
                cache.copy(
                    expectedSize = tempSize,
                    actualSize = tempSize,
                    status = "completed",
                    checksum = actualHash ?: item.checksum,
                    retryCount = 0,
                    downloadedBytes = 0L,
                    lastDownloadTime = 0L
                )
            )

            bestProgress.remove(item.id)
            updateProgress()
            Log.d(
                "DownloadManager",
                "\u2705 Downloaded: ${item.id} ($tempSize bytes)" + (if (resuming) " [RESUMED]" else "")
            )
            RemoteLogger.log(
                "info",
                "download",
                "Concluido midia ${item.id} (${tempSize}B)" + (if (resuming) " [retomado]" else "")
            )
            reporter.reportSuccess(item.id)
            if (ext.lowercase(Locale.ROOT) == "html") {
                ensureLocationFile()
            }
        } catch (e: Exception) {
            Log.e("DownloadManager", "\u274c Failed ${item.id}: ${e.message}")
            val message = e.message
            // Content that fails validation is not kept for resume; other failures leave the temp
            // file for the next attempt.
            if (message != null && message.contains("Content validation failed") && tempFile.exists()) {
                tempFile.delete()
            }
            handleDownloadError(item, e, downloadedBefore)
        } finally {
            removeFileProgress(item.id)
        }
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

            Log.d(TAG, "🎨 Starting layout download: ${item.id}")

            val cache = MediaCache(
                mediaId = item.id, fileName = fileName, filePath = file.absolutePath,
                expectedSize = 0, actualSize = 0, status = "downloading", lastAccessed = System.currentTimeMillis(),
                checksum = item.checksum, layoutVersion = item.layoutVersion, contentUpdatedAt = item.contentUpdatedAt,
                isDynamicContent = item.isDynamicContent == true, serverUrl = item.url, serverUpdatedAt = item.updatedAt, retryCount = currentRetries
            )
            // The "downloading" row is stored before any work, carrying over the previous
            // retryCount so a failure below still counts against it.
            dao.saveMedia(cache)
            updateProgress()

            val layoutJson = item.layoutJson
            if (layoutJson.isNullOrEmpty()) {
                throw Exception("Empty layout JSON in manifest")
            }

            val layout = LayoutParser.parse(layoutJson, item.id, item.position.toInt())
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
                Log.w(TAG, "Layout ${item.id} has no external content, saving original JSON")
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
                expectedSize = fileSize, actualSize = fileSize, status = "completed", retryCount = 0
            ))
            updateProgress()

            Log.d(TAG, "✅ Downloaded Layout: ${item.id} ($fileSize bytes)")

            reporter.reportSuccess(mediaId = item.id)
        } catch (e: Exception) {
            Log.e(TAG, "❌ Failed Layout ${item.id}: ${e.message}")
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
                        Log.e(TAG, "Error updating location file", e)
                    }
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error ensuring location file", e)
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
            Log.e(TAG, "❌ Armazenamento sem escrita e sem alternativa: ${brokenRoot.absolutePath}")
            return false
        }

        Log.w(TAG, "🔀 Armazenamento trocado: ${brokenRoot.absolutePath} → ${replacement.absolutePath}")
        com.selronix.player.monitoring.RemoteLogger.log(
            type = "warning",
            tag = "storage",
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


    /**
     * Libera disco apagando arquivos que NÃO devem mais ocupar espaço:
     * (1) artefatos .tmp órfãos — preserva os .tmp cujo download está em
     *     processamento ou já tem progresso salvo no banco;
     * (2) arquivos de mídia no armazenamento PRINCIPAL (STORAGE_DIR) que não têm
     *     registro correspondente no banco e não estão em processamento.
     *
     * Falha de I/O é apenas logada. Retorna o total de bytes liberados.
     */
    private suspend fun freeDiskSpace(): Long {
        var freed = 0L
        try {
            val mediaInDb = dao.getAllMedia()
            // Nomes de arquivo do banco obtidos a partir do caminho salvo.
            val preservedNames = buildSet {
                for (m in mediaInDb) {
                    val n = File(m.filePath).name
                    if (n.isNotEmpty()) add(n)
                }
            }
            val ownedNames = buildSet { for (m in mediaInDb) add(m.fileName) }

            // Copy the ids under the lock so the file loop below runs without holding
            // processingMutex. This local shadows the field.
            val processingIds = processingMutex.withLock { HashSet(processingIds) }
            // Keyed by mediaId, which is compared with a .tmp file's base name. Only rows with
            // saved progress count.
            val partialNames = mediaInDb
                .filter { it.downloadedBytes > 0L }
                .map { it.mediaId }
                .toHashSet()

            for (dir in listOf(STORAGE_DIR, CONTENT_DIR)) {
                // listFiles returns null for a missing or unreadable directory, which is then
                // skipped.
                val files = dir.listFiles()?.filter { it.isFile } ?: continue
                for (f in files) {
                    val isTmp = f.name.endsWith(TEMP_FILE_EXTENSION)
                    // Nome-base: sem o sufixo .tmp e sem a última extensão.
                    val base = f.name.removeSuffix(TEMP_FILE_EXTENSION).substringBeforeLast(".")
                    val keep = if (isTmp) {
                        // Preserva o .tmp em processamento OU com progresso salvo.
                        base in processingIds || base in partialNames
                    } else {
                        // Só remove mídia de STORAGE_DIR sem registro no banco e fora de processamento.
                        dir != STORAGE_DIR || !f.name.matches(MEDIA_FILE_NAME) ||
                            f.name in preservedNames || f.name in ownedNames || base in processingIds
                    }
                    if (!keep) {
                        // The size is read before deleting, because the length is unavailable
                        // afterwards. Only successful deletes add to freed.
                        val size = f.length()
                        if (f.delete()) freed += size
                    }
                }
            }
            if (freed > 0) {
                // Integer division, so less than 1MB freed is logged as 0MB.
                Log.w(TAG, "🧹 Disco: ${freed / 1024 / 1024}MB liberados (tmp órfão / arquivo desconhecido)")
            }
        } catch (e: Exception) {
            Log.w(TAG, "freeDiskSpace falhou: ${e.message}")
        }
        return freed
    }

    /** Retira o próximo item da fila, dando preferência aos ids prioritários. */
    internal suspend fun getNextItem(): MediaItem? = pendingMutex.withLock {
        if (pendingItems.isEmpty()) return@withLock null
        // The first priority match in queue order wins. Otherwise the queue is served in FIFO
        // order.
        val priority = pendingItems.firstOrNull { priorityIds.contains(it.id) }
        if (priority != null) {
            pendingItems.remove(priority)
            priority
        } else {
            pendingItems.removeAt(0)
        }
    }

    /** Extensão da URL (sem fragmento/query), só letras e dígitos, até 6 caracteres; "dat" se vazia. */
    private fun guessExtension(url: String): String {
        val ext = url.substringBefore('#').substringBefore('?')
            .trimEnd('/')
            .substringAfterLast('.', "")
            .lowercase(Locale.ROOT)
            .filter { it.isLetterOrDigit() }
            .take(6)
        return ext.ifEmpty { "dat" }
    }


    /**
     * Records a failed download, decides whether it counts as a retry and which status it gets,
     * reports it, and schedules the next attempt when the status stays "error". bytesAtStart is
     * the byte count when this attempt began and is used to detect progress.
     */
    internal suspend fun handleDownloadError(
        item: MediaItem, 
        error: Exception, 
        bytesAtStart: Long = 0L
    ) {
        val existing = dao.getMedia(item.id)

        // Sem permissao de escrita: tenta reconfigurar o armazenamento antes de
        // tratar como falha de download.
        if (isStoragePermissionError(error)) {
            if (ensureWritableStorage()) {
                Log.w("DownloadManager", "🔁 ${item.id}: sem escrita no destino — armazenamento reconfigurado, re-enfileirando sem contar tentativa")
                if (existing != null) {
                    // The counter is reset to 0 because a write-permission failure says nothing
                    // about the media. The item is re-queued immediately with no delay.
                    dao.saveMedia(existing.copy(status = "pending_retry", retryCount = 0))
                }
                scope.launch {
                    scheduleRetry(item, 0L)
                }
                return
            }
            Log.e("DownloadManager", "⛔ ${item.id}: nenhum armazenamento aceita escrita")
            val now = System.currentTimeMillis()
            // The remote alert is throttled to once per STORAGE_ALERT_INTERVAL_MS (6h). After
            // this, the error continues through the normal classification below.
            if (now - lastStorageAlertAt >= STORAGE_ALERT_INTERVAL_MS) {
                lastStorageAlertAt = now
                RemoteLogger.log(
                    "error",
                    "storage",
                    "SEM PERMISSAO DE ESCRITA em nenhum armazenamento (nem externo nem interno). Nao e falha de download nem de rede. Corrigir no aparelho: Configuracoes > Apps > PlayTVi > Armazenamento > Limpar dados (repareia a tela), ou reinstalar o APK."
                )
            }
        }

        // Determine error type
        val isNetworkError = isNetworkError(error)
        // Erros HTTP 401/403/404/410 e disco cheio nao contam tentativa e
        // nunca viram failed_permanent.
        val errorMsg = error.message?.lowercase() ?: ""
        // This matches against the lowercased message, so it depends on the text "http <code>"
        // appearing in error.message.
        val isHttpError = Regex("http (401|403|404|410)").containsMatchIn(errorMsg)
        // The disk-full check also depends on the exception message text, compared after
        // lowercasing.
        val isDiskError = errorMsg.contains("insufficient disk space")

        val previousRetries = existing?.retryCount ?: 0
        var currentRetries = previousRetries

        
        // Construir nome do arquivo — html vai para CONTENT_DIR, o resto para STORAGE_DIR.
        val ext = guessExtension(item.url)
        val fileName = "${item.id}.$ext"
        val isContentPayload = ext.lowercase() == "html"
        val targetDir = if (isContentPayload) CONTENT_DIR else STORAGE_DIR
        val tmpFile = File(targetDir, "$fileName.tmp")
        // A leftover .tmp from an interrupted transfer is what allows resuming. Its length may be
        // ahead of the cached downloadedBytes.
        val tmpLength = if (tmpFile.exists()) tmpFile.length() else 0L
        
        // Bytes ja baixados: o maior entre o registrado no cache e o tamanho do tmp
        val actualDownloadedBytes = maxOf(existing?.downloadedBytes ?: 0L, tmpLength)
        
        // Preservar tamanho conhecido
        val totalKnownBytes = maxOf(existing?.actualSize ?: 0L, tmpLength)

        // Houve progresso neste download desde bytesAtStart?
        val progressedThisRun = actualDownloadedBytes > bytesAtStart

        // Erro de rede com progresso neste download.
        val makesProgress = isNetworkError && progressedThisRun

        // Estagnado = falhas consecutivas em que a marca-d'agua de bytes nao
        // foi superada. A primeira falha so semeia a marca.
        val prevBest = bestProgress[item.id]
        val newBest = maxOf(prevBest?.first ?: 0L, actualDownloadedBytes)
        val streak = when {
            // A failure only resets the streak when it beats the stored mark. While the mark is
            // unset, the sentinel Long.MIN_VALUE makes any byte count, even zero, count as beating
            // it.
            actualDownloadedBytes > (prevBest?.first ?: Long.MIN_VALUE) -> 0
            // This is kept as a fallback so that a first failure always seeds the mark with streak
            // 0 and never counts as stagnant.
            prevBest == null -> 0
            else -> prevBest.second + 1
        }
        // The mark lives only in memory, so after a restart stagnation counting starts over from a
        // fresh seed.
        bestProgress[item.id] = newBest to streak

        // Erro de rede com progresso, mas sem superar a marca ha
        // STAGNANT_PROGRESS_LIMIT falhas: passa a contar tentativa.
        val stagnant = makesProgress && streak >= STAGNANT_PROGRESS_LIMIT

        if (stagnant) {
            Log.w("DownloadManager", "⛔ ${item.id}: progresso estagnado há $streak tentativas (marca=${newBest / 1024}KB) — passando a contar retry")
        }

        // Disk and HTTP errors are checked first, so they never count a retry even when bytes
        // advanced.
        val shouldCountRetry = when {
            isDiskError -> false // Disco cheio nao e culpa da midia
            isHttpError -> false // Erro HTTP (401/403/404/410) nao conta tentativa
            makesProgress && !stagnant -> false // Avancou e ainda nao travou: nao conta
            else -> true // sem progresso ou estagnado -> conta
        }
        
        // Incrementar retry so se deve
        if (shouldCountRetry) {
            currentRetries += 1
        }
        
        val newStatus = when {
            // Disco cheio e erro HTTP nunca viram failed_permanent.
            isDiskError -> "error"
            isHttpError -> "error"
            // A network error is only marked failed_permanent once the counted retries reach
            // MAX_RETRIES + MAX_NETWORK_RETRIES (5 + 25 = 30). Non-network errors stop at
            // MAX_RETRIES (5).
            isNetworkError -> if (makesProgress && !stagnant) "error" else if (currentRetries >= MAX_RETRIES + MAX_NETWORK_RETRIES) FAILED_PERMANENT_STATUS else "error"
            currentRetries >= MAX_RETRIES -> FAILED_PERMANENT_STATUS
            else -> "error"
        }
        
        val errorCode = when {
            isNetworkError -> "network_error"
            else -> "download_error"
        }
        
        val retryInfo = when {
            isNetworkError -> "network retry (count preserved at $previousRetries)"
            else -> "attempt $currentRetries/$MAX_RETRIES"
        }
        
        val networkFlag = if (isNetworkError) " [NETWORK ERROR - won't count as retry]" else ""
        val partialFlag = if (actualDownloadedBytes > 0) " [preserved ${actualDownloadedBytes/1024}KB]" else ""
        Log.e("DownloadManager", "❌ Download failed ${item.id}: ${error.message} ($retryInfo)$networkFlag$partialFlag")
        // Uma linha por falha no log remoto: warning para rede/HTTP, error para
        // o resto. Disco cheio nao e logado aqui.
        if (!isDiskError) {
            RemoteLogger.log(
                if (!isNetworkError && !isHttpError) "error" else "warning",
                "download",
                "Falha midia ${item.id}: ${error.message ?: "?"}" +
                    (if (isNetworkError) " [rede/transiente - vai retomar]" else " [tentativa $currentRetries/$MAX_RETRIES]") +
                    (if (actualDownloadedBytes > 0) " [parcial ${actualDownloadedBytes / 1024}KB salvo]" else "")
            )
        }


        // Report failure
        reporter.reportFailure(
            mediaId = item.id,
            errorType = errorCode,
            errorMessage = error.message ?: "Unknown error",
            errorDetail = item.url,
            retryCount = currentRetries
        )

        // Se marcado falhado, apaga o tmp.
        if (newStatus == FAILED_PERMANENT_STATUS) {
            // The partial is discarded because a permanent failure will not resume. This is why
            // downloadedBytes is saved as 0 below.
            if (tmpFile.exists()) {
                tmpFile.delete()
                Log.d("DownloadManager", "🗑️ Deleted temp file for permanent failure: ${item.id}")
            }
        }

        // Create cache entry
        val failedEntry = MediaCache(
            mediaId = item.id,
            fileName = fileName,
            filePath = existing?.filePath ?: "",
            expectedSize = item.fileSize ?: 0L,
            actualSize = totalKnownBytes, // Preservar tamanho conhecido
            status = newStatus,
            lastAccessed = System.currentTimeMillis(),
            checksum = item.checksum,
            layoutVersion = item.layoutVersion,
            contentUpdatedAt = item.contentUpdatedAt,
            isDynamicContent = item.isDynamicContent == true,
            serverUrl = item.url,
            serverUpdatedAt = item.updatedAt,
            retryCount = currentRetries,
            downloadedBytes = if (newStatus == FAILED_PERMANENT_STATUS) 0L else actualDownloadedBytes,
            lastDownloadTime = existing?.lastDownloadTime ?: 0L
        )
        // The entry is rebuilt from the item on every failure, keeping only filePath and
        // lastDownloadTime from the existing record.
        dao.saveMedia(failedEntry)
        
        // Schedule retry only if status is "error"
        if (newStatus == "error") {
            // Only "error" is retried. failed_permanent items are not rescheduled here.
            val delay = if (isHttpError) {
                // 401/403/404/410: espera 30min
                30 * 60 * 1000L
            } else if (isDiskError) {
                // Disco cheio: espera 10min
                10 * 60 * 1000L
            } else if (isNetworkError) {
                // Erro de rede: backoff pelas falhas consecutivas (no maximo 4),
                // com piso de 10s.
                val scaled = calculateRetryDelay(consecutiveNetworkFailures.get().coerceAtMost(4))
                // Example: with 4 or more consecutive network failures the delay is capped at
                // calculateRetryDelay(4). Any result under 10s is raised to 10s.
                scaled.coerceAtLeast(10_000L)
            } else {
                // Non-network errors back off by the counted retries, so each counted failure
                // lengthens the wait.
                calculateRetryDelay(currentRetries)
            }

            // Pedido explicito do servidor manda mais que o calculo local.
            val retryAfter = serverRetryAfterMs.remove(item.id)

            // Jitter de 80% a 120% sobre o atraso calculado
            val jitteredDelay = (delay * (Math.random() * 0.4 + 0.8)).toLong()
            // A server Retry-After only wins when it is longer than the jittered local delay. It
            // is removed from the map on read, so it applies to a single scheduled retry.
            val finalDelay = maxOf(retryAfter ?: 0L, jitteredDelay)

            Log.d(
                "DownloadManager",
                "🔄 Scheduling retry for ${item.id} in ${finalDelay / 1000}s" +
                    (if (isNetworkError) " [network retry]" else "") +
                    (if (actualDownloadedBytes > 0L) " (will resume from ${actualDownloadedBytes / 1024}KB)" else "")
            )

            // The retry runs in its own coroutine so this handler returns without waiting for the
            // delay.
            scope.launch {
                scheduleRetry(item, finalDelay)
            }
        }
    }

    /**
     * Devolve o item à fila depois de delayMs (0 = na hora); addToQueue acorda os workers.
     */
    private suspend fun scheduleRetry(item: MediaItem, delayMs: Long) {
        if (delayMs > 0) delay(delayMs)
        addToQueue(item)
    }
    /**
     * Verifica se ha espaco livre para baixar requiredBytes mais uma reserva
     * (3% do disco, entre 50MB e MIN_FREE_DISK_SPACE). Se faltar, tenta liberar
     * espaco antes de recusar. Em caso de erro na verificacao, retorna true.
     */
    private suspend fun hasSufficientDiskSpace(requiredBytes: Long = 0): Boolean {
        return try {
            // Only STORAGE_DIR is measured, even though html payloads are written to CONTENT_DIR.
            val stat = StatFs(STORAGE_DIR.absolutePath)
            var available = stat.availableBytes
            // Example: a 64GB disk gives 3% ≈ 1.9GB, clamped down to 150MB. A 1GB disk gives ≈
            // 31MB, raised to 50MB.
            val safetyMargin = (stat.totalBytes * 3 / 100)
                .coerceIn(50L * 1024 * 1024, MIN_FREE_DISK_SPACE)
            val needed = requiredBytes + safetyMargin

            if (available < needed) {
                // The free space is read again only if freeDiskSpace reports that it released
                // something. Otherwise the first reading stands.
                if (freeDiskSpace() > 0) {
                    available = StatFs(STORAGE_DIR.absolutePath).availableBytes
                }
            }

            if (available < needed) {
                Log.e("DownloadManager", "⚠️ Low disk space: ${available / (1024 * 1024)}MB available, need ${needed / (1024 * 1024)}MB")

                // Cooldown de 6h entre alertas remotos
                val now = System.currentTimeMillis()
                // While the disk stays full, the remote alert is sent at most once every 6h. The
                // first detection after recovery always alerts, because diskFullState is false at
                // that point.
                if (!diskFullState || now - lastDiskAlertAt > 6L * 60 * 60 * 1000) {
                    diskFullState = true
                    lastDiskAlertAt = now
                    RemoteLogger.log(
                        "error",
                        "download",
                        "DISCO CHEIO: ${available / (1024 * 1024)}MB livres, precisa ${needed / (1024 * 1024)}MB — downloads bloqueados, conteudo novo nao sera baixado"
                    )
                }
                return false
            }

            // diskFullState makes this recovery message go out once per full-to-normal transition,
            // not on every check.
            if (diskFullState) {
                diskFullState = false
                RemoteLogger.log("info", "download", "Espaço em disco normalizado: ${available / (1024 * 1024)}MB livres")
            }
            true
        } catch (e: Exception) {
            Log.e("DownloadManager", "Error checking disk space", e)
            // If the check itself fails, the download is allowed instead of blocked, so a StatFs
            // problem cannot stall all downloads.
            true
        }
    }

    // ==================== IN-QUEUE CHECK ====================

    /**
     * Check if an item is already in the pending download queue
     */
    private suspend fun isInQueue(fileName: String): Boolean {
        // Check pending
        pendingMutex.withLock {
            // The queue is matched by MediaItem.id against a file name, so items are expected to
            // use the file name as their id.
            return pendingItems.any { it.id == fileName }
        }
    }

    // ==================== NETWORK AWARENESS ====================

    /**
     * Verifica se há rede disponível.
     *
     * Se o estado externo já indica rede, retorna true direto. Senão:
     * 1. ConnectivityManager — tenta activeNetwork e depois allNetworks
     * 2. TCP ping fallback — se ConnectivityManager diz "sem rede" e já houve N falhas
     *    consecutivas, faz um teste real de conexão TCP (bloqueante).
     *
     * Se a verificação lançar exceção, permite o download (fail-open).
     */
    fun isNetworkAvailable(): Boolean {
        // When set, this returns before any local check and leaves consecutiveNetworkFailures
        // untouched.
        if (externalNetworkState.get()) {
            return true
        }

        // Verificação local com ConnectivityManager
        try {
            val connectivityManager =
                context.getSystemService(android.content.Context.CONNECTIVITY_SERVICE) as android.net.ConnectivityManager

            // Estratégia 1: checar rede ativa (caminho rápido)
            val activeNetwork = connectivityManager.activeNetwork
            if (activeNetwork != null) {
                val networkCapabilities = connectivityManager.getNetworkCapabilities(activeNetwork)
                if (networkCapabilities?.hasCapability(android.net.NetworkCapabilities.NET_CAPABILITY_INTERNET) == true) {
                    // Rede com internet — reset contador de falhas
                    consecutiveNetworkFailures.set(0)
                    return true
                }
            }

            // Estratégia 2: checar TODAS as redes disponíveis (fallback para quando
            // activeNetwork é null mas WiFi/ETH/Cellular está disponível em background)
            val allNetworks = connectivityManager.allNetworks
            // Covers an interface that has internet even when it is not the default network.
            for (network in allNetworks) {
                val caps = connectivityManager.getNetworkCapabilities(network)
                if (caps?.hasCapability(android.net.NetworkCapabilities.NET_CAPABILITY_INTERNET) == true) {
                    Log.d(TAG, "🌐 Network found via allNetworks (activeNetwork was null)")
                    consecutiveNetworkFailures.set(0)
                    return true
                }
            }

            // Estratégia 3: fallback TCP ping — se ConnectivityManager diz "sem rede"
            // mas já houve N falhas consecutivas, faz teste real de conexão
            val failures = consecutiveNetworkFailures.incrementAndGet()
            // With MAX_NETWORK_FAILURES_BEFORE_PING at 5, calls 1–4 return false straight away and
            // call 5 is the first to ping.
            if (failures >= MAX_NETWORK_FAILURES_BEFORE_PING) {
                val pingOk = tcpPingCheck()
                if (pingOk) {
                    Log.w(TAG, "🌐 ConnectivityManager reports no network, but TCP ping succeeded! Device has internet.")
                    consecutiveNetworkFailures.set(0)
                    return true
                }
            }

            Log.w(TAG, "🔴 All network checks failed (attempt #$failures)")
            return false
        } catch (e: Exception) {
            // An exception leaves the failure counter as it was, and the method then returns true.
            Log.e(TAG, "Error checking network", e)
        }

        // Se não conseguiu verificar, permitir download (fail-open)
        return true
    }

    /**
     * Verifica se uma exceção indica problema de rede, pela mensagem
     * (códigos HTTP transitórios e padrões conhecidos) ou pelo tipo.
     * Exceções sem mensagem não contam como erro de rede.
     */
    private fun isNetworkError(e: Exception): Boolean {
        // A null message returns false before the type checks run, so a bare
        // SocketTimeoutException with no message is not counted as a network error.
        val message = e.message?.lowercase() ?: return false

        // Códigos HTTP transitórios (timeout, rate limit, 5xx, range).
        // Outros 4xx (403/404/410) não casam.
        if (message.contains(Regex("http (408|425|429|5\\d\\d|416)"))) return true

        // Padrões de mensagem
        val isNetworkMessage = message.contains("no network") ||
            message.contains("network") && message.contains("unreachable") ||
            message.contains("unable to resolve host") ||
            message.contains("failed to connect") ||
            message.contains("connection reset") ||
            message.contains("connection refused") ||
            message.contains("download timeout") ||
            message.contains("timed out") ||
            message.contains("timeout") ||
            message.contains("socket") && (message.contains("closed") || message.contains("exception")) ||
            message.contains("broken pipe") ||
            message.contains("econnrefused") ||
            message.contains("ehostunreach") ||
            message.contains("enetunreach")

        // Padrões adicionais
        val additionalNetworkMessages = message.contains("unexpected end of stream") ||
            message.contains("end of stream") ||
            message.contains("incompleto") ||
            message.contains("stream was reset") ||
            message.contains("connection closed") ||
            message.contains("ssl handshake aborted") ||
            message.contains("connection abort") ||
            message.contains("recvfrom failed") ||
            message.contains("software caused connection abort")

        // Tipos de exceção de rede
        val isNetworkType = e is java.net.UnknownHostException ||
            e is java.net.ConnectException ||
            e is java.net.SocketTimeoutException ||
            e is java.net.NoRouteToHostException ||
            e is javax.net.ssl.SSLException ||
            e is java.io.EOFException

        // The "timeout" pattern already covers "download timeout" and "timed out", and "end of
        // stream" covers "unexpected end of stream"; the longer entries change no result.
        return isNetworkMessage || additionalNetworkMessages || isNetworkType
    }

    /**
     * Verifica se a mensagem da exceção indica erro de permissão de armazenamento.
     */
    private fun isStoragePermissionError(e: Exception): Boolean =
        MediaStorage.isPermissionError(e.message)


    // ==================== ROOT MIGRATION ====================

    /**
     * Migra o cache do root anterior para o root ATUAL caso a raiz
     * resolvida tenha mudado entre execuções (`PREF_STORAGE_ROOT`).
     *
     * Na primeira execução só registra a raiz atual. Se a raiz anterior não
     * estiver acessível, nada é migrado, mas a nova raiz é registrada.
     *
     * Operação de best-effort: qualquer falha (drive desplugado, permissão) é logada e engolida.
     */
    private suspend fun migrateFromPreviousRootIfChanged() {
        try {
            val newRoot = MediaStorage.resolveRoot(context)
            val prev = prefs.getPrefOrDefault(PREF_STORAGE_ROOT, "")

            // An empty stored value is treated as "no root yet", so the first run registers the
            // root without migrating.
            if (prev.isEmpty()) {
                // Primeira execução: nada a migrar — só registra a raiz atual.
                rememberRoot(newRoot)
                return
            }
            if (prev == newRoot.absolutePath) {
                // Mesma raiz de sempre — caminho comum, no-op.
                return
            }

            val oldRoot = File(prev)
            Log.w(TAG, "🔀 Raiz mudou entre execuções: $prev → ${newRoot.absolutePath}")
            RemoteLogger.log("warning", "storage",
                "Raiz de armazenamento mudou entre execucoes ($prev -> ${newRoot.absolutePath}) - migrando arquivos")
            // The new root is still recorded below, so files under an unreachable old root are not
            // looked for again on later runs.
            if (!oldRoot.isDirectory) {
                Log.w(TAG, "raiz anterior inacessível, nada a migrar: $prev")
            } else {
                migrateStorage(oldRoot, newRoot)
            }

            // Atualiza a preferência pro newRoot.
            rememberRoot(newRoot)
        } catch (e: Exception) {
            // Best-effort: não derruba o chamador por causa da migração.
            Log.e(TAG, "Erro ao checar troca de raiz", e)
        }
    }

    /**
     * Move a árvore de cache do root antigo para o novo (best-effort por
     * arquivo), em Dispatchers.IO.
     */
    private suspend fun migrateStorage(oldRoot: File, newRoot: File): Unit = withContext(Dispatchers.IO) {
        var moved = 0
        var failed = 0

        // Migrate media subfolders (covers, icons, mosaic)
        val subfolders = listOf("", "covers", "icons", "mosaic")
        for (subfolder in subfolders) {
            // The empty entry means the media_cache folder itself. Only regular files are moved
            // from each folder, not nested directories.
            val oldDir = if (subfolder.isEmpty()) File(oldRoot, CACHE_FOLDER)
                else File(File(oldRoot, CACHE_FOLDER), subfolder)
            val newDir = if (subfolder.isEmpty()) File(newRoot, CACHE_FOLDER)
                else File(File(newRoot, CACHE_FOLDER), subfolder)

            if (!oldDir.isDirectory) continue
            // A mkdirs failure is not checked here; the moves into the missing folder then fail
            // one by one and are counted as failed.
            if (!newDir.exists()) newDir.mkdirs()

            val files = oldDir.listFiles() ?: continue
            for (file in files) {
                if (!file.isFile) continue
                // Partial downloads are not carried over; they stay in the old root.
                if (file.name.endsWith(TEMP_FILE_EXTENSION)) continue

                val newFile = File(newDir, file.name)
                // A same-length file at the destination counts as already migrated and the old
                // copy is kept in place. A different length is overwritten by moveFile.
                if (newFile.exists() && newFile.length() == file.length()) continue

                try {
                    if (moveFile(file, newFile)) {
                        moved++
                    } else {
                        failed++
                    }
                } catch (e: Exception) {
                    failed++
                    Log.w(TAG, "Move failed: ${file.name}: ${e.message}")
                }
            }
        }

        // Migrate credence.json + tvroom files from the previous root.
        try {
            // Only credence.json and tvroom-*.txt are taken from the old root itself. Other files
            // there stay where they are.
            val rootFiles = oldRoot.listFiles() ?: emptyArray()
            for (file in rootFiles) {
                if (!file.isFile) continue
                val isJson = file.name == "credence.json"
                val isTvroom = file.name.startsWith("tvroom-") && file.name.endsWith(".txt")
                if (!isJson && !isTvroom) continue

                val newFile = File(newRoot, file.name)
                // A stale source is dropped only when both copies are non-empty. An empty
                // destination is overwritten by the move, and an empty source with a non-empty
                // destination goes through moveFile, which replaces the destination.
                if (newFile.exists() && file.length() > 0 && newFile.length() > 0) {
                    // Destination already has content; the old copy is stale.
                    file.delete()
                    continue
                }
                // A false result here is not added to failed, so the final log undercounts
                // failures for root files.
                if (moveFile(file, newFile)) {
                    moved++
                    Log.d(TAG, "Migrated root file: ${file.name}")
                }
            }
        } catch (e: Exception) {
            Log.w(TAG, "Root files migration error: ${e.message}")
        }

        Log.d(TAG, "Migration complete: $moved moved, $failed failed")
    }


    /**
     * Move (ou copia-e-apaga quando renameTo falha entre volumes) um
     * arquivo do disco antigo para o novo. Best-effort: devolve false em
     * qualquer falha sem lançar.
     */
    private fun moveFile(src: File, dst: File): Boolean = try {
        if (src.renameTo(dst)) {
            true
        } else {
            // renameTo can fail just because the destination exists on some filesystems, so the
            // destination is deleted and the rename retried before falling back to a copy.
            if (dst.exists() && !dst.delete()) {
                Log.w(TAG, "Could not delete existing: ${dst.name}")
            }

            // Try rename again after deleting destination
            if (src.renameTo(dst)) {
                true
            } else {
                Log.w(TAG, "Rename failed, trying copy fallback...")
                // renameTo cannot cross volumes, so the fallback copies and then deletes the
                // source. The source is removed only after the lengths match, so a short copy
                // leaves the original intact.
                src.copyTo(dst, overwrite = true)

                if (dst.exists() && dst.length() == src.length()) {
                    src.delete()
                    Log.d(TAG, "Copy fallback successful")
                    true
                } else {
                    Log.e(TAG, "Copy verification failed")
                    false
                }
            }
        }
    } catch (e: Exception) {
        Log.e(TAG, "Move file failed: ${e.message}")
        false
    }

    // Persiste a raiz atual em PREF_STORAGE_ROOT; falhas só são logadas.
    private suspend fun rememberRoot(root: File) {
        try {
            prefs.setPref(PREF_STORAGE_ROOT, root.absolutePath)
        } catch (e: Exception) {
            Log.w(TAG, "não consegui registrar a raiz: ${e.message}")
        }
    }

    // ==================== PROGRESS HELPERS ====================

    private fun removeFileProgress(fileName: String) {
        // Read-copy-write rather than in-place mutation, so collectors of the StateFlow see a new
        // map and get an emission. Two concurrent callers can still overwrite each other's change,
        // because the read and the assignment are not atomic.
        _activeFileProgress.value = _activeFileProgress.value.toMutableMap().apply { remove(fileName) }
    }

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
            val failedPermanent = all.filter { it.status == FAILED_PERMANENT_STATUS }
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
            scope.launch { runDownloadWorker(workerId) }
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
            bytesDownloaded = downloaded,
            totalBytes = total
        )
        // Copies the map and assigns a new instance so the StateFlow sees a changed value;
        // mutating the current map in place would not emit. Entries for the same mediaId are
        // overwritten.
        val current = _activeFileProgress.value.toMutableMap()
        current[mediaId] = state
        _activeFileProgress.value = current
    }

    internal fun updateProgress() {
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

    suspend fun cleanupObsoleteFiles(activeMediaIds: List<String>, expiryDates: Map<String, String>) {
        withContext(Dispatchers.IO) {
            val allCached = dao.getAllMedia()
            
            // An empty manifest clears everything.
            if (activeMediaIds.isEmpty()) {
                Log.w(TAG, "🗑️ Manifest empty - clearing ALL cached media")
                // Returns without calling updateProgress, because clearAllDownloads resets the
                // progress flows itself.
                clearAllDownloads()
                return@withContext
            }

            var deletedCount = 0
            var preservedCount = 0
            // Parsed in the device's default locale and time zone, so expiry strings are read as
            // local wall-clock time. A new formatter is made per call, so it is never shared
            // between threads.
            val sdf = java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss", java.util.Locale.getDefault())
            val now = java.util.Date()

            for (cached in allCached) {
                // A plain List lookup, so each check scans every active id.
                if (cached.mediaId in activeMediaIds) continue

                val expiryStr = expiryDates[cached.mediaId]
                // Media outside the manifest is kept only while a parseable expiry lies in the
                // future. A missing, empty, unparseable or past expiry falls through to deletion.
                if (!expiryStr.isNullOrEmpty()) {
                    val expiryDate = try { sdf.parse(expiryStr) } catch (e: Exception) { null }
                    if (expiryDate != null && now.before(expiryDate)) {
                        preservedCount++
                        Log.d(TAG, "📅 Preserving scheduled media: ${cached.mediaId} (expires: $expiryStr)")
                        continue
                    }
                }

                // A failure on one item is logged and the loop moves on. If a step throws, the
                // later steps for that item are skipped, so its database row may remain.
                try {
                    val file = File(cached.filePath)
                    if (file.exists()) file.delete()
                    
                    deleteLayoutContentFiles(cached.mediaId)
                    dao.deleteMedia(cached.mediaId)
                    deletedCount++
                    Log.d(TAG, "🗑️ Deleted obsolete media: ${cached.mediaId}")
                } catch (e: Exception) {
                    Log.e(TAG, "Error cleaning up ${cached.mediaId}", e)
                }
            }
            
            Log.d(TAG, "Cleanup finished. Removed $deletedCount, preserved $preservedCount scheduled items.")
            updateProgress()
        }
    }



    private fun validateDownloadedSize(item: MediaItem, downloadedSize: Long, headerSize: Long): Boolean {
        if (downloadedSize == 0L) {
            Log.w(TAG, "Downloaded 0 bytes for ${item.id}")
            return false
        }
        
        val expected = item.fileSize ?: 0L
        // With no API size, any non-zero download passes unless a positive header size disagrees
        // beyond tolerance.
        if (expected == 0L) {
            if (headerSize > 0) {
                // Tolerance: 5% of the header size, at least 4 KB
                val tolerance = (headerSize * 0.05).toLong().coerceAtLeast(4096L)
                if (downloadedSize != headerSize && kotlin.math.abs(downloadedSize - headerSize) > tolerance) {
                    Log.w(TAG, "Size mismatch with header: expected=$headerSize, got=$downloadedSize")
                    return false
                }
            }
            return true 
        }

        // Tolerance: 10% of the API size, at least 10 KB
        val tolerance = (expected * 0.10).toLong().coerceAtLeast(10240L)
        val diff = kotlin.math.abs(downloadedSize - expected)
        
        if (diff > tolerance) {
            // Accept when the size matches the header even though it differs from the API size
            if (headerSize > 0 && downloadedSize == headerSize) {
                Log.w(TAG, "Size mismatch with API ($expected) but matches header ($headerSize). Accepting.")
                return true
            }
            
            Log.w(TAG, "Size validation failed: api=$expected, header=$headerSize, downloaded=$downloadedSize")
            return false
        }
        return true
    }



    /**
     * Delete all downloaded and cached files and reset the download state.
     */
    suspend fun clearAllDownloads(): Int {
        return withContext(Dispatchers.IO) {
            Log.w(TAG, "🗑️ CLEARING ALL DOWNLOADS")
            try {
                // Step 1: Clear queues
                pendingMutex.withLock {
                    pendingItems.clear()
                    priorityIds = emptyList()
                }
                processingMutex.withLock {
                    processingIds.clear()
                }

                // Step 2: Delete files
                val allMedia = dao.getAllMedia()
                allMedia.forEach { 
                    try { File(it.filePath).delete() } catch (e: Exception) {
                        Log.e(TAG, "Error deleting file: ${it.filePath}", e)
                    }
                }
                
                // 2b. Clear Layout Contents
                try {
                    val layoutsDir = MediaStorage.getLayoutsDir(context)
                    // Only top-level entries are deleted. File.delete fails on a non-empty
                    // directory and returns false without throwing.
                    layoutsDir.listFiles()?.forEach { it.delete() }
                } catch (e: Exception) {
                    Log.e(TAG, "Error clearing layout contents", e)
                }
                
                // Step 3: Clear Database
                dao.deleteAllMedia()
                
                // Step 4: Reset state
                _activeFileProgress.emit(emptyMap())
                _downloadProgress.emit(DownloadProgress(0, 0, 0, 0f))
                _activeDownloads.emit(0)
                
                Log.d(TAG, "✅ All downloads cleared")
            } catch (e: Exception) {
                Log.e(TAG, "Error clearing downloads", e)
            }
        }
    }

    fun getReporter(): DownloadStatusReporter = reporter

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
        if (cached.status == FAILED_PERMANENT_STATUS) {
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
            // retryCount is cleared so no pending back-off is left on a record that is now
            // completed.
            dao.saveMedia(cached.copy(status = "completed", retryCount = 0))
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
                // Items at or past MAX_RETRIES + MAX_NETWORK_RETRIES (30) are left alone, so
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


    /**
     * Overall download state: running downloads, queue and completion counts, and mean progress.
     */
    data class DownloadProgress(
        val activeDownloads: Int,
        val totalPending: Int,
        val totalCompleted: Int,
        val averageProgress: Float
    )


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
    internal fun getCurrentConcurrentLimit(): Int {
        return if (isPlaybackMode) PLAYBACK_MODE_CONCURRENT_DOWNLOADS else MAX_CONCURRENT_DOWNLOADS
    }

    /**
     * Waits until at least [minCount] of the given items are ready to play: downloaded files that
     * exist and are not empty, YouTube urls, and layouts with their JSON.
     *
     * @param medias The media items to check
     * @param minCount Number of ready items required before returning true
     * @param timeoutMs Maximum time to wait
     * @return true once the minimum is reached, or at the timeout if at least one file is there
     */
    suspend fun waitForMinimumDownloads(
        medias: List<MediaItem>,
        minCount: Int,
        timeoutMs: Long
    ): Boolean {
        val startTime = System.currentTimeMillis()
        // Capped at the list size, so an empty list gives a target of 0 and returns true on the first
        // pass when timeoutMs is positive.
        val targetCount = minCount.coerceAtMost(medias.size)
    
        Log.d(TAG, "⏳ Waiting for minimum $targetCount downloads (of ${medias.size} total)...")
    
        // Polls every 500 ms until the wall-clock timeout. A timeoutMs of 0 or less skips the loop.
        while (System.currentTimeMillis() - startTime < timeoutMs) {
            var downloadedCount = 0
            medias.forEach { media ->
                val cached = dao.getMedia(media.id)
            
                // A "completed" status alone is not enough. The file must exist and be non-empty.
                if (cached?.status == "completed" && File(cached.filePath).exists() && File(cached.filePath).length() > 0) {
                    downloadedCount++
                }
            
                // Matching URLs are counted without any cached file.
                if (media.url.contains("youtube.com") || media.url.contains("youtu.be")) {
                    downloadedCount++
                }

                if (media.moduleId == 101) {
                    if (!media.layoutJson.isNullOrEmpty() && media.layoutJson.length > 100) {
                        downloadedCount++
                    }
                }
            }
        
            if (downloadedCount >= targetCount) {
                Log.d(TAG, "✅ Got $downloadedCount/$targetCount files in ${(System.currentTimeMillis() - startTime) / 1000}s. Ready to play!")
                return true
            }
        
            // Logs only in the first second of each 5 s window, about twice per window at 500 ms
            // polling.
            if ((System.currentTimeMillis() - startTime) % 5000 < 1000) {
                Log.d(TAG, "⏳ Progress: $downloadedCount/$targetCount downloaded...")
            }
        
            delay(500)
        }
    
        // After the timeout, only files on disk count. One finished file is still enough to return
        // true.
        val finalCount = medias.count { media ->
            val cached = dao.getMedia(media.id)
            cached?.status == "completed" && File(cached.filePath).exists() && File(cached.filePath).length() > 0
        }
        Log.w(TAG, "⏰ Timeout! Got $finalCount/$targetCount files.")
        return finalCount > 0
    }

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
            Log.d(TAG, "✅ Initialized. Storage: ${STORAGE_DIR.absolutePath} (${MediaStorage.getStorageMode()})")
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
}
