/*
 * Builds the player screen and wires every playback, sync, recovery and reporting part around one
 * MediaRenderer and one PlaybackScheduler. onCreate creates the views first, then the managers,
 * then the scheduler's callbacks, then recovery, commands and background loops, and only at the
 * end starts the scheduler, so every callback finds the fields it uses already set. All loops run
 * on lifecycleScope and end with the activity. onDestroy stops the monitors and clears the static
 * hooks that point back here. The two top-level suspend functions take the activity and reach its
 * public managers to act on server events.
 */
package com.selronix.player.app

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.os.Bundle
import android.util.Base64
import android.util.Log
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.WindowManager
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import app.device.AppPreferences
import app.device.AutoStartHelper
import app.device.BrightnessScheduler
import app.device.MaintenanceWindow
import app.device.RemoteFlags
import app.device.ScreenBrightness
import app.device.UpdateHelper
import app.state.PlaybackState
import app.state.PlaybackStateMachine
import app.update.AppUpdateManager
import com.selronix.player.download.DownloadManager
import com.selronix.player.layout.playback.AreaPlayerView
import com.selronix.player.layout.playback.LayoutPlayerView
import com.selronix.player.monitoring.DisplayStateMonitor
import com.selronix.player.monitoring.HealthCheckReporter
import com.selronix.player.monitoring.MemoryWatchdog
import com.selronix.player.monitoring.PlaybackReporter
import com.selronix.player.monitoring.RemoteLogger
import com.selronix.player.persistence.AppDatabase
import com.selronix.player.playback.MediaRenderer
import com.selronix.player.playback.PlaybackScheduler
import com.selronix.player.playback.PlaybackWatchdog
import com.selronix.player.playback.PlayerRecoveryManager
import com.selronix.player.playback.PlaylistManager
import com.selronix.player.playback.ScheduleValidator
import com.selronix.player.sync.CommandHandler
import com.selronix.player.sync.DeviceInfoManager
import com.selronix.player.sync.HeartbeatManager
import com.selronix.player.sync.NetworkMonitor
import com.selronix.player.sync.StationConfigChecker
import com.selronix.player.sync.SyncManager
import com.selronix.player.sync.ViewsSyncManager
import com.selronix.player.sync.WebSocketManager
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import org.json.JSONObject
import ui.tv.MaintenanceButton
import ui.tv.TvNavController
import java.io.ByteArrayOutputStream

/**
 * The main screen: plays the playlist full screen, keeps the manifest in sync, reports to the
 * server and takes its remote commands.
 */
class PlayerActivity : AppCompatActivity() {

    /**
     * These are set in onCreate and are public, so code that is given the activity, such as
     * applyConfigChange and applyDesignUpdate, can use them.
     */
    lateinit var rootContainer: FrameLayout
    lateinit var renderer: MediaRenderer
    lateinit var playbackWatchdog: PlaybackWatchdog
    lateinit var playerRecoveryManager: PlayerRecoveryManager
    lateinit var scheduler: PlaybackScheduler
    lateinit var prefs: AppPreferences
    lateinit var downloadManager: DownloadManager
    lateinit var syncManager: SyncManager
    lateinit var heartbeatManager: HeartbeatManager
    lateinit var viewsSyncManager: ViewsSyncManager
    lateinit var appUpdateManager: AppUpdateManager
    lateinit var brightnessScheduler: BrightnessScheduler
    lateinit var commandHandler: CommandHandler
    lateinit var stationConfigChecker: StationConfigChecker
    var wsManager: WebSocketManager? = null
    /**
     * This is true only between onResume and onPause.
     */
    var isRunning = false
        private set

    /**
     * It is created with the activity rather than in onCreate, so the scheduler, recovery and
     * command callbacks all share this one instance.
     */
    private val playbackReporter = PlaybackReporter()
    private lateinit var networkMonitor: NetworkMonitor
    private lateinit var displayStateMonitor: DisplayStateMonitor
    private lateinit var memoryWatchdog: MemoryWatchdog
    private lateinit var healthCheckReporter: HealthCheckReporter
    private lateinit var tvNavController: TvNavController

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The screen stays on for as long as this window is shown, because a signage player has no
        // user input to keep it awake.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        val videoContainer = FrameLayout(this)
        val imageView = ImageView(this).apply { scaleType = ImageView.ScaleType.FIT_CENTER }
        val layoutPlayerView = LayoutPlayerView(this)
        rootContainer = FrameLayout(this).apply {
            setBackgroundColor(Color.BLACK)
            listOf(videoContainer, imageView, WebView(this@PlayerActivity), layoutPlayerView).forEach {
                it.visibility = View.GONE
                addView(it, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
            }
        }
        setContentView(rootContainer)
        renderer = MediaRenderer(this, videoContainer, imageView, rootContainer.getChildAt(2) as WebView, layoutPlayerView)
        renderer.initializePlayer()

        prefs = AppPreferences(applicationContext)
        // The video-to-video reuse setting is read once per activity. A changed preference takes
        // effect only on the next onCreate.
        MediaRenderer.reuseVideoToVideo = prefs.isPlayerReuseV2v()
        val dao = AppDatabase.getInstance(applicationContext)
        downloadManager = AppDatabase.getDownloadManager(applicationContext)
        syncManager = SyncManager(applicationContext, downloadManager)
        heartbeatManager = HeartbeatManager(applicationContext)
        viewsSyncManager = ViewsSyncManager(applicationContext)
        appUpdateManager = AppUpdateManager(applicationContext)
        stationConfigChecker = StationConfigChecker(applicationContext)
        brightnessScheduler = BrightnessScheduler(this)
        // The brightness task is registered before brightness and its schedule are restored.
        // onDestroy unregisters it by passing null.
        ScreenBrightness.setActiveTask(brightnessScheduler)
        ScreenBrightness.restoreBrightness(this)
        brightnessScheduler.restoreSchedule(lifecycleScope, this)

        scheduler = PlaybackScheduler(lifecycleScope, renderer, PlaylistManager(dao, ScheduleValidator()), dao)
        // A null duration counts as 10 s, so duration 15 gives 15000 ms and null gives 10000 ms.
        // The reported name is the URL's last path segment, for example ".../media/clip.mp4" gives
        // "clip.mp4". A null fileSize is passed to the watchdog as 0.
        scheduler.onItemStarted = { item, kind, index, total ->
            PlaybackStateMachine.transitionTo(PlaybackState.Playing)
            playbackReporter.updatePlaylistInfo(item.playlistId, total, index)
            playbackReporter.onMediaStarted(item.id, item.url.substringAfterLast('/'), kind, (item.duration ?: 10) * 1000L)
            playbackWatchdog.onMediaChanged(kind, item.fileSize ?: 0L)
            viewsSyncManager.scheduleSync()
        }
        // Nothing is recorded when the reporter has no current media.
        scheduler.onItemFinished = { playedMs ->
            playbackReporter.getCurrentMediaInfo()?.run { playbackReporter.recordPlaybackCompleted(id, name, type, playedMs) }
        }
        // A failed item is recorded as skipped for the current media. It is then also recorded as
        // an error and counted in the health check.
        scheduler.onItemFailed = { reason ->
            playbackReporter.getCurrentMediaInfo()?.run { playbackReporter.recordSkipped(id, name, type, reason) }
            reportError(reason)
        }

        // Nothing downloaded yet: the download screen shows the progress and comes back when ready.
        scheduler.onNothingDownloaded = {
            startActivity(android.content.Intent(this, FallbackActivity::class.java))
            finish()
        }

        // The order matters. Recovery creates playbackWatchdog, which onItemStarted uses.
        // startServices creates healthCheckReporter, which reportError uses. scheduler.start comes
        // after all of them.
        setUpRecovery()
        setUpCommands()
        startServices()

        tvNavController = TvNavController(this)
        renderer.onPlayerViewCreated = { tvNavController.attachPlayerView(it) }
        MaintenanceButton.showTemporarily(this)

        // Playback mode is switched on here and switched off again in onDestroy.
        downloadManager.setPlaybackMode(true)
        playbackReporter.startSession()
        scheduler.start()
    }

    private fun setUpRecovery() {
        playbackWatchdog = PlaybackWatchdog()
        playerRecoveryManager = PlayerRecoveryManager(this)
        playerRecoveryManager.onAppRestart = AppRestartHandler
        playerRecoveryManager.onRestartInProcess = { recreate() }
        // A process may start an activity from the background (the relaunch alarm) only where it may start itself.
        playerRecoveryManager.canRelaunchAfterKill = { AutoStartHelper.canAutoStart(this) }
        // Only a level 3 recovery is reported as fatal.
        playerRecoveryManager.onRecoveryStarted = { level -> reportError("Recuperação nível $level", isFatal = level == 3) }
        playerRecoveryManager.onRecoveryFailed = { _, message -> reportError(message) }
        // When no media is current, the recovery is recorded with empty id and name.
        playerRecoveryManager.onRecoverySuccess = { level ->
            val media = playbackReporter.getCurrentMediaInfo()
            playbackReporter.recordRecovery(media?.id ?: "", media?.name ?: "", "nível $level")
            healthCheckReporter.recordRecovery()
        }
        // This is a static hook that refers to this activity, so onDestroy sets it back to null.
        AreaPlayerView.restartCallback = { reason -> playerRecoveryManager.forceRestart(reason) }
        // Freeze, black screen and buffering timeout all share this one lambda. It runs the
        // recovery attempt and then the rebinder in sequence, inside a new coroutine each time.
        val recover: () -> Unit = {
            lifecycleScope.launch {
                playerRecoveryManager.attemptRecovery(renderer, FirstFrameChecker(this@PlayerActivity),
                    CurrentPositionProvider(this@PlayerActivity), ReloadItemAction(this@PlayerActivity)::invoke)
                PlayerRebinder(this@PlayerActivity)()
            }
        }
        playbackWatchdog.onFreezeDetected = recover
        playbackWatchdog.onBlackScreenDetected = recover
        playbackWatchdog.onBufferingTimeout = recover
        // Each healthy check resets the recovery failure count and pushes the current position to
        // the reporter.
        playbackWatchdog.onHealthy = {
            playerRecoveryManager.resetFailureCount()
            playbackReporter.updatePosition(renderer.currentPosition)
        }
        // A new ExoPlayer (the renderer swaps it between kinds of item) is watched in place of the old one.
        renderer.onPlayerCreated = {
            playbackWatchdog.rebindPlayer(it)
            playbackWatchdog.startMonitoring(it, lifecycleScope)
        }
        // This covers a player created before onPlayerCreated was assigned.
        renderer.player?.let { playbackWatchdog.startMonitoring(it, lifecycleScope) }
    }

    private fun setUpCommands() {
        commandHandler = CommandHandler(this, downloadManager).apply {
            onPausePlayback = PausePlaybackCallback(this@PlayerActivity)
            onResumePlayback = ResumePlaybackCallback(this@PlayerActivity)
            onTogglePausePlayback = TogglePauseCallback(this@PlayerActivity)
            isPlaybackPaused = IsPausedQuery(this@PlayerActivity)
            onForceSyncRequested = ForceSyncCallback(this@PlayerActivity)
            onRestartApp = RestartAppCallback(this@PlayerActivity)
            onRebootDevice = RebootDeviceCallback(this@PlayerActivity)
            onCaptureScreen = ScreenCaptureCallback(this@PlayerActivity)
            onShowOverlayMessage = WebSocketOverlayCallback(this@PlayerActivity)
            onCheckAppUpdate = UpdateCheckCallback(this@PlayerActivity)
            brightnessScheduler = this@PlayerActivity.brightnessScheduler
            playbackReporter = this@PlayerActivity.playbackReporter
        }
        // The WebSocket opens only when a station id is stored. Without one, wsManager stays null
        // and every wsManager?.send or disconnect does nothing.
        lifecycleScope.launch {
            val stationId = prefs.getStationId() ?: return@launch
            wsManager = WebSocketManager(stationId, lifecycleScope, WebSocketHandler(this@PlayerActivity), prefs.getToken())
            wsManager?.connect()
        }
    }

    private fun startServices() {
        // A new manifest is only logged here; the schedule picks it up from the next item.
        syncManager.onManifestUpdated = { Log.d("PlayerActivity", "Manifest atualizado: a grade vale a partir do proximo item") }
        // The first sync runs at once. After that, the server's suggested delay is clamped to 30
        // s..15 min, so 5000 gives 30000 and 3600000 gives 900000.
        lifecycleScope.launch {
            while (isActive) {
                delay(syncManager.syncManifest().nextDelayMs.coerceIn(30_000L, 15 * 60 * 1000L))
            }
        }
        lifecycleScope.launch {
            // The first beat goes out once playback has had an interval to start.
            while (isActive) {
                // The interval is read again on every pass, so a changed flag applies from the
                // next beat.
                delay(RemoteFlags.telemetryIntervalMs)
                heartbeatManager.sendHeartbeat()
            }
        }
        // Device info is sent once per activity start.
        lifecycleScope.launch { DeviceInfoManager(applicationContext).sendDeviceInfo(isOnline = true) }

        val rotation = UpdateHelper(this)
        stationConfigChecker.onFormatChanged = { formato -> rotation.applyOrientation(rootContainer, formato) }
        stationConfigChecker.startConfigChecker(lifecycleScope)
        lifecycleScope.launch { rotation.applyOrientation(rootContainer, prefs.getFormato()) }

        networkMonitor = NetworkMonitor(applicationContext).apply {
            // Recovery after the network returns runs in its own coroutine for each restore.
            onNetworkRestored = { lifecycleScope.launch { RestoreAfterNetworkAction(this@PlayerActivity).run() } }
            onNetworkLost = { downloadManager.onNetworkStateChanged(false) }
            startMonitoring(lifecycleScope)
        }
        displayStateMonitor = DisplayStateMonitor(applicationContext).apply {
            // Playback pauses while the display is on standby and resumes when it wakes.
            onStandby = { scheduler.pause() }
            onWake = { scheduler.resume() }
            start(lifecycleScope)
        }
        memoryWatchdog = MemoryWatchdog(applicationContext).apply {
            // A memory emergency skips the staged recovery and forces a restart.
            onMemoryEmergency = { playerRecoveryManager.forceRestart("memoria critica") }
            startMonitoring(lifecycleScope)
        }
        healthCheckReporter = HealthCheckReporter(prefs).apply { start(lifecycleScope) }
        // Each state change is mapped to its command-handler name and stored as the health check's
        // current status.
        lifecycleScope.launch { PlaybackStateMachine.state.collect { healthCheckReporter.currentStatus = commandHandler.getStateName(it) } }
        // This is a static hook, cleared in onDestroy.
        HeartbeatManager.healthProvider = { playbackReporter.getHealthStatus().toString() }
    }

    /** A playback fault: kept in the playback report and counted in the health check. */
    private fun reportError(message: String, isFatal: Boolean = false) {
        // Empty id and name are used when no media is current.
        val media = playbackReporter.getCurrentMediaInfo()
        playbackReporter.recordError(media?.id ?: "", media?.name ?: "", message, isFatal)
        healthCheckReporter.recordError()
    }

    /** capture_screen: draws the screen into a JPEG and sends it to the server over the WebSocket. */
    fun reportEvent(commandId: String, data: JSONObject?) {
        val view = window.decorView
        // Each size is raised to at least 1, because a bitmap cannot be created with zero width or
        // height, which is what the decor view reports before layout.
        val bitmap = Bitmap.createBitmap(view.width.coerceAtLeast(1), view.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        // Quality is 70 when data is null or has no "quality" key.
        val jpeg = ByteArrayOutputStream().also { bitmap.compress(Bitmap.CompressFormat.JPEG, data?.optInt("quality", 70) ?: 70, it) }
        // NO_WRAP keeps the base64 image on one line inside the JSON string.
        wsManager?.send(JSONObject().put("type", "screen_capture").put("command_id", commandId)
            .put("width", bitmap.width).put("height", bitmap.height)
            .put("image_base64", Base64.encodeToString(jpeg.toByteArray(), Base64.NO_WRAP)))
    }

    /** show_overlay_message: shows [text] over the content for [durationMs]. */
    fun postPlaybackEvent(text: String, durationMs: Long, bgColor: String?, fgColor: String?) {
        val overlay = TextView(this).apply {
            this.text = text
            textSize = 32f
            gravity = Gravity.CENTER
            setPadding(48, 24, 48, 24)
            // runCatching turns a null or unparsable colour into the default: white text on
            // translucent black.
            setTextColor(runCatching { Color.parseColor(fgColor) }.getOrDefault(Color.WHITE))
            setBackgroundColor(runCatching { Color.parseColor(bgColor) }.getOrDefault(Color.parseColor("#CC000000")))
        }
        rootContainer.addView(overlay, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM))
        // Each overlay removes itself after durationMs, so several messages can be shown at once
        // and each one ends on its own.
        rootContainer.postDelayed({ rootContainer.removeView(overlay) }, durationMs)
    }

    override fun onResume() {
        super.onResume()
        isRunning = true
        // Coming back to the front clears the user-left mark that onUserLeaveHint sets.
        MaintenanceWindow.clearUserLeftMark(applicationContext)
    }

    override fun onPause() {
        super.onPause()
        isRunning = false
    }

    override fun onUserLeaveHint() {
        super.onUserLeaveHint()
        MaintenanceWindow.markUserLeft(applicationContext)
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        // The maintenance button gets keys first, then the back-key handling, and only then the
        // default handling.
        if (MaintenanceButton.handleKey(this, keyCode)) return true
        if (tvNavController.handleBackKey(keyCode, event, false)) return true
        return super.onKeyDown(keyCode, event)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Monitors are stopped and static hooks set to null so that nothing outside the activity
        // keeps calling into it. Coroutines on lifecycleScope end by themselves.
        downloadManager.setPlaybackMode(false)
        playbackWatchdog.stopMonitoring()
        networkMonitor.stopMonitoring()
        displayStateMonitor.stop()
        memoryWatchdog.stopMonitoring()
        healthCheckReporter.stop()
        stationConfigChecker.stop()
        brightnessScheduler.cancelRefreshLoop()
        ScreenBrightness.setActiveTask(null)
        AreaPlayerView.restartCallback = null
        HeartbeatManager.healthProvider = null
        wsManager?.disconnect()
        // The renderer is released last, after the watchdog that watches its player has stopped.
        renderer.release()
    }
}

/** config_changed: the station's settings changed; the format and location are read again. */
suspend fun applyConfigChange(activity: PlayerActivity) {
    // This suspends until the station's configuration has been checked again.
    activity.stationConfigChecker.checkConfig()
}

/** A layout's design changed: the manifest is synced so the new version downloads. */
suspend fun applyDesignUpdate(mediaId: String, activity: PlayerActivity) {
    Log.d("PlayerActivity", "Design atualizado: $mediaId")
    activity.syncManager.invalidateSyncGuard()
    // The manifest is synced at once, outside the timed loop in startServices. Its suggested next
    // delay is not used here.
    activity.syncManager.syncManifest()
}
