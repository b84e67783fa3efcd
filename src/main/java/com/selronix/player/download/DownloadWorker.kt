package com.selronix.player.download

import android.util.Log
import com.selronix.player.sync.api.MediaItem
import java.util.concurrent.CancellationException
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * Worker coroutine loop for DownloadManager.
 *
 * Each worker:
 * 1. Waits for a signal or 30 s timeout.
 * 2. Calls [getNextItem] to take the next pending item.
 * 3. Acquires [DownloadManager.downloadSemaphore] (one slot).
 * 4. Runs [DownloadManager.downloadSuccess] with a size-based timeout and, on timeout,
 *    [DownloadManager.handleDownloadError].
 * 5. Releases the slot and signals the workers again if items are still pending.
 */

/**
 * Main worker loop coroutine.
 * Runs indefinitely until its coroutine is cancelled.
 */
internal suspend fun DownloadManager.runDownloadWorker(workerId: Int) {
    Log.d("DownloadManager", "Worker #$workerId started")
    while (true) {
        try {
            workerCycle()
        } catch (e: Exception) {
            // Rethrow cancellation so cancelling the coroutine ends the loop instead of being
            // logged and retried.
            if (e is CancellationException) throw e
            Log.e("DownloadManager", "Worker #$workerId error", e)
            // The pause keeps a repeatedly failing cycle from spinning at full speed.
            kotlinx.coroutines.delay(1000)
        }
    }
}

/**
 * One iteration of the worker loop:
 * 1. Wait for a signal (up to 30 s) or immediately proceed if one was already sent.
 * 2. Back-pressure: if at capacity, sleep and return.
 * 3. Pick next item; if none, return.
 * 4. Process that item via [processItem].
 */
private suspend fun DownloadManager.workerCycle() {
    // Wait for a signal (or timeout) before trying to pick up work
    kotlinx.coroutines.withTimeoutOrNull(30_000) {
        // The timeout lets a worker recheck the queue even if a signal is never sent.
        downloadSignal.receive()
    }

    // Back-pressure: don't exceed the concurrency limit
    if (activeDownloadCount.get() >= getCurrentConcurrentLimit()) {
        kotlinx.coroutines.delay(if (isPlaybackMode) 2000L else 500L)
        return
    }

    val item = getNextItem() ?: return
    processItem(item)
}

/**
 * Processes a single [item]:
 *  - Acquires a semaphore slot
 *  - Runs [downloadSuccess] or [handleDownloadError]
 *  - Releases the slot and signals for more work
 */
private suspend fun DownloadManager.processItem(item: MediaItem) {
    // Atomic check-and-add under mutex
    processingMutex.withLock {
        if (processingIds.contains(item.id)) {
            Log.d("DownloadManager", "⏭️ Skipping ${item.id} (already processing)")
            // Returning from inside withLock still releases the mutex, so an id being handled by
            // another worker is skipped without blocking.
            return
        }
        processingIds.add(item.id)
    }

    downloadSemaphore.acquire()
    val count = activeDownloadCount.incrementAndGet()

    // Guard against over-scheduling
    if (count > getCurrentConcurrentLimit()) {
        // Undo the semaphore slot, count and id claim taken above, so an over-limit attempt leaves
        // no trace except the requeued item.
        activeDownloadCount.decrementAndGet()
        downloadSemaphore.release()
        processingMutex.withLock { processingIds.remove(item.id) }
        // Return item to queue head so it gets retried when a slot opens
        pendingMutex.withLock { pendingItems.add(0, item) }
        kotlinx.coroutines.delay(if (isPlaybackMode) 2000L else 500L)
        return
    }

    try {
        updateProgress()
        val fileSize = item.fileSize ?: DEFAULT_FILE_SIZE_ESTIMATE
        val timeoutMs = calculateDynamicTimeout(fileSize)
        // Integer division rounds down, so 90_000 ms is logged as 1min.
        val timeoutMin = timeoutMs / 60_000
        Log.d("DownloadManager", "⏱️ Download timeout for ${item.id}: ${timeoutMin}min (file size: ${fileSize / 1024 / 1024}MB)")
        val result = kotlinx.coroutines.withTimeoutOrNull(timeoutMs) {
            downloadSuccess(item)
        }
        // withTimeoutOrNull yields null when the time limit elapses; its block is cancelled at
        // that point.
        if (result == null) {
            Log.e("DownloadManager", "⏰ Download timeout: ${item.id} after ${timeoutMin}min")
            handleDownloadError(item, Exception("Download timeout after ${timeoutMin}min"))
        }
    } finally {
        // Runs on success, timeout, error and cancellation, so the slot, count and id are always
        // released.
        activeDownloadCount.decrementAndGet()
        // NonCancellable: a cancelled worker still waits for the lock, or the slot would be lost.
        withContext(NonCancellable) { processingMutex.withLock { processingIds.remove(item.id) } }
        downloadSemaphore.release()
        updateProgress()
        // Signal the workers to look for more items immediately
        if (pendingMutex.withLock { pendingItems.isNotEmpty() }) {
            // trySend never suspends inside finally; a signal already waiting is enough to wake a
            // worker.
            downloadSignal.trySend(Unit)
        }
    }
}
