/*
 * Tests the network-facing services. These are the WebSocket protocol, the CircuitBreaker
 * interceptor, ScreenSync's server clock, the network and display monitors, and the app updater.
 * Most run against the shared TestServer, while the breaker uses its own MockWebServer. tearDown
 * withdraws any offered update and resets app state so tests do not leak into each other.
 */
package com.selronix.player.sync

import android.content.Context
import android.os.SystemClock
import app.device.AppPreferences
import app.update.AppUpdateManager
import com.selronix.player.TestServer
import com.selronix.player.resetApp
import com.selronix.player.sync.api.ApiClient
import com.selronix.player.sync.api.CircuitBreaker
import com.selronix.player.waitFor
import com.selronix.player.whileLooping
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.IOException
import java.security.MessageDigest

@RunWith(RobolectricTestRunner::class)
class ServicesTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private val server = TestServer.server

    @After
    fun tearDown() {
        // Withdraws the update offered in the update test so later tests see none.
        server.update = null
        resetApp()
    }

    @Test
    fun webSocketConnectsAnswersPingsAndRepliesToCommands() {
        // Counts playlist changes, answers "echo" with its value and returns null for any other
        // command.
        val handler = object : WebSocketEventHandler {
            var playlistChanges = 0
            override fun onDesignUpdated(design: String) {}
            override fun onConfigChanged() {}
            override fun onCommandsAvailable() {}
            override fun onPlaylistChanged() { playlistChanges++ }
            override suspend fun onCommandReceived(type: String, name: String, params: JSONObject) =
                if (name == "echo") JSONObject().put("value", params.getString("value")) else null
        }
        // Connects as station "st-1" with a token that contains a space.
        val ws = WebSocketManager("st-1", CoroutineScope(SupervisorJob() + Dispatchers.IO), handler, "tok en")
        server.messages.clear()
        ws.connect()
        waitFor { ws.isConnected }
        server.push("""{"type":"ping","ping_id":"p1"}""")
        server.push("""{"type":"playlist_changed"}""")
        server.push("""{"type":"command","data":{"command_id":"c1","action":"echo","params":{"value":"v"}}}""")
        server.push("""{"type":"command","data":{"command_id":"c2","action":"nada","params":{}}}""")
        // Only the two commands produce command_response messages; the ping is answered with a
        // pong instead.
        waitFor { server.messages.count { it["type"].asString == "command_response" } == 2 }
        // Replies are keyed by command_id, or by type when there is none, so the pong is found
        // under "pong".
        val replies = server.messages.associateBy { it["command_id"]?.asString ?: it["type"].asString }
        assertEquals("p1", replies.getValue("pong")["ping_id"].asString)
        assertEquals("v", replies.getValue("c1")["data"].asJsonObject["value"].asString)
        // An action the handler returns null for is answered with code E005.
        assertEquals("E005", replies.getValue("c2")["data"].asJsonObject["code"].asString)
        waitFor { handler.playlistChanges == 1 }
        ws.disconnect()
    }

    @Test
    fun circuitBreakerOpensAfterFiveFailuresAndClockFollowsTheServer() {
        // Six 503 responses are queued, but only five are ever requested.
        val failing = MockWebServer().apply { repeat(6) { enqueue(MockResponse().setResponseCode(503)) } }
        val client = OkHttpClient.Builder().addInterceptor(CircuitBreaker()).build()
        // Five failing calls, each closed, are enough to open the breaker.
        repeat(5) { client.newCall(Request.Builder().url(failing.url("/x")).build()).execute().close() }
        val open = runCatching { client.newCall(Request.Builder().url(failing.url("/x")).build()).execute() }
        // The sixth call fails with IOException before reaching the server, so the request count
        // stays at 5.
        assertTrue(open.exceptionOrNull() is IOException)
        assertEquals(5, failing.requestCount)
        failing.shutdown()

        // The offset is the median of the last seven samples.
        repeat(7) { ScreenSync.onServerTime(System.currentTimeMillis() + 60_000, 100) }
        assertTrue(ScreenSync.hasClockFix())
        // The skew must be within 2,000 of 60,000.
        assertEquals(60_000.0, ScreenSync.clockSkewVsDeviceMs()!!.toDouble(), 2_000.0)
        // A round trip too slow to trust is not taken.
        val before = ScreenSync.serverNowMs() - SystemClock.elapsedRealtime()
        // A server time of 1 with a 10,000 round trip is ignored, so it cannot skew the clock.
        ScreenSync.onServerTime(1L, 10_000)
        assertEquals(before, ScreenSync.serverNowMs() - SystemClock.elapsedRealtime())
    }

    @Test
    fun monitorsReportNetworkAndDisplayChanges() {
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
        // Gives Robolectric free space and a network before the monitor starts.
        com.selronix.player.freeSpace(context)
        var lost = 0
        var restored = 0
        NetworkMonitor(context).apply {
            onNetworkLost = { lost++ }
            onNetworkRestored = { restored++ }
            startMonitoring(scope)
        }
        // The last callback registered on the shadow ConnectivityManager is taken as the
        // monitor's.
        val callback = org.robolectric.Shadows.shadowOf(context.getSystemService(android.net.ConnectivityManager::class.java)).networkCallbacks.last()
        val network = context.getSystemService(android.net.ConnectivityManager::class.java)!!.activeNetwork!!
        callback.onUnavailable()
        callback.onAvailable(network)
        // One drop and one return are each reported once.
        waitFor { lost == 1 && restored == 1 }
        // Dropped and back again within the 5 s debounce: the second restore comes once it has passed.
        callback.onUnavailable()
        callback.onAvailable(network)
        waitFor { lost == 2 && restored == 2 }

        var standby = 0
        var wake = 0
        // The screen-off debounce is shortened to 100.
        val display = com.selronix.player.monitoring.DisplayStateMonitor(context, offDebounceMs = 100).apply {
            onStandby = { standby++ }
            onWake = { wake++ }
            start(scope)
        }
        context.sendBroadcast(android.content.Intent(android.content.Intent.ACTION_SCREEN_OFF))
        // Screen off leads to one standby once the debounce has passed.
        waitFor { standby == 1 }
        context.sendBroadcast(android.content.Intent(android.content.Intent.ACTION_SCREEN_ON))
        waitFor { wake == 1 }
        display.stop()
    }

    @Test
    fun appUpdateDownloadsAVerifiedApkOnlyWhenNewer() {
        val updates = AppUpdateManager(context)
        // No update is offered, so a normal check must not start installing.
        whileLooping { updates.runUpdateCheck(force = false) }
        assertFalse(AppPreferences.isUpdateInstalling(context))

        val apk = TestServer.file("update.apk", ByteArray(4096) { 3 })
        // The expected lowercase hex SHA-256, 64 characters long.
        val sha = MessageDigest.getInstance("SHA-256").digest(apk.readBytes()).joinToString("") { "%02x".format(it) }
        // Prefixing "00" and cutting back to 64 characters keeps the length but changes the
        // digest, so ensureApk must return null.
        assertNull(whileLooping { updates.ensureApk(TestServer.url("update.apk"), 51, apk.length(), "00$sha".take(64)) })
        assertNotNull(whileLooping { updates.ensureApk(TestServer.url("update.apk"), 51, apk.length(), sha) })

        // The server now offers version 51 with this APK, so a forced check must set the
        // installing flag.
        server.update = 51 to apk
        whileLooping { updates.runUpdateCheck(force = true) }
        assertTrue(AppPreferences.isUpdateInstalling(context))
        apk.delete()
    }
}
