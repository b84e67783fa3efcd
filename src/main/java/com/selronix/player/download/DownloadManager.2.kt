package com.selronix.player.download

import android.util.Log
import com.selronix.player.monitoring.RemoteLogger
import com.selronix.player.persistence.AppDao
import com.selronix.player.persistence.MediaCache
import com.selronix.player.sync.DownloadStatusReporter
import com.selronix.player.sync.api.MediaItem
import java.io.File
import java.io.FileOutputStream
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import okhttp3.Request

/**
 * Download flow for one item: fetch into a ".tmp" file beside the final file, verify size, content
 * and checksum, then move it into place and mark the cache row "completed". Failures carry the
 * bytes present before the body was read into handleDownloadError.
 */
class DownloadManager(
    internal val dao: AppDao,
    internal val reporter: DownloadStatusReporter,
    internal val MAX_RETRIES: Int,
    internal val DEFAULT_FILE_SIZE_ESTIMATE: Long
) {
    private val bestProgress = ConcurrentHashMap<String, Pair<Long, Long>>()
    private val serverRetryAfterMs = ConcurrentHashMap<String, Long>()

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
                    dao.saveMedia(cache.copy(state = "failed_permanent", retryCount = MAX_RETRIES))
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
                                downloadedSize = downloaded,
                                lastProgressBytes = downloaded,
                                lastProgressAt = now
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
                        downloadedSize = finalSize,
                        lastProgressBytes = finalSize,
                        lastProgressAt = System.currentTimeMillis()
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
                    totalSize = tempSize,
                    downloadedSize = tempSize,
                    state = "completed",
                    checksum = actualHash ?: item.checksum,
                    retryCount = 0,
                    lastProgressBytes = 0L,
                    lastProgressAt = 0L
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
            reporter.reportSuccess(item.id, fileSize = tempSize)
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
}
