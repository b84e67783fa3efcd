package com.selronix.player.app

import android.content.Context
import android.graphics.Bitmap
import com.selronix.player.TestServer
import com.selronix.player.freeSpace
import com.selronix.player.persistence.AppDatabase
import com.selronix.player.resetApp
import com.selronix.player.start
import com.selronix.player.sync.SyncManager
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
import java.io.ByteArrayOutputStream
import java.util.zip.CRC32

@RunWith(RobolectricTestRunner::class)
class PlayerTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private val dao = AppDatabase.getInstance(context)

    @After
    fun tearDown() {
        TestServer.media.listFiles()?.forEach { it.delete() }
        // The next test starts with no station marked paid.
        TestServer.server.paid.clear()
        resetApp()
    }

    private fun image(name: String, color: Int) = TestServer.file(name, ByteArrayOutputStream().also {
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }.compress(Bitmap.CompressFormat.PNG, 100, it)
    }.toByteArray())

    /** The stand-in's media id of a file. */
    private fun id(name: String) = CRC32().apply { update(name.toByteArray()) }.value.toString()

    private fun views() = runBlocking { dao.getUnsyncedViews(100).map { it.mediaId } }

    @Test
    fun playsThePlaylistInTurnRecordsViewsAndTakesCommandsAndPushes() {
        image("a.png", 0xFFFF0000.toInt())
        image("b.png", 0xFF00FF00.toInt())
        // 20000 bytes of 1s are not a playable video, so this item is expected to be skipped.
        TestServer.file("bad.mp4", ByteArray(20_000) { 1 })
        freeSpace(context)
        val sync = SyncManager(context, AppDatabase.getDownloadManager(context))
        runBlocking { sync.performLogin("1234") }
        TestServer.server.paid.add("st-1")
        // Where the login screen leaves the app after an activation.
        app.state.PlaybackStateMachine.transitionTo(app.state.PlaybackState.Authenticated, force = true)
        whileLooping { sync.syncManifest() }

        val player = start(PlayerActivity::class.java)
        // Each image shows for its 10 s, then the next one; each finished item is a view, a video that
        // cannot play is skipped.
        waitFor(60_000) { views().size >= 3 }
        // bad.mp4 fails between b and a, and a failed item leaves no view.
        assertEquals(listOf(id("a.png"), id("b.png"), id("a.png")), views().take(3))
        // The history, unlike the views, also lists the skipped item.
        val history = whileLooping { player.commandHandler.processCommand("get_playback_history", null)!! }.getJSONArray("sequence")
        assertEquals(listOf("a.png completed", "b.png completed", "bad.mp4 skipped", "a.png completed"), (0 until 4).map {
            history.getJSONObject(it).run { getString("media_name") + " " + getString("status") }
        })
        // The health check reports the player's state and its failed item.
        val reporter = PlayerActivity::class.java.getDeclaredField("healthCheckReporter").apply { isAccessible = true }.get(player)
        // Reflection sees the suspend sendReport as taking a Continuation, passed in below.
        val send = reporter.javaClass.getDeclaredMethod("sendReport", kotlin.coroutines.Continuation::class.java).apply { isAccessible = true }
        whileLooping { kotlin.coroutines.intrinsics.suspendCoroutineUninterceptedOrReturn<Any?> { send.invoke(reporter, it) } }
        val check = TestServer.server.received.last { it.first == "health_check" }.second
        // The one error in 24 h is bad.mp4's failure.
        assertTrue(check, "\"status\":\"playing\"" in check && "\"errors_24h\":1," in check)

        // Pause holds the playlist on the current item; resume goes on.
        player.commandHandler.onPausePlayback!!()
        assertTrue(player.commandHandler.isPlaybackPaused!!())
        val paused = views().size
        Thread.sleep(300)
        // 25 s is more than an image's 10 s; only an item already ending may add one view while
        // paused.
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(25))
        assertTrue(views().size <= paused + 1)
        player.commandHandler.onTogglePausePlayback!!()
        assertFalse(player.scheduler.isPaused())

        // A playlist_changed push syncs the new manifest, and its new item is played.
        image("c.png", 0xFF0000FF.toInt())
        TestServer.server.push("""{"type":"playlist_changed"}""")
        // c.png only reaches the playlist through the manifest the push makes the app sync.
        waitFor(90_000) { id("c.png") in views() }
        assertTrue(app.state.PlaybackStateMachine.isPlayingState)
    }
}
