package com.selronix.player.download

import android.util.Log
import com.selronix.player.sync.api.MediaItem
import java.io.File
import kotlinx.coroutines.delay

private const val TAG = "DownloadManager"

suspend fun DownloadManager.waitForMinimumDownloads(
    minCount: Int, 
    medias: List<MediaItem>, 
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
