/*
 * Runs remote commands by name and returns a JSON reply for each. processCommand is the single
 * entry point: it sends the command string through dispatchCommand to a handler, turns any
 * non-cancellation exception into an error object, and returns null for names it does not
 * recognise. Most handlers only build a JSON snapshot from the database, system services or static
 * state. The action handlers (pause, restart, overlay, capture, update, reboot, sync) do nothing
 * themselves and instead call nullable callback properties that the owner must assign; each of
 * these reports success=false while its callback is unset. Read-only queries that touch the
 * database or the network switch to Dispatchers.IO.
 */
package com.selronix.player.sync

import android.app.Activity
import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.os.StatFs
import android.os.SystemClock
import android.util.Log
import androidx.core.content.pm.PackageInfoCompat
import app.device.AutoStartHelper
import app.device.BrightnessScheduler
import app.device.MaintenanceWindow
import app.device.AppPreferences
import app.device.ScreenBrightness
import app.device.MediaStorage
import app.state.PlaybackState
import app.state.PlaybackStateMachine
import com.selronix.player.app.MaintenanceActivity
import com.selronix.player.download.DownloadManager
import com.selronix.player.monitoring.PlaybackReporter
import com.selronix.player.monitoring.RemoteLogger
import com.selronix.player.playback.MediaRenderer
import com.selronix.player.util.WebAppInterface
import com.selronix.player.persistence.AppDatabase
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import org.json.JSONArray
import org.json.JSONObject
import java.util.concurrent.CancellationException

/**
 * CommandHandler - Executa comandos remotos recebidos do servidor
 * 
 * Comandos suportados:
 * - get_status: Informações gerais do app
 * - get_storage: Uso de armazenamento
 * - get_downloads: Status dos downloads
 * - get_manifest_info: Versão do manifest atual
 * - ping: Teste de conectividade
 * - get_diagnostics: Diagnóstico completo
 * - force_sync: Força sincronização
 * - retry_failed: Retenta downloads com erro
 * - get_device: Modelo, fabricante, Android version, memória
 * - get_network: IP local, tipo de conexão, sinal WiFi
 * - get_connection_quality: IP externo, latência + velocidade de download
 * - get_media_list: Lista de arquivos baixados
 * - check_integrity: Verifica integridade dos arquivos baixados
 * - capture_screen: Captura da tela atual
 * - set_brightness: Controla brilho da tela
 * - open_device_settings: Abre configurações do SO (modo manutenção)
 */
class CommandHandler(
    internal val context: Context,
    private val downloadManager: DownloadManager
) {
    
    /**
     * The replies use two error shapes. errorResponse puts one of these codes under "error", while
     * processCommand's exception path puts ERROR_INTERNAL under "code".
     */
    companion object {
        private const val TAG = "CommandHandler"
        
        // Error codes
        const val ERROR_UNKNOWN_COMMAND = "E001"
        const val ERROR_INVALID_PARAMS = "E002"
        const val ERROR_EXECUTION_FAILED = "E003"
        const val ERROR_NOT_AVAILABLE = "E004"
        const val ERROR_COMMAND_UNKNOWN = "E005"
        const val ERROR_INTERNAL = "E999"
    }
    
    /**
     * Shared database access used by the storage, downloads, manifest, retry and media-list
     * queries. It is created when the handler is constructed.
     */
    internal val dao = AppDatabase.getInstance(context)
    /**
     * Persisted settings. The player-reuse and auto-start commands write here, and the status
     * query reads the manifest version and station id from here.
     */
    private val prefs = AppPreferences(context)

    /**
     * Instante de inicialização do processo — base do uptime do app.
     */
    private val appStartTime = SystemClock.elapsedRealtime()
    
    // Callbacks de controle de playback
    var onPausePlayback: (() -> Unit)? = null
    var onResumePlayback: (() -> Unit)? = null
    /**
     * Queried after each pause, resume or toggle callback has run, so "is_paused" reflects the
     * state once the callback returns. The value falls back to false when this property is unset.
     */
    var isPlaybackPaused: (() -> Boolean)? = null
    var onTogglePausePlayback: (() -> Unit)? = null
    var onRestartApp: (() -> Unit)? = null
    
    // Pedidos de sincronização / reinício
    var onForceSyncRequested: (() -> Unit)? = null
    var onRestartRequested: (() -> Unit)? = null

    // Fonte do histórico e do status de playback
    var playbackReporter: PlaybackReporter? = null
    
    // Callback para exibir mensagem na tela
    var onShowOverlayMessage: ((text: String, durationMs: Long, bgColor: String?, fgColor: String?) -> Unit)? = null

    // Captura de tela: callback recebe (commandId, params)
    var onCaptureScreen: ((commandId: String, params: JSONObject?) -> Unit)? = null

    // Atualização do APP — disparado pelo comando 'check_app_update'
    var onCheckAppUpdate: ((force: Boolean) -> Unit)? = null

    // Scheduler que aplica o brilho automatico — usado pelos comandos de brilho.
    var brightnessScheduler: BrightnessScheduler? = null

    // Reboot do DISPOSITIVO (não apenas do app).
    var onRebootDevice: (() -> Unit)? = null

    /**
     * Maps each command name to its handler. The else branch returns null rather than an error
     * object, so the caller of processCommand has to treat null as an unknown command. A new
     * command needs a branch here.
     */
    private suspend fun dispatchCommand(command: String, params: JSONObject?): JSONObject? = when (command) {
        "get_status"               -> getStatus()
        "get_diagnostics"          -> getDiagnostics()
        "get_device"               -> getDeviceInfo()
        "get_network"              -> getNetworkInfo()
        "get_storage"              -> getStorageInfo()
        "get_downloads"            -> getDownloadsInfo()
        "get_manifest_info"        -> getManifestInfo()
        "get_media_list"           -> getMediaList()
        "get_connection_quality"   -> getConnectionQuality()
        "check_integrity"          -> checkIntegrity(params)
        "get_playback_history"     -> handleGetPlaybackHistory()
        "get_playback_status"      -> handleGetPlaybackStatus()
        "capture_screen"           -> handleCaptureScreen(params)
        "set_player_reuse"         -> handleSetPlayerReuse(params)
        "set_brightness"           -> setScreenBrightnessResult(params)
        "set_brightness_schedule"  -> setScreenBrightnessScheduleResult(params)
        "get_brightness_config"    -> getBrightnessConfig()
        "get_app_version"          -> getAppVersionOnly()
        "set_volume"               -> handleSetVolume(params)
        "get_volume"               -> handleGetVolume()
        "set_mute"                 -> handleSetMute(params)
        "set_auto_start"           -> handleSetAutoStart(params)
        "get_auto_start"           -> handleGetAutoStart()
        "show_overlay_message"     -> handleShowOverlayMessage(params)
        "check_app_update"         -> handleCheckAppUpdate(params)
        "open_device_settings"     -> handleOpenDeviceSettings(params)
        "force_sync"               -> forceSync()
        "retry_failed"             -> retryFailedDownloads()
        "ping"                     -> handlePingCommand()
        "pause_playback"           -> handlePausePlayback()
        "resume_playback"          -> handleResumePlayback()
        "toggle_pause_playback"    -> handleTogglePausePlayback()
        "restart_app"              -> handleRestartApp()
        "reboot_device"            -> handleRebootDevice()
        else -> null
    }

    /**
     * Passes the reporter's history through unchanged. When no reporter is assigned, it returns an
     * empty history with an error field, so the reply still has the same keys.
     */
    private fun handleGetPlaybackHistory(): JSONObject {
        return playbackReporter?.getPlaybackHistory() ?: JSONObject().apply {
            put("total_items", 0)
            put("sequence", JSONArray())
            put("error", "Playback reporter not available")
        }
    }

    /**
     * Without a reporter, it returns only is_playing=false plus an error and includes no sync
     * fields.
     */
    private fun handleGetPlaybackStatus(): JSONObject {
        val reporter = playbackReporter ?: return JSONObject().apply {
            put("is_playing", false)
            put("error", "Playback reporter not available")
        }
        // Adds screen-sync fields to the reporter's own object. The group id, group name and clock
        // skew are left out entirely when ScreenSync returns null, so consumers must treat those
        // keys as optional.
        return reporter.getPlaybackStatus().apply {
            put("sync_active", ScreenSync.isSyncActive)
            ScreenSync.groupId?.let { put("sync_group_id", it) }
            ScreenSync.groupName?.let { put("sync_group_name", it) }
            ScreenSync.clockSkewVsDeviceMs()?.let { put("clock_skew_ms", it) }
        }
    }

    private fun handleSetPlayerReuse(params: JSONObject?): JSONObject {
        // A missing parameter or null params both count as enabled=true.
        val enabled = params?.optBoolean("enabled", true) ?: true
        // The value is both saved for later launches and written to the static renderer flag, so
        // the change takes effect now and also survives a restart. The reply reports the
        // renderer's running recreate and reuse counters.
        prefs.setPlayerReuseV2v(enabled) // persiste
        MediaRenderer.reuseVideoToVideo = enabled // aplica imediatamente
        Log.i("CommandHandler", "set_player_reuse: reuso vídeo→vídeo ${if (enabled) "LIGADO" else "DESLIGADO"}")
        return JSONObject().apply {
            put("success", true)
            put("player_reuse_v2v", enabled)
            put("player_recreations", MediaRenderer.playerRecreations)
            put("player_reuses", MediaRenderer.playerReuses)
            put("timestamp", System.currentTimeMillis())
        }
    }

    /**
     * Uptime is measured from the construction of this handler on the elapsedRealtime clock, which
     * keeps counting while the device sleeps.
     */
    private fun handlePingCommand(): JSONObject = JSONObject().apply {
        put("success", true)
        put("action", "ping")
        put("alive", true)
        put("uptime_ms", SystemClock.elapsedRealtime() - appStartTime)
        put("timestamp", System.currentTimeMillis())
    }

    /**
     * success only says whether a pause callback was assigned. It does not confirm that playback
     * actually paused; is_paused is the observed result.
     */
    private fun handlePausePlayback(): JSONObject {
        onPausePlayback?.invoke()
        return JSONObject().apply {
            put("success", onPausePlayback != null)
            put("action", "pause")
            put("is_paused", isPlaybackPaused?.invoke() ?: false)
            put("timestamp", System.currentTimeMillis())
        }
    }

    private fun handleResumePlayback(): JSONObject {
        onResumePlayback?.invoke()
        return JSONObject().apply {
            put("success", onResumePlayback != null)
            put("action", "resume")
            put("is_paused", isPlaybackPaused?.invoke() ?: false)
            put("timestamp", System.currentTimeMillis())
        }
    }

    /**
     * The toggle has no target state, so callers should read is_paused to learn which way it
     * flipped.
     */
    private fun handleTogglePausePlayback(): JSONObject {
        onTogglePausePlayback?.invoke()
        return JSONObject().apply {
            put("success", onTogglePausePlayback != null)
            put("action", "toggle_pause")
            put("is_paused", isPlaybackPaused?.invoke() ?: false)
            put("timestamp", System.currentTimeMillis())
        }
    }

    /**
     * Once the restart callback runs, this reply may never reach the server if the callback tears
     * the process down.
     */
    private fun handleRestartApp(): JSONObject {
        onRestartApp?.invoke()
        return JSONObject().apply {
            put("success", onRestartApp != null)
            put("action", "restart_app")
            put("timestamp", System.currentTimeMillis())
        }
    }

    private fun handleRebootDevice(): JSONObject {
        // Whether the callback was set is captured before the callback runs, so the reported
        // success stays tied to the callback being present even if rebooting starts immediately.
        val invoked = onRebootDevice != null
        onRebootDevice?.invoke()
        return JSONObject().apply {
            put("success", invoked)
            put("action", "reboot_device")
            put("requires_privileged", true)
            put("timestamp", System.currentTimeMillis())
        }
    }

    /**
     * The catch order matters. CancellationException is rethrown before the generic Exception
     * branch so that coroutine cancellation keeps propagating instead of being turned into an
     * error reply.
     */
    suspend fun processCommand(command: String, params: JSONObject?): JSONObject? {
        return try {
            Log.d(TAG, "Processing command: $command")
            dispatchCommand(command, params)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Log.e(TAG, "Comando $command falhou: ${e.message}", e)
            // Remote logging is wrapped in its own try so that a failure to log cannot replace the
            // error object returned below.
            try {
                RemoteLogger.log("error", "command", "Comando $command falhou: ${e.javaClass.simpleName}: ${e.message}")
            } catch (_: Exception) {}
            // A missing exception message becomes "erro interno". An IllegalStateException with no
            // message, for example, yields "IllegalStateException: erro interno".
            JSONObject().apply {
                put("success", false)
                put("code", ERROR_INTERNAL)
                put("message", "${e.javaClass.simpleName}: ${e.message ?: "erro interno"}")
                put("timestamp", System.currentTimeMillis())
            }
        }
    }
    
    /**
     * This is the shape used for validation and execution failures inside handlers, with the code
     * under "error". Compare the processCommand catch, which uses "code".
     */
    private fun errorResponse(code: String, message: String): JSONObject {
        return JSONObject().apply {
            put("success", false)
            put("error", code)
            put("message", message)
            put("timestamp", System.currentTimeMillis())
        }
    }
    
    private suspend fun getStatus(): JSONObject = withContext(Dispatchers.IO) {
        // The state is read once from the state flow, so the name and the Blocked reason below
        // describe the same snapshot.
        val state = PlaybackStateMachine.state.value
        val uptimeMs = SystemClock.elapsedRealtime() - appStartTime
        
        JSONObject().apply {
            put("state", getStateName(state))
            put("state_details", getStateDetails(state))
            put("uptime_ms", uptimeMs)
            put("uptime_formatted", formatUptime(uptimeMs))
            put("app_version", getAppVersion())
            put("manifest_version", prefs.getManifestVersion() ?: "none")
            put("station_id", prefs.getStationId() ?: "none")
            put("is_playing", PlaybackStateMachine.isPlayingState)
            put("timestamp", System.currentTimeMillis())
        }
    }
    
    /**
     * It nests the full replies of five other queries, each with its own timestamp. The device and
     * network parts run synchronously, and the rest switch to IO themselves.
     */
    private suspend fun getDiagnostics(): JSONObject = withContext(Dispatchers.IO) {
        JSONObject().apply {
            put("status", getStatus())
            put("network", getNetworkInfo())
            put("storage", getStorageInfo())
            put("downloads", getDownloadsInfo())
            put("device", getDeviceInfo())
            put("timestamp", System.currentTimeMillis())
        }
    }
    
    private suspend fun getStorageInfo(): JSONObject = withContext(Dispatchers.IO) {
        val rootDir = MediaStorage.resolveRoot(context)
        val stat = StatFs(rootDir.absolutePath)
        // Figures are for the filesystem holding the media root, not the whole device. Each value
        // is truncated to whole MB, so 1,572,864 bytes, which is 1.5 MB, reports as 1.
        val total = stat.totalBytes
        val available = stat.availableBytes
        val used = total - available
        
        val mediaCount = dao.countCompletedMedia()
        val allMedia = dao.getAllMedia()
        // The size total sums actualSize only over rows whose status is "completed". The count
        // comes from a separate DAO query.
        val mediaSize = allMedia.filter { it.status == "completed" }.sumOf { it.actualSize }
        
        JSONObject().apply {
            put("total_mb", total / (1024 * 1024))
            put("free_mb", available / (1024 * 1024))
            put("used_mb", used / (1024 * 1024))
            // The percentage is computed in float and then truncated. For example, 3 GB used of 8
            // GB gives 37.5, reported as 37.
            put("used_percent", ((used.toFloat() / total) * 100).toInt())
            put("media_count", mediaCount)
            put("media_size_mb", mediaSize / (1024 * 1024))
            put("storage_path", rootDir.absolutePath)
            put("timestamp", System.currentTimeMillis())
        }
    }
    
    private suspend fun getDownloadsInfo(): JSONObject = withContext(Dispatchers.IO) {
        val progress = downloadManager.downloadProgress.value
        val allMedia = dao.getAllMedia()
        
        val completed = allMedia.filter { it.status == "completed" }
        // "pending_retry" is counted as pending. retryFailedDownloads moves rows into that status,
        // so retried items show up here.
        val pending = allMedia.filter { it.status == "pending" || it.status == "pending_retry" }
        val downloading = allMedia.filter { it.status == "downloading" }
        val errors = allMedia.filter { it.status == "error" }
        val permFailed = allMedia.filter { it.status == "failed_permanent" }
        
        JSONObject().apply {
            put("active", progress.activeDownloads)
            put("completed", completed.size)
            put("pending", pending.size)
            put("downloading", downloading.size)
            put("errors", errors.size)
            put("permanent_failures", permFailed.size)
            // averageProgress is scaled by 100 and truncated. For example, 0.456 becomes 45.
            put("total_progress_percent", (progress.averageProgress * 100).toInt())
            if (errors.isNotEmpty()) put("error_ids", JSONArray(errors.map { it.mediaId }))
            if (permFailed.isNotEmpty()) put("permanent_fail_ids", JSONArray(permFailed.map { it.mediaId }))
            put("timestamp", System.currentTimeMillis())
        }
    }
    
    /**
     * With no manifest stored, the reply carries version "none", timestamp 0 and has_manifest
     * false. current_time is the device clock, so the server can compare the two.
     */
    private suspend fun getManifestInfo(): JSONObject = withContext(Dispatchers.IO) {
        val manifest = dao.getManifest()
        JSONObject().apply {
            put("version", manifest?.version ?: "none")
            put("timestamp", manifest?.timestamp ?: 0L)
            put("has_manifest", manifest != null)
            put("current_time", System.currentTimeMillis())
        }
    }
    
    /**
     * success is true even when no sync callback is assigned, unlike the playback handlers.
     */
    private fun forceSync(): JSONObject {
        onForceSyncRequested?.invoke()
        return JSONObject().apply {
            put("action", "sync_triggered")
            put("success", true)
            put("timestamp", System.currentTimeMillis())
        }
    }
    
    private suspend fun retryFailedDownloads(): JSONObject = withContext(Dispatchers.IO) {
        val allMedia = dao.getAllMedia()
        // Both transient "error" rows and "failed_permanent" rows are retried.
        val failedMedia = allMedia.filter { it.status == "error" || it.status == "failed_permanent" }
        
        // Each row is saved with status "pending_retry" and retryCount reset to 0, so the
        // downloader treats it as a fresh attempt.
        failedMedia.forEach { media ->
            dao.saveMedia(media.copy(status = "pending_retry", retryCount = 0))
        }
        
        // A sync is requested only when at least one row was reset. retried_count 0 means nothing
        // was changed.
        if (failedMedia.isNotEmpty()) {
            onForceSyncRequested?.invoke()
        }
        
        JSONObject().apply {
            put("retried_count", failedMedia.size)
            put("success", true)
            put("timestamp", System.currentTimeMillis())
        }
    }
    
    private fun getDeviceInfo(): JSONObject {
        val am = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val memInfo = ActivityManager.MemoryInfo()
        am.getMemoryInfo(memInfo)
        
        val runtime = Runtime.getRuntime()
        val mb = 1024L * 1024

        // Memória de SISTEMA (RAM total do aparelho).
        val sysTotalMb = memInfo.totalMem / mb
        val sysAvailMb = memInfo.availMem / mb
        val sysUsedMb = sysTotalMb - sysAvailMb
        // The division is guarded so that a zero total gives 0% instead of a division by zero. For
        // example, 500 MB available of 2000 MB total gives 25% free.
        val sysFreePct = if (sysTotalMb > 0) (sysAvailMb.toFloat() / sysTotalMb * 100).toInt() else 0

        // Memória do próprio APP (heap da JVM).
        val appUsedMb = (runtime.totalMemory() - runtime.freeMemory()) / mb
        val appMaxMb = runtime.maxMemory() / mb
        // Free heap here means maxMemory minus live usage, not freeMemory. It counts room the heap
        // can still grow into. With max 256 MB, total 100 MB and free 40 MB, it reports 196 MB.
        val appHeapFreeMb = (runtime.maxMemory() - (runtime.totalMemory() - runtime.freeMemory())) / mb

        return JSONObject().apply {
            put("manufacturer", Build.MANUFACTURER)
            put("model", Build.MODEL)
            put("brand", Build.BRAND)
            put("android_version", Build.VERSION.RELEASE)
            put("api_level", Build.VERSION.SDK_INT)
            put("app_version", getAppVersion())

            // Sistema (RAM do dispositivo)
            put("system_memory_total_mb", sysTotalMb)
            put("system_memory_available_mb", sysAvailMb)
            put("system_memory_used_mb", sysUsedMb)
            put("system_memory_free_percent", sysFreePct)
            put("system_low_memory", memInfo.lowMemory)
            put("system_low_memory_threshold_mb", memInfo.threshold / mb)

            // App (heap)
            put("app_heap_used_mb", appUsedMb)
            put("app_heap_max_mb", appMaxMb)
            put("app_heap_free_mb", appHeapFreeMb)

            // Compat (= memória do sistema)
            put("memory_used_mb", sysUsedMb)
            put("memory_free_mb", sysAvailMb)
            put("memory_max_mb", sysTotalMb)
            put("memory_percent", 100 - sysFreePct)
            put("memory_free_percent", sysFreePct)

            // This is time since device boot, unlike uptime_ms in the status reply, which counts
            // from this handler's creation.
            put("device_uptime_ms", android.os.SystemClock.elapsedRealtime())
            put("timestamp", System.currentTimeMillis())
        }
    }
    
    private fun getNetworkInfo(): JSONObject {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val network = cm.activeNetwork
        val caps = network?.let { cm.getNetworkCapabilities(it) }
        
        // Transports are checked in order, so a network reporting both Wi-Fi and cellular is
        // labelled "wifi". With no active network, caps is null and the type is "none".
        val type = when {
            caps == null -> "none"
            caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "wifi"
            caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "mobile"
            caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "ethernet"
            else -> "unknown"
        }
        
        // connected means the network claims internet capability. validated means the system has
        // confirmed internet access actually works. Both default to false with no network.
        val connected = caps?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) ?: false
        val validated = caps?.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) ?: false
        
        return JSONObject().apply {
            put("type", type)
            put("connected", connected)
            put("validated", validated)
            put("ip_local", getLocalIpAddress())
            put("wifi_signal_strength", getWifiSignalStrength())
            put("timestamp", System.currentTimeMillis())
        }
    }
    
    private fun getLocalIpAddress(): String {
        return try {
            // A null interface enumeration, a missing address or any exception all lead to
            // "unknown" rather than a thrown error.
            val interfaces = java.net.NetworkInterface.getNetworkInterfaces() ?: return "unknown"
            val ifaces = java.util.Collections.list(interfaces)
            val addresses = ifaces.flatMap { iface ->
                java.util.Collections.list(iface.inetAddresses)
            }
            // This takes the first non-loopback IPv4 address in interface enumeration order. The
            // choice does not depend on which network is active, and IPv6 addresses are skipped.
            addresses.firstOrNull { addr ->
                !addr.isLoopbackAddress && addr is java.net.Inet4Address
            }?.hostAddress ?: "unknown"
        } catch (_: Exception) {
            "unknown"
        }
    }
    
    /**
     * Public wrapper that moves the external IP lookup onto the IO dispatcher. It returns null
     * when fetchExternalIpAddress yields null.
     */
    suspend fun getExternalIpAddress(): String? = withContext(Dispatchers.IO) {
        fetchExternalIpAddress()
    }
    
    private fun getWifiSignalStrength(): Int {
        return try {
            val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val caps = cm.getNetworkCapabilities(cm.activeNetwork)
            // The signal value is read only on Wi-Fi with SDK Q or newer. Any other case, or an
            // exception, returns -1.
            if (caps?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true &&
                android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
                caps.signalStrength
            } else {
                -1
            }
        } catch (_: Exception) {
            -1
        }
    }
    
    private suspend fun getConnectionQuality(): JSONObject = withContext(Dispatchers.IO) {
        val result = JSONObject()

        // Network info (IP local, etc)
        result.put("network", getNetworkInfo())

        // Run ALL measurements in parallel: IP + Latency + Speed
        val ipDeferred = async { externalIpDeferred() }
        // The three measurements start together inside this IO scope. The awaits below only fix
        // the order in which results are written, so the total time is roughly that of the slowest
        // probe.
        val latencyDeferred = async { latencyDeferred() }
        val speedDeferred = async { speedDeferred() }

        // Await all
        val externalIp = ipDeferred.await()
        // A null external address is reported as the string "unavailable".
        result.put("ip_external", externalIp ?: "unavailable")

        val latencyResult = latencyDeferred.await()
        result.put("latency", latencyResult)

        val speedResult = speedDeferred.await()
        result.put("speed", speedResult)

        // Classificação geral da qualidade da conexão
        val latMs = latencyResult.optLong("avg_ms", -1L)
        val speedKbps = speedResult.optDouble("speed_kbps", 0.0)
        result.put("quality", classifyConnectionQuality(latMs, speedKbps))

        result.put("timestamp", System.currentTimeMillis())
        result
    }

    /**
     * Classifica a qualidade da conexão combinando latência e velocidade de download.
     * overall = pior dos dois eixos (latência e velocidade).
     */
    private fun classifyConnectionQuality(latencyMs: Long, speedKbps: Double): JSONObject {
        // Boundaries are exclusive upper limits. For example, 50 ms is "good", not "excellent",
        // and any negative value means no measurement.
        val latencyRating = when {
            latencyMs < 0 -> "unknown"
            latencyMs < 50 -> "excellent"
            latencyMs < 100 -> "good"
            latencyMs < 200 -> "fair"
            latencyMs < 500 -> "poor"
            else -> "very_poor"
        }
        // Speed thresholds are strict lower bounds. For example, exactly 1000 kbps rates "fair",
        // and 0 or a negative value rates "unknown".
        val speedRating = when {
            speedKbps <= 0 -> "unknown"
            speedKbps > 5000 -> "excellent"
            speedKbps > 1000 -> "good"
            speedKbps > 500 -> "fair"
            speedKbps > 100 -> "poor"
            else -> "very_poor"
        }
        val order = listOf("excellent", "good", "fair", "poor", "very_poor", "unknown")
        // The list index ranks severity. "unknown" is last, so one unmeasured axis makes overall
        // "unknown". For example, 80 ms ("good", index 1) with 300 kbps ("poor", index 3) gives
        // overall "poor".
        val worst = maxOf(order.indexOf(latencyRating), order.indexOf(speedRating))
        val overall = order.getOrElse(worst) { "unknown" }

        return JSONObject().apply {
            put("overall", overall)
            put("latency_rating", latencyRating)
            put("speed_rating", speedRating)
            // Only the top three ratings count as suitable, so "poor", "very_poor" and "unknown"
            // all report false.
            put("suitable_for_streaming", overall in listOf("excellent", "good", "fair"))
        }
    }
    
    suspend fun measureLatency(): JSONObject = withContext(Dispatchers.IO) {
        val pings = mutableListOf<Long>()
        // The system property playtv.latency.host points the probe at another host.
        val host = System.getProperty("playtv.latency.host", "latency.example")
        
        // It makes three sequential attempts, each trying reachability first and HTTP second. An
        // attempt that fails both ways adds no sample, so between 0 and 3 samples are collected.
        repeat(3) { attempt ->
            try {
                val start = System.currentTimeMillis()
                
                // The coroutine timeout cannot interrupt a blocking isReachable call; isHostReachable's
                // own 2000 ms limit is what actually bounds the wait.
                val pinged = withTimeoutOrNull(3000L) {
                    isHostReachable(host)
                }
                
                // A timeout returns null and an unreachable host returns false. Both fall through
                // to the HTTP fallback.
                if (pinged == true) {
                    val latency = System.currentTimeMillis() - start
                    pings.add(latency)
                    Log.d(TAG, "Ping attempt ${attempt + 1}: ${latency}ms")
                } else {
                    // Fallback: use HTTP ping if ICMP ping fails
                    val httpLatency = measureHttpLatency("https://$host")
                    // measureHttpLatency returns -1 on failure, so only positive results become
                    // samples.
                    if (httpLatency > 0) {
                        pings.add(httpLatency)
                        Log.d(TAG, "HTTP ping attempt ${attempt + 1}: ${httpLatency}ms")
                    }
                }
            } catch (e: Exception) {
                Log.w(TAG, "Ping attempt ${attempt + 1} failed: ${e.message}")
            }
        }
        
        // The statistics cover only the successful samples. For example, pings of 40, 55 and 61 ms
        // give min 40, max 61, and avg 52 (156/3, truncated). With no samples, the reply has
        // success false and no avg_ms.
        JSONObject().apply {
            if (pings.isNotEmpty()) {
                put("min_ms", pings.min())
                put("max_ms", pings.max())
                put("avg_ms", pings.average().toLong())
                put("samples", pings.size)
                put("success", true)
            } else {
                put("success", false)
                put("error", "Could not measure latency")
            }
        }
    }
    
    /**
     * Measure latency using HTTP HEAD request.
     * Returns -1 on failure or on a response code outside 200..399.
     */
    private fun measureHttpLatency(url: String): Long {
        // conn is declared outside the try so that the finally block can reach it.
        var conn: javax.net.ssl.HttpsURLConnection? = null
        return try {
            conn = java.net.URL(url).openConnection() as javax.net.ssl.HttpsURLConnection
            conn.sslSocketFactory = com.selronix.player.util.SslHelper.sslSocketFactory
            conn.hostnameVerifier = com.selronix.player.util.SslHelper.hostnameVerifier
            conn.requestMethod = "HEAD"
            conn.connectTimeout = 3000
            conn.readTimeout = 3000
            // The clock starts after setup, so elapsed covers only the connect and the wait for
            // the response status line.
            val start = System.currentTimeMillis()
            conn.connect()
            val code = conn.responseCode
            val elapsed = System.currentTimeMillis() - start
            // Redirects (3xx) count as successful probes. Any code outside 200..399 yields -1,
            // like an exception does.
            if (code in 200..399) elapsed else -1
        } catch (_: Exception) {
            -1
        } finally {
            // Disconnected on every path, a failed connect or read included.
            conn?.disconnect()
        }
    }

    /**
     * Public wrapper that runs measureDownloadSpeedTests on the IO dispatcher and returns its JSON
     * unchanged.
     */
    suspend fun measureDownloadSpeed(): JSONObject = withContext(Dispatchers.IO) {
        measureDownloadSpeedTests()
    }
    
    /**
     * It lists every media row regardless of status, including pending and failed ones, with size
     * taken from actualSize.
     */
    private suspend fun getMediaList(): JSONObject = withContext(Dispatchers.IO) {
        val allMedia = dao.getAllMedia()
        val files = allMedia.map { media ->
            JSONObject().apply {
                put("id", media.mediaId)
                put("status", media.status)
                put("size", media.actualSize)
                put("retry_count", media.retryCount)
            }
        }
        
        JSONObject().apply {
            put("count", files.size)
            put("items", JSONArray(files))
            put("timestamp", System.currentTimeMillis())
        }
    }

    /**
     * Verifica integridade dos arquivos baixados.
     */
    private suspend fun checkIntegrity(params: JSONObject?): JSONObject = withContext(Dispatchers.IO) {
        // It passes the raw params through to integrityCheck on the IO dispatcher and returns that
        // result unchanged.
        integrityCheck(params)
    }

    /**
     * get_app_version — retorna a versão real instalada.
     */
    private fun getAppVersionOnly(): JSONObject {
        // This reply reports only versionName. The status and device replies use getAppVersion
        // instead, which also appends the long version code.
        return JSONObject().apply {
            put("app_version", getInstalledVersionName())
        }
    }

    private fun getInstalledVersionName(): String {
        return try {
            context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: "unknown"
        } catch (_: Exception) { "unknown" }
    }

    // =============================================
    // BACKLIGHT / BRILHO DA TELA
    // =============================================

    private fun getBrightnessConfig(): JSONObject {
        // The scheduler is copied to a local value so that the null check and the later toJson
        // call see the same instance, even if the property is reassigned meanwhile.
        val scheduler = brightnessScheduler
        // An unset scheduler counts as having no schedule, so mode is "manual".
        val hasSchedule = scheduler?.hasSchedule() == true
        val current = ScreenBrightness.getSavedBrightness(context)
        return JSONObject().apply {
            put("mode", if (hasSchedule) "schedule" else "manual")
            put("current_brightness_percent", current)
            // The schedule object is included only in schedule mode. The current brightness is the
            // saved percentage in both modes.
            if (hasSchedule) put("schedule", scheduler.toJson())
            put("timestamp", System.currentTimeMillis())
        }
    }

    // ════════════════════════════════════════════════════════
    // CONTROLE DE VOLUME DO PLAYER
    // ════════════════════════════════════════════════════════

    /**
     * set_volume — Define o volume do player em porcentagem (0-100).
     *
     * Params:
     * - volume_percent (int): 0-100
     */
    private fun handleSetVolume(params: JSONObject?): JSONObject {
        // A missing value, null params or a non-numeric value all become -1, which the range check
        // then rejects.
        val volumePercent = params?.optInt("volume_percent", -1) ?: -1

        // The check is inclusive on both ends, so 0 and 100 are accepted and 101 or -1 return
        // E002.
        if (volumePercent !in 0..100) {
            return errorResponse(ERROR_INVALID_PARAMS, "volume_percent deve ser 0-100")
        }

        return try {
            val am = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
            val maxVol = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
            // Integer division truncates. With a stream max of 15, a request for 50% sets index 7
            // (750/100). Reading back through get_volume then reports 46% (700/15), not 50.
            val rawVol = (volumePercent * maxVol / 100)
            am.setStreamVolume(AudioManager.STREAM_MUSIC, rawVol, 0)

            WebAppInterface.refresh(context)

            JSONObject().apply {
                put("success", true)
                put("volume_percent", volumePercent)
                put("raw_volume", rawVol)
                put("max_volume", maxVol)
                put("timestamp", System.currentTimeMillis())
            }
        } catch (e: Exception) {
            errorResponse(ERROR_EXECUTION_FAILED, "Erro ao ajustar volume: ${e.message}")
        }
    }

    /**
     * get_volume — Retorna o volume atual do player.
     */
    private fun handleGetVolume(): JSONObject {
        return try {
            val am = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
            val maxVol = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
            val rawVol = am.getStreamVolume(AudioManager.STREAM_MUSIC)
            // The guard covers a stream max of 0. For example, index 7 of 15 gives 46%, because of
            // integer truncation.
            val percent = if (maxVol > 0) (rawVol * 100 / maxVol) else 0

            JSONObject().apply {
                put("success", true)
                put("volume_percent", percent)
                put("raw_volume", rawVol)
                put("max_volume", maxVol)
                // "muted" here only means the stream index is 0. It does not query the stream's
                // separate mute flag that set_mute toggles.
                put("muted", rawVol == 0)
                put("timestamp", System.currentTimeMillis())
            }
        } catch (e: Exception) {
            errorResponse(ERROR_EXECUTION_FAILED, "Erro: ${e.message}")
        }
    }

    /**
     * set_mute — Liga/desliga mute.
     *
     * Params:
     * - mute (bool): true = mudo, false = desmuto
     */
    private fun handleSetMute(params: JSONObject?): JSONObject {
        // A missing parameter defaults to mute=true.
        val mute = params?.optBoolean("mute", true) ?: true

        return try {
            val am = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager

            // This uses the stream mute and unmute adjustment, not the volume index, so unmuting
            // restores the level that was set before muting.
            am.adjustStreamVolume(
                AudioManager.STREAM_MUSIC,
                if (mute) AudioManager.ADJUST_MUTE else AudioManager.ADJUST_UNMUTE,
                0
            )

            WebAppInterface.refresh(context)

            JSONObject().apply {
                put("success", true)
                put("mute", mute)
                put("timestamp", System.currentTimeMillis())
            }
        } catch (e: Exception) {
            errorResponse(ERROR_EXECUTION_FAILED, "Erro ao alterar mute: ${e.message}")
        }
    }

    // ════════════════════════════════════════════════════════
    // AUTO-START
    // ════════════════════════════════════════════════════════

    /**
     * set_auto_start — Ativa/desativa inicialização automática.
     *
     * Params:
     * - enabled (bool): true = ativa, false = desativa
     */
    private fun handleSetAutoStart(params: JSONObject?): JSONObject {
        // A missing "enabled" parameter enables auto-start. Only the preference is written here.
        val enabled = params?.optBoolean("enabled", true) ?: true

        return try {
            prefs.setAutoStartEnabled(enabled)

            JSONObject().apply {
                put("success", true)
                put("auto_start_enabled", enabled)
                put("timestamp", System.currentTimeMillis())
            }
        } catch (e: Exception) {
            errorResponse(ERROR_EXECUTION_FAILED, "Erro: ${e.message}")
        }
    }

    /**
     * get_auto_start — Retorna a configuração atual de auto-start.
     */
    private fun handleGetAutoStart(): JSONObject {
        // It reads the same preference that set_auto_start writes.
        return JSONObject().apply {
            put("success", true)
            put("auto_start_enabled", prefs.isAutoStartEnabled())
            put("timestamp", System.currentTimeMillis())
        }
    }

    // ════════════════════════════════════════════════════════
    // OVERLAY MESSAGE (advertência/aviso na tela)
    // ════════════════════════════════════════════════════════

    /**
     * show_overlay_message — Exibe um aviso na tela via onShowOverlayMessage.
     *
     * Params:
     * - text       (string, obrigatório): texto exibido
     * - duration_ms (long, default 8000):  quanto tempo visível
     * - bg_color   (string, opcional):     cor de fundo
     * - fg_color   (string, opcional):     cor do texto
     */
    private fun handleShowOverlayMessage(params: JSONObject?): JSONObject {
        // The text is required. An empty, missing or whitespace-only value returns E002 before any
        // callback runs.
        val text = params?.optString("text", "") ?: ""
        if (text.isBlank()) {
            return errorResponse(ERROR_INVALID_PARAMS, "campo 'text' obrigatorio")
        }
        // The duration defaults to 8000 ms and is passed through without range checks.
        val durationMs = params?.optLong("duration_ms", 8000L) ?: 8000L
        // Colours are null when the key is absent, letting the overlay callback pick its own
        // defaults. A present key is passed through as a string.
        val bgColor = params?.takeIf { it.has("bg_color") }?.optString("bg_color")
        val fgColor = params?.takeIf { it.has("fg_color") }?.optString("fg_color")

        val handler = onShowOverlayMessage
        val invoked = handler != null

        // The handler is copied to a local value before the null check, so the reported success
        // matches the callback that was actually invoked.
        handler?.invoke(text, durationMs, bgColor, fgColor)

        return JSONObject().apply {
            put("success", invoked)
            put("text_length", text.length)
            put("duration_ms", durationMs)
            put("timestamp", System.currentTimeMillis())
        }
    }

    /**
     * capture_screen — Dispara a captura da tela via onCaptureScreen.
     *
     * O comando retorna imediatamente com
     * { success, action: "capture_screen", delivery: "async_upload", command_id };
     * a entrega da captura fica a cargo do onCaptureScreen.
     */
    private fun handleCaptureScreen(params: JSONObject?): JSONObject {
        // A missing command_id becomes the empty string. The full params object is also passed to
        // the callback, so it can read other capture options.
        val commandId = params?.optString("command_id", "") ?: ""
        val handler = onCaptureScreen
        val started = handler != null

        // Delega a captura ao callback; o ack volta ao servidor imediatamente.
        handler?.invoke(commandId, params)

        return JSONObject().apply {
            put("success", started)
            put("action", "capture_screen")
            put("delivery", "async_upload")
            put("command_id", commandId)
            put("timestamp", System.currentTimeMillis())
        }
    }

    /**
     * check_app_update — Força a verificação de atualização do APP agora.
     *
     * Params:
     * - force (boolean): default true
     */
    private fun handleCheckAppUpdate(params: JSONObject?): JSONObject {
        // force defaults to true and is passed straight to the update callback.
        val force = params?.optBoolean("force", true) ?: true

        val handler = onCheckAppUpdate
        val triggered = handler != null
        handler?.invoke(force)

        return JSONObject().apply {
            put("success", triggered)
            put("action", "check_app_update")
            put("force", force)
            // These current-version fields are fixed literals. They are not read from the package
            // manager the way get_app_version is.
            put("current_version_code", 50)
            put("current_version_name", "2.6.21")
            put("note", if (triggered) "Verificacao de update disparada agora" else "Handler de update nao conectado")
            put("timestamp", System.currentTimeMillis())
        }
    }

    /**
     * open_device_settings — abre uma tela de configurações para manutenção.
     *
     * Params:
     * - target (string): menu | launcher | wifi | date        (default: menu)
     * - minutes (int):   tempo da janela de manutenção        (default 30, min 5, max 120)
     *
     * menu     → abre a MaintenanceActivity.
     * launcher → delega ao AutoStartHelper (exige uma Activity).
     * wifi/date→ tela específica da rede / da data e hora (com fallback para Configurações).
     *
     * Resposta: success (se a tela abriu), maintenance_until_ms, target, minutes.
     */
    private fun handleOpenDeviceSettings(params: JSONObject?): JSONObject {
        // A blank or missing target becomes "menu". Any unrecognised target falls through to the
        // general settings screen below.
        val rawTarget = params?.optString("target", "menu")?.takeIf { it.isNotBlank() } ?: "menu"
        // minutes is clamped, so 1 becomes 5 and 200 becomes 120.
        val minutes = (params?.optInt("minutes", 30) ?: 30).coerceIn(5, 120)

        // The "launcher" target needs an Activity. When the context is not one, that branch
        // reports opened=false without trying anything.
        val activity = context as? Activity
        return try {
            // Marca a janela de manutenção ANTES de abrir a tela.
            if (rawTarget != "menu") MaintenanceWindow.saveWindow(context, minutes)

            // The window is saved before opening so that it is already in effect when the external
            // settings screen appears. The "menu" target instead passes the minutes to
            // MaintenanceActivity as an extra.
            val opened = when (rawTarget) {
                // "menu" abre a tela de configurações própria do app (MaintenanceActivity).
                "menu" -> {
                    context.startActivity(Intent(context, MaintenanceActivity::class.java)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        .putExtra("minutes", minutes)
                    )
                    true
                }
                "launcher" -> activity?.let { AutoStartHelper.openOtherLauncher(it) } ?: false
                else -> {
                    // Intents are listed from most specific to least specific, and each list ends
                    // with the general settings screen as a last resort.
                    val actions = when (rawTarget) {
                        "wifi" -> listOf(android.provider.Settings.ACTION_WIFI_SETTINGS,
                            android.provider.Settings.ACTION_WIRELESS_SETTINGS,
                            android.provider.Settings.ACTION_SETTINGS)
                        "date" -> listOf(android.provider.Settings.ACTION_DATE_SETTINGS,
                            android.provider.Settings.ACTION_SETTINGS)
                        else -> listOf(android.provider.Settings.ACTION_SETTINGS)
                    }
                    // any stops at the first intent that starts without throwing, so later
                    // fallbacks are tried only after earlier ones fail.
                    actions.any { action ->
                        try { context.startActivity(Intent(action).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)); true }
                        catch (_: Exception) { false }
                    }
                }
            }
            // Se não abriu nenhuma tela, cancela a janela.
            if (!opened && rawTarget != "menu") MaintenanceWindow.clearWindow(context)
            // Auditoria do acesso.
            try { RemoteLogger.log("info", "maintenance", "Configurações abertas pelo painel ($rawTarget, $minutes min)") } catch (_: Exception) {}
            JSONObject().apply {
                // maintenance_until_ms is computed from the clock after opening, so it is
                // approximate. For example, 30 minutes gives now plus 1,800,000 ms.
                put("success", opened)
                put("target", rawTarget)
                put("minutes", minutes)
                // "menu" não abre janela de manutenção.
                put("maintenance_until_ms", if (opened && rawTarget != "menu") System.currentTimeMillis() + minutes * 60_000L else 0L)
                put("timestamp", System.currentTimeMillis())
            }
        } catch (e: Exception) {
            // On an unexpected exception the window is cleared for every target, including "menu",
            // which never saved one.
            MaintenanceWindow.clearWindow(context) // falhou — cancela a janela
            errorResponse(ERROR_EXECUTION_FAILED, "Falha ao abrir configurações: ${e.message}")
        }
    }
    
    /**
     * It returns versionName plus the long version code. For example, versionName 3.1 with code
     * 310 gives "3.1 (310)". Any Throwable falls back to a fixed literal.
     */
    private fun getAppVersion(): String {
        return try {
            val pInfo = context.packageManager.getPackageInfo(context.packageName, 0)
            "${pInfo.versionName} (${PackageInfoCompat.getLongVersionCode(pInfo)})"
        } catch (e: Throwable) {
            "2.6.21"
        }
    }
    
    /**
     * Each unit is derived from the truncated one above it, and the output shows only the two
     * largest non-zero units. For example, 93,784,000 ms gives 1 day, 26 h and 1563 min, formatted
     * as "1d 2h 3m".
     */
    private fun formatUptime(ms: Long): String {
        val seconds = ms / 1000
        val minutes = seconds / 60
        val hours = minutes / 60
        val days = hours / 24
        
        return when {
            days > 0 -> "${days}d ${hours % 24}h ${minutes % 60}m"
            hours > 0 -> "${hours}h ${minutes % 60}m"
            minutes > 0 -> "${minutes}m ${seconds % 60}s"
            else -> "${seconds}s"
        }
    }
    
    /**
     * The when expression has no else branch, so any new PlaybackState subtype must get a name
     * here for the code to compile.
     */
    fun getStateName(state: PlaybackState): String {
        return when (state) {
            is PlaybackState.Unconfigured -> "unconfigured"
            is PlaybackState.Authenticated -> "authenticated"
            is PlaybackState.Syncing -> "syncing"
            is PlaybackState.Downloading -> "downloading"
            is PlaybackState.Playing -> "playing"
            is PlaybackState.OfflinePlaying -> "offline_playing"
            is PlaybackState.WaitingForContent -> "waiting_for_content"
            is PlaybackState.Blocked -> "blocked"
        }
    }
    
    /**
     * Only Blocked carries a reason. Every other state yields an empty string, so state_details is
     * always present in the status reply.
     */
    private fun getStateDetails(state: PlaybackState): String {
        return when (state) {
            is PlaybackState.Blocked -> state.reason
            else -> ""
        }
    }
}
