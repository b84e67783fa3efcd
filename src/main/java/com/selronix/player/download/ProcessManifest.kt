/*
 * Sorts each manifest item into one of four counters: already processing, queued, already valid or
 * permanently failed. An item whose id is in processingIds is skipped; otherwise needsUpdate
 * decides between queueing it and treating it as valid. A cached permanent failure is queued again
 * only if a retry is still permitted. Afterwards the counts and elapsed time are logged, and
 * workers start only if something was queued.
 */
package com.selronix.player.download

import android.util.Log
import com.selronix.player.sync.api.MediaItem
import kotlinx.coroutines.sync.withLock

/**
 * Processa manifesto
 */
internal suspend fun DownloadManager.processManifestCoroutine(medias: List<MediaItem>, startTime: Long) {
    var queued = 0
    var alreadyValid = 0
    var alreadyInQueue = 0
    var alreadyFailed = 0

    medias.forEach { item ->
        try {
            // ✅ Verificar através do Mutex (thread-safe)
            val isProcessingNow = processingMutex.withLock {
                processingIds.contains(item.id)
            }

            if (isProcessingNow) {
                alreadyInQueue++
                return@forEach
            }

            val needsUpdateCheck = needsUpdate(item)

            if (needsUpdateCheck) {
                val existingCache = dao.getMedia(item.id)

                if (existingCache?.status == "failed_permanent") {
                    // A retry needs a network and a retryCount below the summed limits; otherwise
                    // the item stays failed and is not queued.
                    val canRetry = isNetworkAvailable() && existingCache.retryCount < MAX_RETRIES + MAX_NETWORK_RETRIES

                    if (!canRetry) {
                        alreadyFailed++
                        return@forEach
                    }

                    Log.d("DownloadManager", "🔄 Resetting permanent failure for ${item.id} (network now available)")
                    dao.saveMedia(existingCache.copy(status = "pending_retry"))
                }

                // ✅ Adicionar à fila
                addToQueue(item)
                queued++
            } else {
                alreadyValid++

                val cache = dao.getMedia(item.id)
                // Only completed cache entries are reported as successes; other valid items are
                // just counted.
                if (cache?.status == "completed") {
                    reporter.reportSuccess(item.id)
                }
            }

        } catch (e: Exception) {
            // A failing item is logged without being counted, and the loop moves on to the next
            // item.
            Log.e("DownloadManager", "Error processing item ${item.id}", e)
        }
    }

    val elapsed = System.currentTimeMillis() - startTime
    Log.d("DownloadManager", "📊 Manifest processed in ${elapsed}ms: " +
            "queued=$queued, valid=$alreadyValid, processing=$alreadyInQueue, failed=$alreadyFailed")

    if (queued > 0) {
        ensureWorkersRunning()
    }
}
