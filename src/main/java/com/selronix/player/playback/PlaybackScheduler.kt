package com.selronix.player.playback

import android.util.Log
import com.selronix.player.persistence.AppDao
import com.selronix.player.persistence.OfflineView
import com.selronix.player.sync.api.MediaItem
import app.device.TimeZoneProvider
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import parser.LayoutParser
import java.io.File

/**
 * Plays the playlist in turn: each item that the schedule allows now and that is downloaded goes
 * to MediaRenderer, and the next starts when it completes. The playlist is read again before each
 * item, so a changed manifest is picked up. Each finished item is stored as a view (proof of play).
 */
class PlaybackScheduler(
    private val scope: CoroutineScope,
    private val renderer: MediaRenderer,
    private val playlistManager: PlaylistManager,
    private val dao: AppDao,
) {
    /** Called when nothing at all is downloaded yet, so there is nothing to wait for here. */
    var onNothingDownloaded: (() -> Unit)? = null

    /** Called when an item starts (item, its kind: video, image, html, layout or youtube, position in the playlist, playlist size). */
    var onItemStarted: ((MediaItem, String, Int, Int) -> Unit)? = null

    /** Called when the current item has played to its end, with the ms it played. */
    var onItemFinished: ((Long) -> Unit)? = null

    /** Called when the current item could not play, with the reason; the next one follows. */
    var onItemFailed: ((String) -> Unit)? = null

    private var current: MediaItem? = null
    private var startedAt = 0L
    private var paused = false
    private var completedWhilePaused = false
    /**
     * Each playNext or reload takes a new number; callbacks of an older play compare theirs with
     * it and do nothing once it has moved on.
     */
    private var generation = 0

    fun start() = playNext()

    fun pause() {
        paused = true
        renderer.pause()
    }

    fun resume() {
        paused = false
        renderer.resume()
        // Only when an item ended during the pause is the next one started here; otherwise the
        // paused item just goes on.
        if (completedWhilePaused) {
            completedWhilePaused = false
            playNext()
        }
    }

    fun togglePause() = if (paused) resume() else pause()

    fun isPaused(): Boolean = paused

    /** Plays the current item again from its start; false when nothing is playing. */
    suspend fun reloadCurrentItem(): Boolean {
        val item = current ?: return false
        // The new generation makes the earlier play's done and failed callbacks stale, so the item
        // is not finished or skipped twice.
        play(item, ++generation)
        return true
    }

    private fun playNext() {
        val gen = ++generation
        scope.launch {
            val items = playlistManager.loadPlaylist().items
            val ready = items.filter { localFile(it) != null || isYoutube(it) }
            if (ready.isEmpty()) {
                // With no completed media at all, the loop ends here and the callback takes over;
                // there is no 5 s retry.
                if (dao.countCompletedMedia() == 0) onNothingDownloaded?.let { return@launch it() }
                Log.d(TAG, "Nada pronto para tocar (${items.size} na grade); nova tentativa em 5s")
                delay(5_000)
                // A playNext started during the wait (reload, push) owns the loop; retrying too
                // would run two loops.
                if (gen == generation) playNext()
                return@launch
            }
            // The item after the one that just played, by position; the first again at the end.
            val next = ready.firstOrNull { it.position > (current?.position ?: Double.NEGATIVE_INFINITY) } ?: ready.first()
            onItemStarted?.invoke(next, kindOf(next, localFile(next)), items.indexOf(next), items.size)
            play(next, gen)
        }
    }

    private suspend fun play(item: MediaItem, gen: Int) {
        current = item
        startedAt = System.currentTimeMillis()
        // No duration counts as 10 s; a duration of 15 gives 15000 ms.
        val durationMs = (item.duration ?: 10) * 1000L
        val file = localFile(item)
        Log.i(TAG, "▶️ Tocando ${item.id} (${file?.name ?: item.url})")
        val done: () -> Unit = { finished(item, gen) }
        val failed: (String) -> Unit = { error ->
            Log.w(TAG, "Falha ao tocar ${item.id}: $error")
            if (gen == generation) {
                onItemFailed?.invoke(error)
                playNext()
            }
        }
        // The ready filter only lets an item through without a local file when its url is YouTube.
        if (file == null) return renderer.showYouTube(item.url, durationMs, done)
        when (kindOf(item, file)) {
            "layout" -> {
                val layout = LayoutParser.parse(file.readText(), item.id, item.position.toInt())
                if (layout == null) failed("layout invalido") else renderer.showLayout(layout, done)
            }
            "image" -> renderer.showImage(file, durationMs, done, failed)
            "html" -> renderer.showHtml(file, durationMs, done, failed)
            else -> renderer.showVideo(file, item.mute == "1", done, failed)
        }
    }

    private fun kindOf(item: MediaItem, file: File?): String = when {
        file == null -> "youtube"
        // Module 101 is a layout whatever the file's extension, so this test comes before the
        // extension checks.
        item.moduleId == 101 -> "layout"
        file.extension.lowercase() in IMAGE_EXTENSIONS -> "image"
        file.extension.lowercase() in HTML_EXTENSIONS -> "html"
        else -> "video"
    }

    private fun finished(item: MediaItem, gen: Int) {
        // A stale completion records no view and starts nothing.
        if (gen != generation) return
        val playedMs = System.currentTimeMillis() - startedAt
        onItemFinished?.invoke(playedMs)
        scope.launch {
            dao.insertView(OfflineView(mediaId = item.id, playlistId = item.playlistId,
                viewDateTime = TimeZoneProvider.format("yyyy-MM-dd HH:mm:ss").format(startedAt), durationMs = playedMs))
            // While paused, the view is still stored, but the next item waits for resume.
            if (paused) completedWhilePaused = true else playNext()
        }
    }

    private suspend fun localFile(item: MediaItem): File? =
        dao.getMedia(item.id)?.takeIf { it.status == "completed" }?.let { File(it.filePath) }?.takeIf { it.length() > 0 }

    private fun isYoutube(item: MediaItem) = item.url.contains("youtube.com") || item.url.contains("youtu.be")

    companion object {
        private const val TAG = "PlaybackScheduler"
        private val IMAGE_EXTENSIONS = setOf("jpg", "jpeg", "png", "gif", "webp", "bmp")
        private val HTML_EXTENSIONS = setOf("html", "htm")
    }
}
