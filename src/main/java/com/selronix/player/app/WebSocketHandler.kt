package com.selronix.player.app

import android.util.Log
import androidx.lifecycle.lifecycleScope
import app.device.ScreenBrightness
import com.selronix.player.PlayTVApplication
import com.selronix.player.sync.CommandHandler
import com.selronix.player.sync.WebSocketEventHandler
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/**
 * WHAT: Reage aos eventos WebSocket do backend — mudança de playlist,
 *   configuração, design, comandos remotos, brilho da tela e auto start.
 */
class WebSocketHandler(private val activity: PlayerActivity) : WebSocketEventHandler {

    // Playlist mudou no backend: invalida o sync guard e dispara um novo
    // syncManifest numa coroutine do lifecycleScope.
    override fun onPlaylistChanged() {
        // The exception handler is passed here as well, but the try/catch below catches ordinary
        // Exceptions first, so a failed sync is only logged.
        activity.lifecycleScope.launch(PlayTVApplication.exceptionHandler) {
            try {
                Log.d("PlayerActivity", "WS: Playlist changed")
                // The sync guard is invalidated before calling syncManifest, so this push always
                // triggers a new sync.
                activity.syncManager.invalidateSyncGuard()
                activity.syncManager.syncManifest()
            } catch (e: Exception) {
                Log.e("PlayerActivity", "Error handling playlist change", e)
            }
        }
    }

    // Comandos disponíveis: só registra no log.
    override fun onCommandsAvailable() {
        Log.d("PlayerActivity", "WS: Commands available")
    }

    // Configuração mudou no backend: aplica numa coroutine do lifecycleScope.
    override fun onConfigChanged() {
        Log.d("PlayerActivity", "WS: Config changed")
        // Unlike onPlaylistChanged, there is no local try/catch here, so failures from
        // applyConfigChange go to PlayTVApplication.exceptionHandler.
        activity.lifecycleScope.launch(PlayTVApplication.exceptionHandler) {
            applyConfigChange(activity)
        }
    }

    // Design atualizado: aplica a mídia indicada numa coroutine do lifecycleScope.
    override fun onDesignUpdated(mediaId: String) {
        activity.lifecycleScope.launch(PlayTVApplication.exceptionHandler) {
            applyDesignUpdate(mediaId, activity)
        }
    }

    // Comando remoto: delega ao commandHandler; em caso de erro devolve uma
    // resposta de falha com código E999.
    override suspend fun onCommandReceived(commandId: String, command: String, params: JSONObject): JSONObject? {
        Log.d("PlayerActivity", "WS: Command received: $command (id: $commandId)")
        // Any Exception from processCommand becomes a reply with success=false and code E999; an
        // unknown command gives null.
        return try {
            activity.commandHandler.processCommand(command, params)
        } catch (e: Exception) {
            Log.e("PlayerActivity", "Error processing command: $command", e)
            JSONObject().apply {
                put("success", false)
                put("code", CommandHandler.ERROR_INTERNAL)
                // Uses "erro interno" when the exception has no message, for example
                // "IllegalStateException: erro interno".
                put("message", "${e.javaClass.simpleName}: ${e.message ?: "erro interno"}")
            }
        }
    }

    // Comando remoto de brilho da tela, em percentual.
    override fun onScreenBrightnessPercent(percent: Int) {
        // The percent value goes to ScreenBrightness unchanged, with no range check here.
        ScreenBrightness.setBrightness(activity, percent)
    }

    // Agenda de brilho recebida: repassa ao brightnessScheduler.
    override fun onBrightnessScheduleReceived(schedule: JSONArray) {
        // The lifecycleScope is passed along, so any work the scheduler starts there is tied to
        // the activity's lifecycle.
        activity.brightnessScheduler.updateSchedule(activity.lifecycleScope, activity, schedule)
    }

    // Flag auto_start_enabled recebida: grava nas preferências.
    override fun onAutoStartEnabledChanged(enabled: Boolean) {
        // A failure to write the preference is only logged and never reaches the caller.
        try {
            activity.prefs.setAutoStartEnabled(enabled)
            Log.i("PlayerActivity", "auto_start_enabled aplicado via WS push: $enabled")
        } catch (e: Exception) {
            Log.e("PlayerActivity", "Falha ao aplicar auto_start_enabled via WS: ${e.message}", e)
        }
    }
}
