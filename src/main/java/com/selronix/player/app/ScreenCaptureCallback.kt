package com.selronix.player.app

import android.util.Log
import org.json.JSONObject

/**
 * WHAT: Capturar a tela sob demanda a pedido de um comando remoto.
 *
 * A captura roda na thread principal via runOnUiThread.
 */
class ScreenCaptureCallback(private val activity: PlayerActivity) : (String, JSONObject?) -> Unit {

    override fun invoke(commandId: String, data: JSONObject?) {
        // reportEvent runs on the main thread, and any Exception it throws is logged here instead
        // of propagating.
        activity.runOnUiThread {
            try {
                activity.reportEvent(commandId, data)
            } catch (e: Exception) {
                Log.e("PlayerActivity", "Erro capturando tela: ${e.message}", e)
            }
        }
    }
}
