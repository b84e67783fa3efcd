/*
 * Holds the device on a fullscreen waiting screen and runs a loop: sync the manifest with the
 * backend, read the cached manifest and media counts from the DAO, then either wait or move on. It
 * opens PlayerActivity once enough media has finished downloading, LoginActivity when there is no
 * token, and SplashActivity when a sync clears the device identity. While the loop runs, two
 * collectors on the download manager's flows update the progress texts. WebSocket events and
 * forced-sync commands send to a conflated channel, which cuts the loop's current wait short.
 */
package com.selronix.player.app

import android.content.Intent
import com.selronix.player.R
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.view.WindowInsets
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import app.device.AppPreferences
import app.device.BrightnessScheduler
import app.device.MaintenanceWindow
import app.device.ScreenBrightness
import app.device.UpdateHelper
import com.selronix.player.download.DownloadManager
import com.selronix.player.sync.CommandHandler
import com.selronix.player.sync.SyncManager
import com.selronix.player.sync.WebSocketEventHandler
import com.selronix.player.sync.WebSocketManager
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import org.json.JSONArray
import org.json.JSONObject
import ui.tv.MaintenanceButton
import com.selronix.player.persistence.AppDatabase

/**
 * Fallback activity — shown while there is nothing playable yet.
 * It keeps syncing and watching downloads, then starts the player once enough media is ready.
 * Includes a WebSocket connection for remote commands.
 */
@Suppress("DEPRECATION")
class FallbackActivity : AppCompatActivity() {

    /**
     * Assigned in onCreate before any coroutine is launched; reading them earlier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var syncManager: SyncManager
    private lateinit var downloadManager: DownloadManager
    private lateinit var prefs: AppPreferences

    // ── WebSocket ──
    private var webSocketManager: WebSocketManager? = null
    /**
     * Stays null when setupWebSocket finds no station id, and then onCommandReceived returns null.
     */
    private var commandHandler: CommandHandler? = null

    /**
     * Bound in onCreate and written only from lifecycleScope coroutines, which run on the main
     * thread, so the collectors and the loop never write these views from different threads.
     */
    private lateinit var statusText: TextView
    private lateinit var detailsText: TextView
    private lateinit var percentText: TextView
    private lateinit var extraInfoText: TextView
    private lateinit var rootContainer: FrameLayout

    /**
     * The DAO is resolved on first access, so the database is not opened until a coroutine first
     * reads the manifest.
     */
    private val appDaoLazy = lazy { AppDatabase.getDao(applicationContext) }
    private val appDao get() = appDaoLazy.value
    /**
     * Conflated, so any number of trySend calls made before the loop waits collapse into one
     * pending signal, and trySend never suspends the sender.
     */
    private val forceSyncChannel = kotlinx.coroutines.channels.Channel<Unit>(kotlinx.coroutines.channels.Channel.CONFLATED)

    private lateinit var screenRotationManager: UpdateHelper
    private lateinit var brightnessScheduler: BrightnessScheduler

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_fallback)
        MaintenanceButton.showTemporarily(this)

        // Fullscreen
        try {
            // API 30 and later hide the system bars through WindowInsetsController, with bars
            // shown briefly on swipe; older versions use the immersive-sticky flags. A failure
            // here is only logged, and setup continues.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                window.insetsController?.let {
                    it.hide(WindowInsets.Type.systemBars())
                    it.systemBarsBehavior = android.view.WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
                }
            } else {
                @Suppress("DEPRECATION")
                window.decorView.systemUiVisibility = (
                    View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or
                    View.SYSTEM_UI_FLAG_FULLSCREEN or
                    View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
                    View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                )
            }
            @Suppress("DEPRECATION")
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        } catch (e: Exception) {
            Log.e("FallbackActivity", "Error setting fullscreen", e)
        }

        rootContainer = findViewById(R.id.fallbackContainer)
        statusText = findViewById(R.id.statusText)
        detailsText = findViewById(R.id.detailsText)
        percentText = findViewById(R.id.percentText)
        extraInfoText = findViewById(R.id.extraInfoText)

        // downloadManager must exist before SyncManager, which takes it as a constructor argument.
        prefs = AppPreferences(applicationContext)
        downloadManager = AppDatabase.getDownloadManager(applicationContext)
        syncManager = SyncManager(applicationContext, downloadManager)
        screenRotationManager = UpdateHelper(this)

        // Brightness scheduler
        brightnessScheduler = BrightnessScheduler(this)
        // The scheduler is registered with ScreenBrightness before the saved brightness and
        // schedule are restored.
        ScreenBrightness.setActiveTask(brightnessScheduler)
        ScreenBrightness.restoreBrightness(this)
        brightnessScheduler.restoreSchedule(lifecycleScope, this)

        // Initialize WebSocket
        setupWebSocket()

        lifecycleScope.launch {
            val formato = prefs.getFormato()
            screenRotationManager.applyOrientation(rootContainer, formato)
            val token = prefs.getToken()
            // With no token, only login is started: finish() returns before the collectors and the
            // loop are launched.
            if (token.isNullOrEmpty()) {
                startActivity(Intent(this@FallbackActivity, LoginActivity::class.java))
                finish()
                return@launch
            }

            launch {
                // collectLatest cancels the block still running for an older progress value when a
                // newer one arrives.
                downloadManager.downloadProgress.collectLatest { progress ->
                    val cache = appDao.getManifest()
                    // A raw text check on the manifest JSON: {"medias":[]} gives false, a manifest
                    // with no "medias" key gives false, and {"medias":[{...}]} gives true.
                    val hasMedia = cache != null && !cache.json.contains("\"medias\":[]") && !cache.json.contains("\"medias\": []") && cache.json.contains("\"medias\":")
                    
                    if (progress.activeDownloads > 0 && hasMedia) {
                        statusText.setText(R.string.fallback_start_title)
                        // Counts the file now downloading: 2 completed and 3 pending shows file 3
                        // of 5.
                        val current = progress.totalCompleted + 1
                        val total = progress.totalCompleted + progress.totalPending
                        
                        // Leaves the per-file list written by the activeFileProgress collector,
                        // which starts with this prefix, in place of the summary line.
                        if (!detailsText.text.toString().startsWith("Baixando agora")) {
                           detailsText.text = getString(R.string.fallback_downloading_media, current, total)
                           detailsText.visibility = View.VISIBLE
                        }
                        
                        // Scaled by 100 and truncated, so 0.427 shows as 42.
                        val percentage = (progress.averageProgress * 100).toInt()
                        percentText.text = getString(R.string.fallback_percent, percentage)
                        percentText.visibility = View.VISIBLE
                    } else {
                        statusText.setText(R.string.fallback_start_msg2)
                        detailsText.setText(R.string.fallback_status_empty)
                        detailsText.visibility = View.VISIBLE
                        percentText.visibility = View.GONE
                    }
                }
            }

            launch {
                // An empty map changes nothing, so the last text stays until the other collector
                // replaces it.
                downloadManager.activeFileProgress.collectLatest { active ->
                    if (active.isNotEmpty()) {
                        val sb = StringBuilder("Baixando agora:\n")
                        active.values.forEach { 
                            sb.append("• ${it.fileName} (${it.progress.toInt()}%)\n")
                        }
                        detailsText.text = sb.toString()
                        detailsText.visibility = View.VISIBLE
                    }
                }
            }

            // ── Periodic Check Logic ──
            while (true) {
                extraInfoText.text = getString(R.string.fallback_wait)
                
                // 1. Try to sync with backend
                val syncResult = syncManager.syncManifest()

                // If the sync cleared the device identity, go back to Splash
                if (SyncManager.identityCleared) {
                    startActivity(Intent(this@FallbackActivity, SplashActivity::class.java)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
                    finish()
                    return@launch
                }
                
                // 2. Check local state AFTER sync
                val cache = appDao.getManifest()
                val hasMediaItems = cache != null && !cache.json.contains("\"medias\":[]") && !cache.json.contains("\"medias\": []") && cache.json.contains("\"medias\":")
                
                if (hasMediaItems) {
                   val completed = appDao.countCompletedMedia()
                    val pending = appDao.countPendingMedia()

                    val totalMedia = completed + pending
                    
                    // We take 3 as a base or the total if total < 3.
                    val requiredToPlay = if (totalMedia > 0) minOf(3, totalMedia) else 3

                    extraInfoText.text = getString(R.string.fallback_ready_status, completed, totalMedia)
                    Log.d("FallbackActivity", "Status: completed=$completed, pending=$pending, need=$requiredToPlay")
                    
                    // If we have SOME files (completed > 0) and nothing is pending (pending == 0),
                    // the player is started anyway.
                    if (completed < requiredToPlay && (completed <= 0 || pending != 0)) {
                        extraInfoText.text = getString(R.string.fallback_wait_seconds, 2)
                        // Waits 2 s or until a forced-sync signal arrives. Either way the loop
                        // then syncs again.
                        withTimeoutOrNull(2000) { forceSyncChannel.receive() }
                        continue
                    } else {
                        Log.d("FallbackActivity", "✅ Ready to play! ($completed/$totalMedia files)")
                        startActivity(Intent(this@FallbackActivity, PlayerActivity::class.java))
                        finish()
                        return@launch
                    }
                }
                
                // A server delay of 500 ms becomes 2000 ms, and 3,600,000 ms becomes 900,000 ms
                // (15 minutes).
                val delayMs = syncResult.nextDelayMs.coerceIn(2000L, 15 * 60 * 1000L)
                val delaySecs = delayMs / 1000
                Log.d("FallbackActivity", "Manifest empty, next check in ${delaySecs}s (or WS push)")
                extraInfoText.text = getString(R.string.fallback_wait_seconds, delaySecs.toInt())
                // Null means the delay ran out. A non-null result means a signal arrived, so
                // invalidateSyncGuard is called before the next syncManifest.
                val wsSignal = withTimeoutOrNull(delayMs) {
                    forceSyncChannel.receive()
                }
                if (wsSignal != null) {
                    syncManager.invalidateSyncGuard()
                }
            }
        }
    }

    // ── WebSocket Integration ─────────────────────────────────────────────

    private fun setupWebSocket() {
        // Reading the station id suspends, so the whole setup runs in a coroutine and onCreate
        // does not wait for it.
        lifecycleScope.launch {
            val stationId = prefs.getStationId()
            if (stationId.isNullOrEmpty()) {
                Log.w("FallbackActivity", "No stationId, WebSocket not initialized")
                return@launch
            }

            // A forced sync from a command runs the same sequence as a playlist change:
            // invalidate, sync, then signal the loop to recheck immediately.
            commandHandler = CommandHandler(this@FallbackActivity, downloadManager)
            commandHandler?.apply {
                brightnessScheduler = this@FallbackActivity.brightnessScheduler
                onForceSyncRequested = {
                    lifecycleScope.launch {
                        Log.d("FallbackActivity", "Force sync requested via WebSocket command")
                        syncManager.invalidateSyncGuard()
                        syncManager.syncManifest()
                        forceSyncChannel.trySend(Unit)
                    }
                }
            }

            // A failed token read is turned into null, and that null is passed on to
            // WebSocketManager.
            val token = try {
                prefs.getToken()
            } catch (e: Exception) {
                null
            }

            // Every callback that triggers a sync launches on lifecycleScope, so it stops with the
            // activity.
            val wsHandler = object : WebSocketEventHandler {
                override fun onPlaylistChanged() {
                    lifecycleScope.launch {
                        Log.d("FallbackActivity", "WS: Playlist changed - invalidating guard and syncing")
                        syncManager.invalidateSyncGuard()
                        syncManager.syncManifest()
                        forceSyncChannel.trySend(Unit)
                    }
                }

                override fun onDesignUpdated(mediaId: String) {
                    lifecycleScope.launch {
                        Log.d("FallbackActivity", "WS: Design updated for $mediaId - invalidating guard and syncing")
                        syncManager.invalidateSyncGuard()
                        syncManager.syncManifest()
                        forceSyncChannel.trySend(Unit)
                    }
                }

                // Config changes and available commands are only logged on this screen.
                override fun onConfigChanged() {
                    Log.d("FallbackActivity", "WS: Config changed")
                }

                override fun onCommandsAvailable() {
                    Log.d("FallbackActivity", "WS: Commands available")
                }

                // Returns the handler's JSON reply. It returns null when no handler exists or
                // processing throws.
                override suspend fun onCommandReceived(id: String, command: String, payload: JSONObject): JSONObject? {
                    Log.d("FallbackActivity", "WS: Command received: $command (id: $id)")
                    val handler = commandHandler ?: return null
                    return try {
                        handler.processCommand(command, payload)
                    } catch (e: Exception) {
                        Log.e("FallbackActivity", "Error processing command: $command", e)
                        null
                    }
                }

                override fun onScreenBrightnessPercent(percent: Int) {
                    ScreenBrightness.setBrightness(this@FallbackActivity, percent)
                }

                override fun onBrightnessScheduleReceived(schedule: JSONArray) {
                    // The new schedule runs on lifecycleScope, like the one restored in onCreate.
                    brightnessScheduler.updateSchedule(lifecycleScope, this@FallbackActivity, schedule)
                }
            }

            webSocketManager = WebSocketManager(
                stationId = stationId,
                scope = lifecycleScope,
                eventHandler = wsHandler,
                token = token
            )
            webSocketManager?.connect()
            Log.d("FallbackActivity", "WebSocket initialized in FallbackActivity")
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Checked because onCreate may have thrown before the scheduler was assigned.
        if (::brightnessScheduler.isInitialized) {
            brightnessScheduler.cancelRefreshLoop()
        }
        // Disconnect WebSocket
        webSocketManager?.disconnect()
        webSocketManager = null
        commandHandler = null
        Log.d("FallbackActivity", "WebSocket disconnected")
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // Keys handled by the maintenance button are consumed and never reach super.
        if (MaintenanceButton.handleKey(this, keyCode)) return true
        return super.onKeyDown(keyCode, event)
    }

    override fun onResume() {
        super.onResume()
        // Clears the mark that onUserLeaveHint sets when the user leaves this screen.
        MaintenanceWindow.clearUserLeftMark(applicationContext)
    }

    override fun onUserLeaveHint() {
        super.onUserLeaveHint()
        MaintenanceWindow.markUserLeft(applicationContext)
    }
}
