package com.selronix.player.monitoring

/**
 * Media currently being played.
 */
data class MediaInfo(
    val id: String,
    val name: String,
    val type: String,
    val playlistIndex: Int = 0,
    val playlistSize: Int = 0,
    val positionMs: Long = 0,
    val durationMs: Long = 0,
    val isBuffering: Boolean = false,
    val source: String = "local",
    val startedAt: Long = 0
)
