package com.selronix.player.app

import android.util.Log
import com.selronix.player.monitoring.RemoteLogger

/**
 * WHAT: Reinicia o app via PlayerRecoveryManager.forceRestart.
 * WHY: Se a Activity não estiver rodando ou o playerRecoveryManager ainda não
 *   existir, registra o aviso remoto e usa recreate() como alternativa.
 *
 *   O reinício é adiado em 800 ms por postDelayed.
 */
class RestartAppCallback(private val activity: PlayerActivity) : () -> Unit {

    override fun invoke() {
        Log.i("PlayerActivity", "restart_app: reinício solicitado via comando")

        // The restart is delayed by 800 ms on rootContainer, so the command's reply can be sent
        // before the process is restarted.
        activity.rootContainer.postDelayed({
            try {
                // playerRecoveryManager é lateinit: só é usado se já foi inicializado
                val recoveryManager = try {
                    // Reading a lateinit that is not yet set throws
                    // UninitializedPropertyAccessException, which is turned into null here.
                    activity.playerRecoveryManager
                } catch (e: UninitializedPropertyAccessException) {
                    null
                }
                // If the activity is not running or there is no recovery manager, recreate() is
                // used, which only rebuilds the activity inside the same process.
                if (!activity.isRunning || recoveryManager == null) {
                    RemoteLogger.log("warning", "recovery", "restart_app IN-PROCESS (recreate): relaunch pós-kill não garantido neste aparelho")
                    activity.recreate()
                } else {
                    recoveryManager.forceRestart("comando restart_app")
                }
            } catch (e: Exception) {
                Log.e("PlayerActivity", "Falha no restart_app: ${e.message}")
            }
        }, 800)
    }
}
