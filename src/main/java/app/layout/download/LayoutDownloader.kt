package app.layout.download

import android.content.Context
import app.device.AppPreferences
import app.device.MediaStorage
import com.google.gson.Gson
import com.selronix.player.layout.models.AreaContent
import com.selronix.player.layout.models.Layout
import com.selronix.player.util.SslHelper
import java.io.File
import java.io.FileOutputStream
import java.security.MessageDigest
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.supervisorScope
import kotlinx.coroutines.withContext
import okhttp3.Request

class LayoutDownloader(private val context: Context) {

    /**
     * Shared by every download. The 90-second read timeout bounds a stalled body read, not the
     * whole transfer.
     */
    private val httpClient = SslHelper.newLongClientBuilder()
        .readTimeout(90, TimeUnit.SECONDS)
        .build()
    private val gson = Gson()
    private val prefs = AppPreferences(context)

    /**
     * With these values a task makes at most three attempts, waiting 2000 ms after the first and
     * 4000 ms after the second.
     */
    private val maxRetries = 3
    private val retryDelayMs = 2000L

    /**
     * The SupervisorJob keeps one failed cleanup coroutine from cancelling the others. This scope
     * is used only by scheduleCleanup.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * How long superseded cache files are kept before scheduleCleanup deletes them.
     */
    private val cacheMaxAgeMs = 10 * 60 * 1000L // 10 minutes

    // Network connectivity check callback
    private var connectivityCheck: (() -> Boolean)? = null

    /**
     * cacheDir is a computed getter, so it can be read here even though it is declared below. A
     * leftover .tmp file from an interrupted downloadFile is removed once it is older than one
     * hour.
     */
    init {
        if (!cacheDir.exists()) cacheDir.mkdirs()
        // Clean up any old temp files
        cleanupTempFiles()
    }

    /**
     * Evaluated on every access, so every method reads whatever directory MediaStorage currently
     * reports.
     */
    private val cacheDir: File
        get() = MediaStorage.getLayoutsDir(context)

    /**
     * Limpa arquivos temporários (.tmp) antigos
     */
    private fun cleanupTempFiles() {
        try {
            // listFiles returns null when the directory can't be listed. In that case the method
            // simply returns.
            val tempFiles = cacheDir.listFiles()?.filter { it.name.endsWith(".tmp") } ?: return
            var cleaned = 0
            for (file in tempFiles) {
                // Remove temp files older than 1 hour
                if (System.currentTimeMillis() - file.lastModified() > 60 * 60 * 1000L) {
                    if (file.delete()) {
                        cleaned++
                    }
                }
            }
            if (cleaned > 0) {
                android.util.Log.d("LayoutDownloader", "🧹 Cleaned $cleaned old temp files")
            }
        } catch (e: Exception) {
            android.util.Log.e("LayoutDownloader", "Error cleaning temp files", e)
        }
    }

    /**
     * Schedule cache cleanup for stale files of the same media and area
     */
    private fun scheduleCleanup(mediaId: String, areaName: String, currentFilename: String) {
        try {
            // The trailing underscore stops area "content_3_1" from matching files of
            // "content_3_10". Temp files are excluded so an in-progress download is never
            // scheduled for deletion.
            val prefix = "${mediaId}_${areaName}_"
            val staleFiles = cacheDir.listFiles { _, name ->
                name.startsWith(prefix) && name != currentFilename && !name.endsWith(".tmp")
            }?.toList() ?: return

            if (staleFiles.isEmpty()) return

            // The list is taken now but deleted after cacheMaxAgeMs, so a file that is still
            // playing keeps working until then. Deletion errors are ignored per file.
            scope.launch {
                delay(cacheMaxAgeMs)
                for (file in staleFiles) {
                    try {
                        if (file.exists()) {
                            file.delete()
                        }
                    } catch (e: Exception) {}
                }
            }
        } catch (e: Exception) {
            android.util.Log.w("LayoutDownloader", "Cleanup failed: ${e.message}")
        }
    }

    /**
     * Faz download de um arquivo com retry automático (até 3 tentativas)
     */
    private suspend fun downloadWithRetry(
        task: DownloadTask,
        forceRedownload: Boolean
    ): Boolean {
        // Content without a URL is reported as failed. In practice this doesn't happen, because
        // downloadLayoutContents only queues non-empty URLs.
        val sourceUrl = task.content.url ?: return false
        val mediaId = task.mediaId
        val areaName = task.suffix

        // Extract extension
        val ext = if (task.content.isWeb) {
            "html"
        } else {
            val clean = sourceUrl.substringBefore('#').substringBefore('?')
            val seg = clean.substringAfterLast('/')
            val e = seg.substringAfterLast('.', "").lowercase()
            if (e.length in 2..5 && e.all { it.isLetterOrDigit() }) e else "dat"
        }

        // Filename format: mediaId_areaName_MD5(sourceUrl).ext
        val uniqueFilename = "${mediaId}_${areaName}_${md5(sourceUrl)}.$ext"
        // The MD5 of the URL is part of the name, so a changed URL for the same area writes a new
        // file rather than overwriting the one being played.
        val destination = File(cacheDir, uniqueFilename)

        // Check if file already exists and is valid
        if (destination.exists() && destination.length() > 0) {
            // Force re-download for HTML/WEB content when layout has been updated
            if (forceRedownload && task.content.isWeb) {
                android.util.Log.d("LayoutDownloader", "🔄 Force re-downloading WEB content (layout updated): $sourceUrl")
                // The URL is pointed at the existing copy before re-downloading. If every attempt
                // fails, the area still plays the old file.
                task.content.url = "file://${destination.absolutePath}"
                // Continue to download below
            } else {
                task.content.url = "file://${destination.absolutePath}"
                return true
            }
        }

        // Schedule cleanup for old files
        scheduleCleanup(mediaId, areaName, uniqueFilename)

        var lastException: Exception? = null

        // When the network wait fails, return@repeat moves straight to the next attempt and skips
        // the backoff delay. Each attempt can therefore take up to the waitForNetwork timeout.
        repeat(maxRetries) { attempt ->
            // Check network before attempting download
            if (!waitForNetwork()) {
                android.util.Log.w("LayoutDownloader", "⚠️ No network for layout content $sourceUrl (attempt ${attempt + 1}/$maxRetries)")
                lastException = Exception("No network connectivity")
                return@repeat
            }
            try {
                val success = downloadFile(sourceUrl, uniqueFilename, destination, task.content)
                if (success) {
                    return true
                } else {
                    android.util.Log.w("LayoutDownloader", "⚠️ Download failed for $sourceUrl (attempt ${attempt + 1}/$maxRetries)")
                }
            } catch (e: Exception) {
                android.util.Log.e("LayoutDownloader", "❌ Error downloading $sourceUrl (attempt ${attempt + 1}/$maxRetries): ${e.message}")
                lastException = e
            }

            // This is linear backoff, and no delay follows the last attempt.
            if (attempt < maxRetries - 1) {
                val delayMs = retryDelayMs * (attempt + 1)
                delay(delayMs)
            }
        }

        // Also reached when downloadFile returned false without throwing. In that case
        // lastException may be null or left over from an earlier attempt.
        android.util.Log.e("LayoutDownloader", "❌ All $maxRetries attempts failed for $sourceUrl: ${lastException?.message}")
        // A forced re-download that failed still has its previous copy to play.
        return destination.exists() && destination.length() > 0
    }

    /**
     * Faz download de todos os conteúdos de um layout com verificação de sucesso
     * Retorna null quando a taxa de sucesso fica abaixo do mínimo exigido
     */
    suspend fun downloadLayoutContents(
        layout: Layout,
        layoutIdSuffix: String,
        layoutId: String,
        forceRedownload: Boolean
    ): String? = withContext(Dispatchers.IO) {
        android.util.Log.d("LayoutDownloader", "🎨 Processing layout contents for $layoutId")

        val tasks = mutableListOf<DownloadTask>()

        for (area in layout.areas) {
            area.contents.forEachIndexed { index, content ->
                val shouldDownload = content.isVideo || content.isImage ||
                        content.isWeb ||
                        (content.isFabric && !content.url.isNullOrEmpty())
                if (shouldDownload && !content.url.isNullOrEmpty() && !content.url!!.startsWith("file://")) {
                    tasks.add(DownloadTask(content, layoutId,
                        "content_${area.areaId}_$index"))
                }
            }
        }

        // Returns layoutIdSuffix unchanged instead of JSON when there is nothing to fetch.
        if (tasks.isEmpty()) {
            android.util.Log.d("LayoutDownloader", "📝 No external content to download for $layoutId")
            return@withContext layoutIdSuffix
        }

        val videoCount = tasks.count { it.content.isVideo }
        val imageCount = tasks.count { it.content.isImage }
        val webCount = tasks.count { it.content.isWeb }
        android.util.Log.d("LayoutDownloader", "📥 Downloading ${tasks.size} content items for $layoutId (videos=$videoCount, images=$imageCount, web/html=$webCount)")

        // Check network before starting downloads
        if (!waitForNetwork()) {
            android.util.Log.e("LayoutDownloader", "❌ No network available for layout $layoutId. Will retry individual files.")
            // Don't fail immediately - let individual retries handle it
        }

        // Download files com contadores de sucesso/falha
        var successCount = 0
        val failedUrls = mutableListOf<String>()

        try {
            // supervisorScope keeps one failing async from cancelling its siblings. Each async
            // also catches its own exceptions and reports false.
            supervisorScope {
                // Batches of three run in parallel, but a batch starts only after the previous one
                // has completed in full.
                tasks.chunked(3).forEach { chunk ->
                    val deferredTasks = chunk.map { task ->
                        async {
                            try {
                                Pair(task, downloadWithRetry(task, forceRedownload))
                            } catch (e: Exception) {
                                android.util.Log.e("LayoutDownloader", "Error downloading ${task.content.url}: ${e.message}")
                                Pair(task, false)
                            }
                        }
                    }

                    // The counters are updated here, after awaitAll, in the parent coroutine, so
                    // the parallel tasks never touch them.
                    val results = deferredTasks.awaitAll()
                    for ((task, success) in results) {
                        if (success) {
                            successCount++
                        } else {
                            failedUrls.add(task.content.url ?: "unknown")
                        }
                    }
                }
            }
        } catch (e: Exception) {
            android.util.Log.e("LayoutDownloader", "Error in parallel download: ${e.message}")
        }

        val totalCount = tasks.size
        // The result is a Float in the range 0..1, for example 3 of 20 gives 0.15.
        val successRate = if (totalCount > 0) successCount.toFloat() / totalCount else 1f

        // Tolerância depende do tamanho do layout:
        // Para layouts pequenos (até 5 itens): exige pelo menos 1 sucesso
        // Para layouts médios (6-15 itens): exige pelo menos 20% de sucesso
        // Para layouts grandes (16+ itens): exige pelo menos 15% de sucesso
        val requiredSuccessRate = when {
            // For five or fewer items the threshold is 0 once one item succeeds, and 1 otherwise.
            // So 0 of 4 fails (0 < 1), while 1 of 4 passes.
            totalCount <= 5 -> if (successCount >= 1) 0f else 1f  // Para poucos itens, exige pelo menos 1 sucesso
            totalCount <= 15 -> 0.2f
            else -> 0.15f
        }

        android.util.Log.d("LayoutDownloader", "📊 Layout $layoutId: $successCount/$totalCount successful (${(successRate * 100).toInt()}%)")

        // For example, 10 items with 2 successes gives 0.2, which is not below 0.2 and passes. 20
        // items with 2 successes gives 0.1 < 0.15 and returns null.
        if (successRate < requiredSuccessRate) {
            android.util.Log.e("LayoutDownloader", "❌ Layout download failed for $layoutId. Rate: ${(successRate * 100).toInt()}% < ${(requiredSuccessRate * 100).toInt()}%")
            if (failedUrls.isNotEmpty()) {
                android.util.Log.e("LayoutDownloader", "   Failed URLs: ${failedUrls.take(5).joinToString()}")
            }
            return@withContext null // Falha
        }

        // Sucesso suficiente - retorna dados do layout com URLs atualizadas para caminhos locais
        if (failedUrls.isNotEmpty()) {
            android.util.Log.w("LayoutDownloader", "⚠️ Layout $layoutId partially downloaded. Failed: ${failedUrls.size}")
        }

        // The layout object is serialized after downloadFile has rewritten its contents' URLs in
        // place. Failed items keep their remote URL, and forced WEB re-downloads that failed keep
        // the previous local path.
        val wrapper = mapOf("layouts" to listOf(layout))
        return@withContext gson.toJson(wrapper)
    }

    private fun downloadFile(
        sourceUrl: String,
        uniqueFilename: String,
        destination: File,
        content: AreaContent
    ): Boolean {
        val request = Request.Builder()
            .url(sourceUrl)
            .header("User-Agent", "SignageApp-Android/2.0")
            .build()

        // This is a blocking call and can throw on connection or timeout errors. downloadWithRetry
        // catches those and counts them as a failed attempt.
        val response = httpClient.newCall(request).execute()
        try {
            if (!response.isSuccessful) {
                return false
            }

            // Writing to a .tmp sibling first means the destination is only ever replaced by a
            // complete, non-empty file.
            val body = response.body ?: return false

            // Create temp file first
            val tempFile = File(cacheDir, "$uniqueFilename.tmp")

            // Download to temp
            FileOutputStream(tempFile).use { output ->
                body.byteStream().use { input ->
                    input.copyTo(output)
                }
            }

            // Verify download
            if (tempFile.length() == 0L) {
                tempFile.delete()
                return false
            }

            // Atomic/Robust rename
            val success = if (tempFile.renameTo(destination)) {
                true
            } else {
                try {
                    // If the rename fails, for example because the destination already exists on
                    // some filesystems, the temp file is copied over the destination and then
                    // removed.
                    tempFile.copyTo(destination, overwrite = true)
                    tempFile.delete()
                    true
                } catch (e: Exception) {
                    tempFile.delete()
                    false
                }
            }

            if (success) {
                // Update AreaContent URL to point to local file
                content.url = "file://${destination.absolutePath}"
            }
            return success
        } finally {
            // Runs on every exit path, including the early returns and exceptions thrown while
            // copying.
            response.close()
        }
    }

    /**
     * Produces a 32-character lowercase hex name part. If the digest can't be created, the decimal
     * String.hashCode is used instead.
     */
    private fun md5(input: String): String {
        return try {
            val md = MessageDigest.getInstance("MD5")
            val digest = md.digest(input.toByteArray(Charsets.UTF_8))
            digest.joinToString("") { "%02x".format(it) }
        } catch (e: Exception) {
            input.hashCode().toString()
        }
    }

    /**
     * Compares newHash with the value stored under "layout_updated_<layoutId>", which
     * markLayoutUpdated writes.
     */
    suspend fun hasLayoutChanged(layoutId: String, newHash: String): Boolean {
        val cachedHash = prefs.getPrefOrDefault("layout_updated_$layoutId", "")
        return cachedHash != newHash
    }

    /**
     * A null eTag leaves the stored value as it was, so hasLayoutChanged keeps comparing against
     * the previous one.
     */
    suspend fun markLayoutUpdated(layoutId: String, eTag: String?) {
        if (eTag != null) {
            prefs.setPref("layout_updated_$layoutId", eTag)
        }
    }

    /**
     * Passing null disables the check. waitForNetwork then reports the network as available
     * without probing.
     */
    fun setConnectivityCheck(check: (() -> Boolean)?) {
        this.connectivityCheck = check
    }

    /**
     * Waits for network connectivity with exponential backoff.
     * Returns true if network is available within timeout, false otherwise.
     */
    private suspend fun waitForNetwork(timeoutMs: Long = 15000L): Boolean {
        // The check is probed once right away. If that probe fails, the method polls with growing
        // delays until the timeout.
        val check = connectivityCheck ?: return true // If no check set, assume network is OK
        if (check()) return true

        val startTime = System.currentTimeMillis()
        var currentDelay = 1000L
        while (System.currentTimeMillis() - startTime < timeoutMs) {
            delay(currentDelay)
            // The delays grow 1000, 2000, 4000, 5000, 5000 ms. The loop condition is tested before
            // each sleep, so the last probe can happen about 17 s after startTime, past the 15 s
            // default.
            currentDelay = (currentDelay * 2).coerceAtMost(5000L)
            if (check()) {
                android.util.Log.d("LayoutDownloader", "🌐 Network available after ${System.currentTimeMillis() - startTime}ms wait")
                return true
            }
        }
        android.util.Log.w("LayoutDownloader", "⚠️ Network not available after ${timeoutMs}ms wait")
        return false
    }

    /**
     * Classe interna para representar uma tarefa de download
     */
    private data class DownloadTask(
        val content: AreaContent,
        val mediaId: String,
        val suffix: String
    )
}
