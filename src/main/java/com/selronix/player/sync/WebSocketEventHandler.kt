package com.selronix.player.sync

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Recebe comandos e eventos do WebSocket.
 */
interface WebSocketEventHandler {

    /**
     * Disparado quando o design é alterado.
     *
     * @param design JSON string com o design recebido.
     */
    fun onDesignUpdated(design: String)

    /**
     * Disparado quando a abertura automática do app é habilitada ou desabilitada.
     */
    fun onAutoStartEnabledChanged(enabled: Boolean) {}

    /**
     * Disparado quando a configuração é alterada.
     */
    fun onConfigChanged()

    /**
     * Disparado quando o brilho da tela (em porcentagem) é definido.
     */
    fun onScreenBrightnessPercent(percent: Int) {}

    /**
     * Recebe a programação de liga/desliga do display.
     */
    fun onBrightnessScheduleReceived(schedule: JSONArray) {}

    /**
     * Disparado quando a lista de comandos disponíveis é recebida ou atualizada.
     */
    fun onCommandsAvailable()

    /**
     * Disparado quando a playlist é alterada.
     */
    fun onPlaylistChanged()

    /**
     * Executado ao receber um comando.
     * Deve retornar os detalhes da resposta em JSON ou null.
     */
    @Throws(JSONException::class)
    suspend fun onCommandReceived(type: String, name: String, params: JSONObject): JSONObject? = null
}
