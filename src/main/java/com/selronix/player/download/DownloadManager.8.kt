package com.selronix.player.download

import android.content.Context
import android.util.Log
import com.selronix.player.persistence.AppDao
import com.selronix.player.sync.api.MediaItem
import app.device.MediaStorage
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

class DownloadManager(
    private val context: Context,
    private val dao: AppDao,
    private val scope: CoroutineScope
) {
    companion object {
        private const val TAG = "DownloadManager"
    }

    private val _activeDownloads = MutableStateFlow(0)

    private val _downloadProgress = MutableStateFlow(DownloadProgress(0, 0, 0, 0f))

    private val _activeFileProgress = MutableStateFlow(
        emptyMap<String, FileDownloadProgress>()
    )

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


    private val pendingItems = mutableListOf<MediaItem>()
    private val pendingMutex = Mutex()
    private var priorityIds = listOf<String>()
    private val processingIds = mutableSetOf<String>()
    private val processingMutex = Mutex()
    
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
}
