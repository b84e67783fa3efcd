package com.selronix.player.app

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.provider.Settings
import android.view.KeyEvent
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.media3.ui.PlayerView
import app.device.AppPreferences
import com.selronix.player.R
import com.selronix.player.TestServer
import com.selronix.player.freeSpace
import com.selronix.player.persistence.AppDatabase
import com.selronix.player.persistence.ManifestCache
import com.selronix.player.persistence.MediaCache
import com.selronix.player.resetApp
import com.selronix.player.start
import com.selronix.player.waitFor
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSettings
import java.io.File
import ui.tv.TvNavController

@RunWith(RobolectricTestRunner::class)
class ScreensTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private val prefs = AppPreferences(context)
    /**
     * JUnit builds a new instance for each test, so this fetches the database anew after resetApp
     * closed and cleared the last one.
     */
    private val dao = AppDatabase.getInstance(context)

    @After
    fun tearDown() {
        // Without this, files served to one test would still be served in the next, because the
        // media folder belongs to the run-wide TestServer.
        TestServer.media.listFiles()?.forEach { it.delete() }
        resetApp()
    }

    /** Starts the launcher activity the way the host does, from the manifest. */
    private fun launch(): Activity =
        start(SplashActivity::class.java, context.packageManager.getLaunchIntentForPackage(context.packageName))

    /**
     * The app routes asynchronously, so this waits for a start to appear, then takes it with
     * nextStartedActivity so a later call sees the following start.
     */
    private fun started(activity: Activity): Intent {
        waitFor { shadowOf(activity).peekNextStartedActivity() != null }
        return shadowOf(activity).nextStartedActivity
    }

    /**
     * Gives a token, a cached manifest listing media "1" and a completed media row whose path
     * names a real 3-byte file, which is the state the splash sends to the player.
     */
    private fun withMedia() = runBlocking {
        prefs.setToken("tok")
        val file = File(context.filesDir, "1.png").apply { writeBytes(byteArrayOf(1, 2, 3)) }
        dao.saveManifest(ManifestCache(json = """{"manifest_version":"v","has_changes":true,"medias":[{"id":"1"}]}""", version = "v", timestamp = 0))
        dao.saveMedia(MediaCache("1", file.name, file.path, 3, 3, "completed", 0))
    }

    @Test
    fun splashSendsTheAppToLoginDownloadsOrPlayer() {
        // Three launches over growing state: with no token the splash goes to login, with a token
        // only it goes to the fallback, and with completed media it goes to the player.
        assertEquals(LoginActivity::class.java.name, started(launch()).component!!.className)
        runBlocking { prefs.setToken("tok") }
        assertEquals(FallbackActivity::class.java.name, started(launch()).component!!.className)
        withMedia()
        assertEquals(PlayerActivity::class.java.name, started(launch()).component!!.className)
    }

    private fun login(code: String): LoginActivity {
        val activity = start(LoginActivity::class.java)
        activity.findViewById<EditText>(R.id.codeInput).setText(code)
        activity.findViewById<Button>(R.id.loginButton).performClick()
        return activity
    }

    @Test
    fun loginActivatesAKnownCodeAndGoesOnToThePlayer() {
        // Overlay drawing is denied, so after activation the app shows its overlay dialog, which
        // the test then skips.
        ShadowSettings.setCanDrawOverlays(false)
        val logins = TestServer.server.received.count { it.first == "login" }
        val activity = login("1234")
        // Enter again on the field while the activation is under way sends no second one.
        activity.findViewById<EditText>(R.id.codeInput).onEditorAction(EditorInfo.IME_ACTION_DONE)
        val dialog = activity.findViewById<android.view.View>(R.id.overlayDialog)
        waitFor { dialog.visibility == android.view.View.VISIBLE }
        runBlocking { assertEquals("st-1", prefs.getStationId()) }
        // Only one more login request reached the server, even though Done was pressed during the
        // activation.
        assertEquals(logins + 1, TestServer.server.received.count { it.first == "login" })

        activity.findViewById<Button>(R.id.skipOverlayButton).performClick()
        // Where the device lets it, the app asks once to be the home screen, and goes on when that
        // request returns.
        val next = shadowOf(activity).nextStartedActivityForResult
        // When the next start is the home-screen request (code 7301), answering it with
        // RESULT_CANCELED lets the app go on to start the player; otherwise the player intent was
        // started directly.
        val player = if (next.requestCode == 7301) {
            shadowOf(activity).receiveResult(next.intent, Activity.RESULT_CANCELED, null)
            started(activity)
        } else next.intent
        assertEquals(PlayerActivity::class.java.name, player.component!!.className)
    }

    @Test
    fun loginShowsTheServersRefusalAndIgnoresAnEmptyCode() {
        val refused = login("9999")
        val status = refused.findViewById<TextView>(R.id.statusText)
        waitFor { status.visibility == android.view.View.VISIBLE }
        assertEquals("Código de ativação inválido", status.text.toString())
        assertTrue(refused.findViewById<Button>(R.id.loginButton).isEnabled)

        // A blank code sends no request at all and stores no token.
        val before = TestServer.server.received.size
        login("   ")
        assertEquals(before, TestServer.server.received.size)
        runBlocking { assertNull(prefs.getToken()) }
    }

    @Test
    fun fallbackDownloadsTheMediaThenStartsThePlayer() {
        // Activates with the known code so the fallback has a session, and freeSpace supplies the
        // disk room and the internet connection that Robolectric lacks.
        runBlocking { com.selronix.player.sync.SyncManager(context, AppDatabase.getDownloadManager(context)).performLogin("1234") }
        freeSpace(context)
        TestServer.file("1.mp4", ByteArray(20_000) { 5 })
        val activity = start(FallbackActivity::class.java)
        assertEquals(PlayerActivity::class.java.name, started(activity).component!!.className)
        // The player is started only once the served file is stored as completed media.
        runBlocking { assertEquals(1, dao.countCompletedMedia()) }
    }

    @Test
    fun remoteKeysWithNoHandlerAreLeftToThePlayerView() {
        val activity = start(Activity::class.java)
        val view = PlayerView(activity).apply { useController = false; isFocusableInTouchMode = true }
        TvNavController(activity).attachPlayerView(view)
        activity.setContentView(view)
        // Runs the main-thread work that setContentView left pending before focus is requested.
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertTrue(view.requestFocus())
        for (key in listOf(KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_CENTER)) {
            // False means neither the nav controller nor the view consumed the key.
            assertFalse(view.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, key)))
        }
    }

    @Test
    fun maintenanceKeyAndButtonsOpenTheirScreens() {
        val fallback = start(FallbackActivity::class.java)
        assertTrue(fallback.onKeyDown(KeyEvent.KEYCODE_MENU, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU)))
        assertEquals(MaintenanceActivity::class.java.name, shadowOf(fallback).nextStartedActivity.component!!.className)

        // This activity is built directly rather than through start, so the test destroys it
        // itself, since resetApp only ends what start began.
        val controller = Robolectric.buildActivity(MaintenanceActivity::class.java).setup()
        val maintenance = controller.get()
        // Finds a view by its visible text; first() throws when there is no such button.
        fun button(text: String) = (maintenance.window.decorView as android.view.ViewGroup).let { root ->
            val found = ArrayList<android.view.View>()
            root.findViewsWithText(found, text, android.view.View.FIND_VIEWS_WITH_TEXT)
            found.first()
        }
        button("Wi-Fi e rede").performClick()
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(maintenance).nextStartedActivity.action)
        // After opening Wi-Fi settings, the maintenance window reports itself as blocked.
        assertTrue(app.device.MaintenanceWindow.isBlocked(context))
        controller.pause().stop().destroy()
    }
}
