/*
 * Tests the SyncManager manifest cycle and the smaller reporters against TestServer. The reporters
 * are heartbeat, station config, offline views, device info, remote logs and crash reports. `sent`
 * returns the bodies the server recorded for one endpoint, and most assertions read those bodies
 * or the database afterwards. tearDown removes served media, re-enables every station and resets
 * app state.
 */
package com.selronix.player.sync

import android.content.Context
import app.device.AppPreferences
import app.state.PlaybackState
import app.state.PlaybackStateMachine
import com.selronix.player.TestServer
import com.selronix.player.freeSpace
import com.selronix.player.persistence.AppDatabase
import com.selronix.player.resetApp
import com.selronix.player.waitFor
import com.selronix.player.whileLooping
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

@RunWith(RobolectricTestRunner::class)
class SyncTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private val server = TestServer
    private val prefs = AppPreferences(context)
    private val dao = AppDatabase.getInstance(context)
    /**
     * freeSpace runs right after the download manager is created, before SyncManager gets it.
     */
    private val downloads = AppDatabase.getDownloadManager(context).also { freeSpace(context) }
    private val sync = SyncManager(context, downloads)

    @After
    fun tearDown() {
        server.media.listFiles()?.forEach { it.delete() }
        server.server.disabled.clear()
        resetApp()
    }

    /**
     * Keeps the bodies of recorded requests whose endpoint matches, in the order received.
     */
    private fun sent(endpoint: String) = server.server.received.filter { it.first == endpoint }.map { it.second }

    @Test
    fun manifestSyncAppliesChangesSkipsTheSameAndConfirmsAnEmptyOne() {
        runBlocking { sync.performLogin("1234") }
        // The one media file, 20,000 bytes, that the manifest will list.
        server.file("1.mp4", ByteArray(20_000) { 7 })
        // The first manifest is a drastic update: it waits for the download before returning.
        val first = whileLooping { sync.syncManifest() }
        assertTrue(first.success)
        // Success schedules the next sync 900,000 ms ahead, which is 15 minutes.
        assertEquals(900_000L, first.nextDelayMs)
        runBlocking {
            assertTrue(dao.getManifest()!!.json.contains("1.mp4"))
            assertEquals(1, dao.countCompletedMedia())
        }
        // Invalidated before each later syncManifest in this test.
        sync.invalidateSyncGuard()
        val before = sent("manifest").size
        assertTrue(whileLooping { sync.syncManifest() }.success)
        // A second sync makes exactly one more manifest request and still succeeds.
        assertEquals(before + 1, sent("manifest").size)

        // An empty manifest is applied only when it comes twice in a row.
        File(server.media, "1.mp4").delete()
        sync.invalidateSyncGuard()
        assertEquals("Empty manifest unconfirmed", whileLooping { sync.syncManifest() }.errorMessage)
        // The first empty manifest is held back, and the stored media stays.
        runBlocking { assertEquals(1, dao.getAllMedia().size) }
        sync.invalidateSyncGuard()
        assertEquals("Empty manifest", whileLooping { sync.syncManifest() }.errorMessage)
        // The second empty manifest in a row is applied and all media is removed.
        runBlocking { assertTrue(dao.getAllMedia().isEmpty()) }
    }

    @Test
    fun authErrorsFollowTheirRules() {
        // A token the server does not know.
        runBlocking { prefs.setToken("unknown-token") }
        val notFound = whileLooping { sync.syncManifest() }
        // The session is kept until the station is confirmed gone three times over 30 minutes.
        assertEquals(15 * 60 * 1000L, notFound.nextDelayMs)
        // The stored token is kept after the not-found reply.
        runBlocking { assertEquals("unknown-token", prefs.getToken()) }

        runBlocking { sync.performLogin("1234") }
        // The server now treats station st-1 as disabled.
        server.server.disabled.add("st-1")
        // Starting from Unconfigured means a Blocked state afterwards can only come from this
        // sync.
        PlaybackStateMachine.transitionTo(PlaybackState.Unconfigured, force = true)
        val disabled = whileLooping { sync.syncManifest() }
        // A disabled station retries after 300,000 ms, which is 5 minutes.
        assertEquals(5 * 60 * 1000L, disabled.nextDelayMs)
        assertTrue(PlaybackStateMachine.state.value is PlaybackState.Blocked)
    }

    @Test
    fun heartbeatReportsAndAnUnpaidAnswerBlocks() {
        runBlocking { sync.performLogin("1234") }
        PlaybackStateMachine.transitionTo(PlaybackState.Playing, force = true)
        // The heartbeat call reports success.
        assertTrue(whileLooping { HeartbeatManager(context).sendHeartbeat() })
        assertTrue(sent("telemetry").last().contains("\"heartbeat\""))
        // The server's answer to the heartbeat moves the state from Playing to Blocked.
        assertTrue(PlaybackStateMachine.state.value is PlaybackState.Blocked)
    }

    @Test
    fun stationConfigReportsAFormatChange() {
        // Stores "VE" locally while the server reports "H".
        runBlocking { sync.performLogin("1234"); prefs.setFormato("VE") }
        val checker = StationConfigChecker(context)
        var changed: String? = null
        checker.onFormatChanged = { changed = it }
        whileLooping { checker.checkConfig() }
        assertEquals("H", changed)
        // The callback receives the new format and the stored value is updated to it.
        runBlocking { assertEquals("H", prefs.getFormato()) }
        assertTrue(sent("ping").isNotEmpty())
    }

    @Test
    fun viewsAreSentMarkedAndDeleted() {
        runBlocking { sync.performLogin("1234") }
        val db = AppDatabase.getDatabase(context).openHelper.writableDatabase
        repeat(3) {
            // Inserts three unsynced views, m0 to m2, through raw SQL with a bound media id.
            db.execSQL("INSERT INTO offline_views (mediaId, playlistId, viewDateTime, durationMs, synced) VALUES (?, '1', '2030-01-01 10:00:00', 5000, 0)", arrayOf("m$it"))
        }
        whileLooping { ViewsSyncManager(context).syncViews() }
        assertTrue(sent("sync_views").last().contains("\"media_id\":\"m2\""))
        // After the upload, the last body includes m2 and no views are left pending.
        runBlocking { assertEquals(0, dao.countPendingViews()) }
    }

    @Test
    fun reportsReachTheServer() {
        runBlocking { sync.performLogin("1234") }
        whileLooping { DeviceInfoManager(context).sendDeviceInfo(isOnline = true) }
        // A first report is flagged as initial device info.
        assertTrue(sent("device_info").last().contains("\"initial_device_info\":1"))

        com.selronix.player.monitoring.RemoteLogger.init(context, prefs)
        com.selronix.player.monitoring.RemoteLogger.log("warning", "test", "aviso de teste")
        whileLooping { com.selronix.player.monitoring.RemoteLogger.flush() }
        // A flushed warning reaches the app_logs endpoint.
        assertTrue(sent("app_logs").last().contains("aviso de teste"))

        // A crash is written to a file by the handler and sent at the next start.
        com.selronix.player.monitoring.CrashReporter.install(context)
        // Calls the installed handler directly instead of letting the test thread die.
        Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread.currentThread(), IllegalStateException("boom"))
        // Installing again stands in for the next start, which is when the saved crash is sent.
        com.selronix.player.monitoring.CrashReporter.install(context)
        waitFor { sent("app_logs").any { it.contains("IllegalStateException") } }
    }
}
