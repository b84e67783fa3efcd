package com.selronix.player.playback

import androidx.annotation.OptIn
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.analytics.AnalyticsListener

/**
 * Watches the players' dropped video frames and calls [onHighDropRate] with the rate (frames per
 * second) when it reaches [HIGH_DROP_RATE_FPS].
 */
@OptIn(UnstableApi::class)
class VideoAnalyticsListener(
    private val tag: String,
    private val onHighDropRate: (Float) -> Unit
) : AnalyticsListener {

    override fun onDroppedVideoFrames(eventTime: AnalyticsListener.EventTime, droppedFrames: Int, elapsedMs: Long) {
        // A zero interval would divide by zero; such a report is ignored.
        if (elapsedMs <= 0) return
        // 3 frames dropped in 500 ms gives 6 fps, which reaches the 5 fps threshold.
        val dropRate = droppedFrames * 1000f / elapsedMs
        android.util.Log.d(tag, "Frames perdidos: $droppedFrames em ${elapsedMs}ms")
        if (dropRate >= HIGH_DROP_RATE_FPS) onHighDropRate(dropRate)
    }

    companion object {
        const val HIGH_DROP_RATE_FPS = 5f
    }
}
