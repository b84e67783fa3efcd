package sync

import android.os.SystemClock

/** When a layout's video last moved on (elapsedRealtime), reported by LayoutPlayerView. */
object PlaybackSync {
    /**
     * Written on one thread and read on another; elapsedRealtime is unaffected by wall-clock
     * changes.
     */
    @Volatile
    var lastProgressAt = 0L
        private set

    fun reportPlaybackProgress() {
        lastProgressAt = SystemClock.elapsedRealtime()
    }
}
