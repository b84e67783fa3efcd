/*
 * Robolectric tests for playback, covering how the playlist is filtered from a cached manifest,
 * how MediaRenderer finishes images, videos and layouts, how an area player swaps its content, how
 * WebViews are locked down, and how the watchdog and recovery manager escalate. Two helpers set up
 * most tests. `playlist` writes a manifest into the database and reads back the ids
 * PlaylistManager keeps. `renderer` builds a live activity that hosts the four views MediaRenderer
 * draws into. Times are formatted through TimeZoneProvider, so schedule fields are read in the
 * same zone the code compares them in, and resetApp clears shared app state after each test.
 */
package com.selronix.player.playback

import android.content.Context
import android.widget.FrameLayout
import android.widget.ImageView
import android.view.View
import android.webkit.PermissionRequest
import android.webkit.WebSettings
import android.webkit.WebView
import app.device.TimeZoneProvider
import com.google.gson.Gson
import com.selronix.player.layout.models.LayoutArea
import com.selronix.player.layout.playback.AreaPlayerView
import com.selronix.player.layout.playback.AreaWebViewPool
import com.selronix.player.layout.playback.LayoutPlayerView
import com.selronix.player.persistence.AppDatabase
import com.selronix.player.persistence.ManifestCache
import com.selronix.player.resetApp
import com.selronix.player.waitFor
import com.selronix.player.whileLooping
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.util.Calendar

@RunWith(RobolectricTestRunner::class)
class PlaybackTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    /**
     * The shared database instance, written by `playlist` and read back through PlaylistManager.
     */
    private val dao = AppDatabase.getInstance(context)

    @After
    fun tearDown() = resetApp()

    /**
     * Formats now plus an offset in milliseconds as a schedule timestamp, so fmt(3_600_000) is one
     * hour ahead and fmt(-3_600_000) is one hour ago.
     */
    private fun fmt(offsetMs: Long) = TimeZoneProvider.format("yyyy-MM-dd HH:mm:ss").format(System.currentTimeMillis() + offsetMs)
    /**
     * Gives the zero-padded hour and minute of now shifted by whole hours, so at 09:05 hhmm(-1)
     * gives "08:05"; the Long factor keeps the millisecond product in Long.
     */
    private fun hhmm(offsetHours: Int): String {
        val cal = TimeZoneProvider.calendar(System.currentTimeMillis() + offsetHours * 3_600_000L)
        return "%02d:%02d".format(cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE))
    }
    /**
     * Builds a minimal media entry in playlist "1" whose url is derived from its id; because map
     * `+` favours the right side, entries in `extra` override the defaults.
     */
    private fun item(id: String, position: Int, extra: Map<String, Any?> = emptyMap()) =
        mapOf("id" to id, "playlist_id" to "1", "station_id" to "s", "url" to "u$id", "position" to position) + extra

    /**
     * Stores a manifest flagged with changes whose medias are the given items, then returns the
     * ids of the loaded playlist in playlist order; runBlocking runs the database and loader calls
     * to completion on the test thread.
     */
    private fun playlist(vararg items: Map<String, Any?>): List<String> = runBlocking {
        dao.saveManifest(ManifestCache(json = Gson().toJson(mapOf("manifest_version" to "v", "has_changes" to true, "medias" to items.toList())),
            version = "v", timestamp = 0))
        PlaylistManager(dao, ScheduleValidator()).loadPlaylist().items.map { it.id }
    }

    @Test
    fun playlistKeepsWhatTheScheduleAllowsInPositionOrder() {
        // DAY_OF_WEEK runs from 1 to 7, so `today % 7 + 1` is always a different day, for example
        // 7 becomes 1, and "otherDay" never matches today.
        val today = TimeZoneProvider.calendar(System.currentTimeMillis()).get(Calendar.DAY_OF_WEEK)
        val ids = playlist(
            item("c", 3),
            item("a", 1, mapOf("expires" to fmt(3_600_000))),
            item("expired", 2, mapOf("expires" to fmt(-3_600_000))),
            item("future", 2, mapOf("playlist_start" to fmt(3_600_000))),
            item("otherDay", 2, mapOf("semana" to "${today % 7 + 1}")),
            item("today", 4, mapOf("playlist_semana" to "$today")),
            // A window from an hour ago round to two hours ago runs across midnight, so now is inside.
            item("wrap", 5, mapOf("playlist_time_start" to hhmm(-1), "playlist_time_end" to hhmm(-2))),
            item("later", 6, mapOf("playlist_time_start" to hhmm(1), "playlist_time_end" to hhmm(2))),
        )
        // Expired, not-yet-started, wrong-day and later-window items all drop out, so only "a",
        // "c", "today" and "wrap" remain, sorted by positions 1, 3, 4 and 5.
        assertEquals(listOf("a", "c", "today", "wrap"), ids)
        // Once a prioritised item is present it is the only one left, and "c" goes even though it
        // carries no schedule limits.
        assertEquals(listOf("p"), playlist(item("c", 1), item("p", 2, mapOf("priority" to 1))))
    }

    /**
     * The renderer's WebView, kept so tests can reach its shadow and settings.
     */
    private lateinit var web: WebView

    /**
     * Builds a real activity with four full-size views stacked in one FrameLayout, then hands them
     * to MediaRenderer in list order, casting each back from View.
     */
    private fun renderer(): MediaRenderer {
        val activity = Robolectric.buildActivity(android.app.Activity::class.java).setup().get()
        val views = listOf(FrameLayout(activity), ImageView(activity), WebView(activity).also { web = it }, LayoutPlayerView(activity))
        activity.setContentView(FrameLayout(activity).apply { views.forEach { addView(it, FrameLayout.LayoutParams(-1, -1)) } })
        return MediaRenderer(activity, views[0] as FrameLayout, views[1] as ImageView, views[2] as WebView, views[3] as LayoutPlayerView)
    }

    @Test
    fun anImageCompletesAfterItsDuration() {
        // Writes a valid 4x4 PNG for the renderer to decode.
        val file = File(context.filesDir, "1.png")
        android.graphics.Bitmap.createBitmap(4, 4, android.graphics.Bitmap.Config.ARGB_8888)
            .compress(android.graphics.Bitmap.CompressFormat.PNG, 100, file.outputStream())
        var done = 0
        // Completion counts up `done` and any error fails the test at once.
        renderer().showImage(file, 500, { done++ }, { throw AssertionError(it) })
        // The hidden WebView's renderer dies meanwhile: the image is not its item and still completes.
        shadowOf(web).webViewClient.onRenderProcessGone(web, null)
        // Exactly one completion is expected, not zero and not a repeat.
        waitFor { done == 1 }
    }

    @Test
    fun aVideoThatCannotPlayReportsAnError() {
        // Twenty thousand bytes of 1s are not a playable video, so the player has to fail on them.
        val file = File(context.filesDir, "1.mp4").apply { writeBytes(ByteArray(20_000) { 1 }) }
        var error: String? = null
        // Completion throws, so the test passes only if the failure arrives through onError.
        renderer().showVideo(file, muted = true, onCompletion = { throw AssertionError("completed") }, onError = { error = it })
        waitFor { error != null }
    }

    @Test
    fun aLayoutPlaysItsAreasAndEndsAfterItsDuration() {
        val file = File(context.filesDir, "area.png")
        android.graphics.Bitmap.createBitmap(4, 4, android.graphics.Bitmap.Config.ARGB_8888)
            .compress(android.graphics.Bitmap.CompressFormat.PNG, 100, file.outputStream())
        // Area "a" is the master and shows a one-unit image, while area "b" is a plain coloured
        // FABRIC, and the layout's total_duration is 2.
        val layout = parser.LayoutParser.parse("""{"layouts":[{"layout_id":"7","name":"L","version":"1","priority":0,"active":true,
            "screen_config":{"resolution":"1920x1080","orientation":"landscape","formato":"H"},
            "sync_rules":{"master_area":"a","sync_start":true,"loop_layout":true,"total_duration":2},
            "areas":[{"area_id":"a","name":"A","position":{"x":0,"y":0,"width":960,"height":1080},"z_index":0,
              "contents":[{"type":"IMAGE","url":"file://${file.path}","duration":1}]},
             {"area_id":"b","name":"B","position":{"x":960,"y":0,"width":960,"height":1080},"z_index":1,
              "content":{"type":"FABRIC","backgroundColor":"#FF0000"}}]}]}""", "7", 1)!!
        var ended = 0
        // The end callback has to fire once even though loop_layout is true.
        renderer().showLayout(layout) { ended++ }
        waitFor { ended == 1 }
    }

    /**
     * Parses a LayoutArea of 960x540 at the origin with Gson; `contents` is spliced in as the JSON
     * array body.
     */
    private fun area(contents: String) = Gson().fromJson("""{"area_id":"a","name":"A","z_index":0,
        "position":{"x":0,"y":0,"width":960,"height":540},"contents":[$contents]}""", LayoutArea::class.java)

    @Test
    fun anAreaLeavingItsVideoPlaylistStopsTheVideo() {
        val activity = Robolectric.buildActivity(android.app.Activity::class.java).setup().get()
        // Two zero-filled 2,000-byte files named as videos.
        val videos = (1..2).map { File(context.filesDir, "$it.mp4").apply { writeBytes(ByteArray(2_000)) } }
        val view = AreaPlayerView(activity)
        view.setArea(area(videos.joinToString { """{"type":"VIDEO","url":"file://${it.path}","duration":5}""" }))
        view.syncPlaylist(0)
        // The player view is taken as the first child and is visible while the area holds only
        // videos.
        val playerView = view.getChildAt(0)
        assertEquals(View.VISIBLE, playerView.visibility)
        // Mixed contents: the image at position 0 takes the area, and the playlist's video goes.
        view.updateArea(area("""{"type":"IMAGE","url":"file://${File(context.filesDir, "i.png").path}","duration":5},
            {"type":"VIDEO","url":"file://${videos[0].path}","duration":5}"""))
        view.syncPlaylist(0)
        // After the update the same player view is hidden.
        assertEquals(View.GONE, playerView.visibility)
        view.release()
    }

    @Test
    fun webContentGetsNoOtherFilesOriginsOrDevicePermissions() {
        // Called only to create the renderer's WebView in `web`.
        renderer()
        val pooled = WebView(context).also { AreaWebViewPool.configureWebView(it, context) }
        // The renderer's WebView and a pool-configured one must both refuse file-URL access,
        // universal access and mixed content.
        for (settings in listOf(web.settings, pooled.settings)) {
            assertFalse(settings.allowFileAccessFromFileURLs)
            assertFalse(settings.allowUniversalAccessFromFileURLs)
            assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, settings.mixedContentMode)
        }
        val activity = Robolectric.buildActivity(android.app.Activity::class.java).setup().get()
        val view = AreaPlayerView(activity).apply { setArea(area("""{"type":"WEB","url":"https://example.test/","duration":5}""")) }
        // single() requires exactly one WebView child in the area.
        val areaWeb = (0 until view.childCount).map { view.getChildAt(it) }.filterIsInstance<WebView>().single()
        var denied = false
        // Asks for camera and microphone access; grant throws, so the test can pass only by deny
        // being called.
        shadowOf(areaWeb).webChromeClient.onPermissionRequest(object : PermissionRequest() {
            override fun getOrigin() = android.net.Uri.parse("https://example.test/")
            override fun getResources() = arrayOf(PermissionRequest.RESOURCE_VIDEO_CAPTURE, PermissionRequest.RESOURCE_AUDIO_CAPTURE)
            override fun grant(resources: Array<out String>?) = throw AssertionError("granted")
            override fun deny() { denied = true }
        })
        assertTrue(denied)
        view.release()
    }

    /** A player READY to play whose position stays at 1 s, with or without a first frame. */
    private fun stuckPlayer() = java.lang.reflect.Proxy.newProxyInstance(javaClass.classLoader,
        arrayOf(androidx.media3.exoplayer.ExoPlayer::class.java)) { _, method, _ ->
        when (method.name) {
            "getPlaybackState" -> androidx.media3.common.Player.STATE_READY
            "getPlayWhenReady", "isPlaying" -> true
            "getCurrentPosition" -> 1_000L
            "getDuration" -> 60_000L
            else -> null
        }
    } as androidx.media3.exoplayer.ExoPlayer

    @Test
    fun watchdogReportsABlackScreenThenAFrozenPicture() {
        // The watchdog checks every 100 ms and reports a freeze after 8,000 with no position
        // change.
        val watchdog = PlaybackWatchdog(checkIntervalMs = 100, freezeThresholdMs = 8_000)
        val events = ArrayList<String>()
        watchdog.onBlackScreenDetected = { events.add("black") }
        watchdog.onFreezeDetected = { events.add("freeze") }
        // The proxy player reports READY and playing at a fixed 1 s, so with no first frame drawn
        // the watchdog reports a black screen.
        watchdog.startMonitoring(stuckPlayer(), kotlinx.coroutines.MainScope())
        waitFor { "black" in events }
        // Once a frame is drawn, a position that stays put is a freeze.
        watchdog.javaClass.getDeclaredField("hasRenderedFirstFrame").apply { isAccessible = true }.set(watchdog, true)
        waitFor { "freeze" in events }
        watchdog.stopMonitoring()
    }

    @Test
    fun recoveryEscalatesFromSoftToHardToRestart() {
        // The threshold is two consecutive failures with no delay between attempts.
        val recovery = PlayerRecoveryManager(context, maxConsecutiveFailures = 2, recoveryDelayMs = 0)
        var restarted = false
        // With relaunch after a kill ruled out, a restart has to go through onRestartInProcess.
        recovery.canRelaunchAfterKill = { false }
        recovery.onRestartInProcess = { restarted = true }
        val r = renderer()
        // Three attempts in a row, each driven to completion by whileLooping, record the level
        // each one reached.
        val levels = (1..3).map {
            whileLooping { recovery.attemptRecovery(r, { false }, { 0L }, { false }) }.level
        }
        assertEquals(listOf(PlayerRecoveryManager.RecoveryLevel.SOFT, PlayerRecoveryManager.RecoveryLevel.HARD,
            PlayerRecoveryManager.RecoveryLevel.RESTART), levels)
        // The third level has to end in the in-process restart callback.
        waitFor { restarted }
    }
}
