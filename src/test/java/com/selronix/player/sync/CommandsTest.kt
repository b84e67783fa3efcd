/*
 * Drives the player's WebSocket command handling end to end against the shared TestServer. setUp
 * logs in with a code, forces the Authenticated state, syncs a manifest holding one PNG and starts
 * PlayerActivity, then waits for its socket to connect. `command` pushes a command with a fresh id
 * and waits for the server to record the reply carrying that id. The tests check read-only
 * replies, setters read back through their getters, actions through their visible effects, and the
 * error codes.
 */
package com.selronix.player.sync

import android.content.Context
import android.graphics.Bitmap
import android.os.PowerManager
import android.widget.TextView
import app.device.AppPreferences
import com.google.gson.JsonObject
import com.selronix.player.TestServer
import com.selronix.player.app.PlayerActivity
import com.selronix.player.freeSpace
import com.selronix.player.persistence.AppDatabase
import com.selronix.player.resetApp
import com.selronix.player.start
import com.selronix.player.waitFor
import com.selronix.player.whileLooping
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.ByteArrayOutputStream

/** Each command as the server sends it over the WebSocket to the player screen, read back from its reply. */
@RunWith(RobolectricTestRunner::class)
class CommandsTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private val server = TestServer.server
    private lateinit var player: PlayerActivity
    /**
     * Counter behind the command ids, so each command gets a fresh id: c1, c2 and so on.
     */
    private var next = 0

    @Before
    fun setUp() {
        // The only media file on the server, which is why the download, list and integrity counts
        // below are 1.
        TestServer.file("a.png", ByteArrayOutputStream().also {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it)
        }.toByteArray())
        // Robolectric reports no free space and no internet unless told, so this is set before any
        // download.
        freeSpace(context)
        val sync = SyncManager(context, AppDatabase.getDownloadManager(context))
        runBlocking { sync.performLogin("1234") }
        // Forced regardless of the current state, so the manifest sync runs as an authenticated
        // player.
        app.state.PlaybackStateMachine.transitionTo(app.state.PlaybackState.Authenticated, force = true)
        whileLooping { sync.syncManifest() }
        // Cleared so replies are searched only among messages sent after the player starts.
        server.messages.clear()
        player = start(PlayerActivity::class.java)
        // Commands are pushed only once the activity's socket is connected.
        waitFor { player.wsManager?.isConnected == true }
    }

    @After
    fun tearDown() {
        TestServer.media.listFiles()?.forEach { it.delete() }
        resetApp()
    }

    /** Sends [action] (with no "params" when null) and returns the command_response's status and data. */
    private fun command(action: String, params: String? = "{}"): Pair<String, JsonObject> {
        val id = "c${++next}"
        // With params null the "params" key is left out entirely, while the default yields
        // ..."action":"set_volume","params":{}}}.
        server.push("""{"type":"command","data":{"command_id":"$id","action":"$action"${params?.let { ""","params":$it""" } ?: ""}}}""")
        // Waits up to 30,000 for a recorded message with this command_id.
        waitFor(30_000) { server.messages.any { it["command_id"]?.asString == id } }
        val reply = server.messages.first { it["command_id"]?.asString == id }
        // Returns status and data; asJsonObject throws if data is not an object.
        return reply["status"].asString to reply["data"].asJsonObject
    }

    private fun data(action: String, params: String? = "{}") = command(action, params).second

    @Test
    fun readOnlyRepliesReflectTheAppsState() {
        // The one file downloaded in setUp.
        assertEquals(1, data("get_downloads")["completed"].asInt)
        assertEquals(1, data("get_media_list")["count"].asInt)
        assertEquals(1, data("check_integrity")["valid"].asInt)
        assertEquals("playing", data("get_status")["state"].asString)
        val quality = data("get_connection_quality")
        // The test server is local, so the external address is loopback.
        assertEquals("127.0.0.1", quality["ip_external"].asString)
        assertTrue(quality["latency"].asJsonObject["success"].asBoolean)
        assertTrue(quality["speed"].asJsonObject["success"].asBoolean)
        // The manifest info has to mention the version stored during setUp's sync.
        assertTrue(data("get_manifest_info").toString().contains(manifestVersion()))
        // Sent with no params key at all.
        assertEquals("2.6.21", data("get_app_version", params = null)["app_version"].asString)
    }

    /**
     * Reads the manifest version stored by the sync; !! fails if none was stored.
     */
    private fun manifestVersion() = runBlocking { AppPreferences(context).getManifestVersion()!! }

    @Test
    fun settingCommandsChangeWhatTheirGettersReturn() {
        // The first config check's ping stores the station's auto-start before the commands do.
        waitFor { AppPreferences(context).getAppPrefs().contains("auto_start_enabled") }
        // Far from Robolectric's starting level (7 of 15).
        data("set_volume", """{"volume_percent":20}""")
        // Each setter is checked through its matching getter.
        assertEquals(20, data("get_volume")["volume_percent"].asInt)
        data("set_auto_start", """{"enabled":false}""")
        assertFalse(data("get_auto_start")["auto_start_enabled"].asBoolean)
        // The setter's own reply carries the new value, and the stored preference agrees with it.
        assertFalse(data("set_player_reuse", """{"enabled":false}""")["player_reuse_v2v"].asBoolean)
        assertFalse(AppPreferences(context).isPlayerReuseV2v())
        data("set_brightness", """{"brightness_percent":30}""")
        assertEquals(30, data("get_brightness_config")["current_brightness_percent"].asInt)
        data("set_brightness_schedule", """{"schedule":[{"start_time":"00:00","brightness_percent":80}]}""")
        // Setting a schedule switches the reported brightness mode to "schedule".
        assertEquals("schedule", data("get_brightness_config")["mode"].asString)
    }

    @Test
    fun actionsReachTheirEffects() {
        data("pause_playback")
        // Pause and then toggle leaves the scheduler unpaused again.
        assertTrue(player.scheduler.isPaused())
        data("toggle_pause_playback")
        assertFalse(player.scheduler.isPaused())

        data("show_overlay_message", """{"text":"Aviso de teste","duration_ms":60000}""")
        // The overlay shows up as a TextView child of the root container with the sent text.
        waitFor { (0 until player.rootContainer.childCount).any { (player.rootContainer.getChildAt(it) as? TextView)?.text == "Aviso de teste" } }

        // The screenshot message echoes the command_id given inside params, "shot-1", not the
        // command's own c-number id.
        data("capture_screen", """{"command_id":"shot-1"}""")
        waitFor { server.messages.any { it["type"]?.asString == "screen_capture" && it["command_id"].asString == "shot-1" } }

        // Manifest requests are counted before the command, so force_sync must add at least one
        // more.
        val manifests = server.received.count { it.first == "manifest" }
        data("force_sync")
        waitFor { server.received.count { it.first == "manifest" } > manifests }
        data("check_app_update")
        // The update check must reach the server's update_apk endpoint.
        waitFor { server.received.any { it.first == "update_apk" } }

        // The reply is ignored; the command must have started the Wi-Fi settings activity.
        assertEquals(android.provider.Settings.ACTION_WIFI_SETTINGS, data("open_device_settings", """{"target":"wifi"}""").let {
            shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity.action
        })
        data("reboot_device")
        // A reboot shows up as a reason recorded on the shadow PowerManager.
        waitFor { shadowOf(context.getSystemService(PowerManager::class.java)).rebootReasons.isNotEmpty() }
    }

    @Test
    fun unknownCommandsAndMissingParametersAreErrors() {
        val (status, unknown) = command("nao_existe")
        // An unknown action replies with status "error" and code E005 in its data.
        assertEquals("error", status)
        assertEquals("E005", unknown["code"].asString)
        // Missing parameters give E002, but set_volume reports it under "error" and set_brightness
        // under "code".
        assertEquals("E002", data("set_volume")["error"].asString)
        assertEquals("E002", data("set_brightness")["code"].asString)
    }
}
