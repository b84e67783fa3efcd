package com.selronix.player.sync

import android.os.SystemClock
import android.util.Log
import com.selronix.player.monitoring.TelemetryCounters
import com.selronix.player.util.SslHelper
import java.net.URLEncoder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONObject

/**
 * Gerenciador de conexão WebSocket para comunicação em tempo real com o servidor.
 *
 * Recebe notificações de mudanças na playlist, configuração e comandos remotos.
 * Implementa reconexão automática com exponential backoff e heartbeat via ping.
 *
 * Mensagens recebidas:
 * - `playlist_changed` — Notifica mudança na playlist
 * - `commands_available` — Notifica comandos pendentes
 * - `config_changed` — Notifica mudança de configuração
 * - `ping` — Responde com pong
 * - `hello` — Saudação do servidor
 */
class WebSocketManager(
    private val stationId: String,
    private val scope: CoroutineScope,
    private val eventHandler: WebSocketEventHandler,
    private val token: String? = null
) {
    companion object {
        private const val TAG = "WebSocket"
    }

    private val client = SslHelper.newStreamingClientBuilder().build()
    private var webSocket: WebSocket? = null
    private var reconnectJob: Job? = null
    private var heartbeatJob: Job? = null

    private var reconnectAttempts = 0
    // Teto do backoff: começa em 2s e dobra até 60s; o jitter aleatório abaixo
    // evita que vários players reconectem ao mesmo tempo.
    private val maxReconnectDelay = 60000L // Máximo de 60 segundos
    private var isDisconnecting = false

    // Atraso de reconexão pedido pelo servidor (close code ou HTTP 429).
    private var serverRequestedDelayMs: Long = 0L
    private var connectedAt: Long = 0L

    // Id monotônico por conexão. Os callbacks do OkHttp são assíncronos;
    // callbacks de uma conexão já substituída ou cancelada são ignorados.
    @Volatile private var socketGen: Long = 0L

    // Debounce para playlist_changed (evitar múltiplos updates em sequência rápida)
    private var lastPlaylistChangeTime = 0L
    private val DEBOUNCE_TIME = 5000L
    // O último aviso recebido durante o debounce é guardado e aplicado quando o
    // intervalo expira — sempre um único aviso, nunca um por mensagem.
    private var pendingPlaylistJson: JSONObject? = null
    private var pendingPlaylistJob: Job? = null

    // Keepalive: detecta um socket zumbi (TCP morto sem close/FIN) que não
    // dispararia nenhum listener e força a reconexão.
    private val HEARTBEAT_INTERVAL_MS = 30_000L
    private val MAX_UNANSWERED_PINGS = 3   // ~90s sem pong = conexão zumbi
    private var pendingPingCount = 0

    // Estado da conexão
    private var _connectionState = WebSocketState.DISCONNECTED
    val connectionState: WebSocketState get() = _connectionState

    /**
     * Conecta ao servidor WebSocket
     */
    @Synchronized
    fun connect() {
        // Once disconnect() has run, connect() never reconnects, because isDisconnecting is not
        // cleared anywhere shown here.
        if (isDisconnecting) return
        // Calls while a connection is open or opening are no-ops. RECONNECTING and DISCONNECTED
        // both proceed.
        if (_connectionState == WebSocketState.CONNECTING || _connectionState == WebSocketState.CONNECTED) return

        heartbeatJob?.cancel()
        heartbeatJob = null
        webSocket?.cancel()
        webSocket = null
        _connectionState = WebSocketState.CONNECTING

        // O token vai na query ?token=, URL-encoded. A propriedade playtv.ws.url troca o servidor.
        val baseUrl = System.getProperty("playtv.ws.url", "wss://api.signage.example/ws") + "?station_id=$stationId"
        val url = if (!token.isNullOrEmpty()) {
            "$baseUrl&token=" + URLEncoder.encode(token, "UTF-8")
        } else {
            baseUrl
        }

        val request = Request.Builder()
            .url(url)
            .build()

        // Logs only the URL without the token.
        Log.i(TAG, "Connecting to $baseUrl")

        // Id desta conexão: os callbacks antigos (job da zumbi morta, socket
        // trocado) ficam sem efeito — ver comentário em socketGen.
        socketGen++
        val myGen = socketGen

        webSocket = client.newWebSocket(request, object : WebSocketListener() {

            override fun onOpen(webSocket: WebSocket, response: Response) {
                // The generation captured when the socket was created no longer matches, so a
                // newer connect or a disconnect has already replaced this socket. It is cancelled
                // here so the orphan does not stay open.
                if (myGen != socketGen) {
                    // Conexão substituída logo após abrir.
                    webSocket.cancel()
                    return
                }
                Log.i(TAG, "Connected")
                _connectionState = WebSocketState.CONNECTED
                connectedAt = SystemClock.elapsedRealtime()
                pendingPingCount = 0
                startHeartbeat()
                TelemetryCounters.wsConnected()
            }

            override fun onMessage(webSocket: WebSocket, text: String) {
                if (myGen != socketGen) return
                handleMessage(text)
            }

            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                if (myGen != socketGen) return
                Log.i(TAG, "Closing: $code $reason")
                rememberServerCloseCode(code)
                _connectionState = WebSocketState.DISCONNECTED
                // Responds to the server's close with 1000 to finish the handshake. onClosed then
                // schedules the reconnect.
                webSocket.close(1000, null)
            }

            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                if (myGen != socketGen) return
                Log.i(TAG, "Closed: $code - $reason")
                rememberServerCloseCode(code)
                _connectionState = WebSocketState.DISCONNECTED
                // A close during disconnect() does not reconnect. The generation bump in
                // disconnect() already blocks this callback too.
                if (!isDisconnecting) {
                    Log.w(TAG, "Conexão fechada pelo servidor — agendando reconexão")
                    scheduleReconnect()
                }
            }

            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                if (myGen != socketGen) return
                _connectionState = WebSocketState.DISCONNECTED
                // The state stays DISCONNECTED even when the reconnect is suppressed.
                if (isDisconnecting) return
                Log.e(TAG, "Failure: ${t.message}")
                // A 429 only shows up in the handshake response, with no close code, so the
                // 5-minute wait is set here.
                if (response?.code == 429) {
                    // Rate limit do servidor: espera 5 minutos.
                    serverRequestedDelayMs = 300000L
                }
                scheduleReconnect()
            }
        })
    }

    fun disconnect() {
        isDisconnecting = true
        // Invalida os callbacks DESTA conexão: depois do cancel() o onFailure
        // chegaria e agendaria uma reconexão que nunca viria a ser cancelada.
        socketGen++
        heartbeatJob?.cancel()
        heartbeatJob = null
        _connectionState = WebSocketState.DISCONNECTED
        // Fechamento limpo: o servidor não trata este encerramento como uma queda.
        webSocket?.close(1000, "App closing")
        webSocket = null
    }

    val isConnected: Boolean
        get() = _connectionState == WebSocketState.CONNECTED && webSocket != null

    fun send(message: String): Boolean {
        return try {
            val ws = webSocket
            if (ws != null && _connectionState == WebSocketState.CONNECTED) {
                // In OkHttp, false means the queue is full or the socket is already closing. The
                // message is dropped and never retried.
                val sent = ws.send(message)
                if (!sent) Log.w(TAG, "Failed to send message (buffer full)")
                sent
            } else {
                Log.w(TAG, "Cannot send: WebSocket not connected (state: $_connectionState)")
                false
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error sending message: ${e.message}")
            false
        }
    }

    /**
     * Envia mensagem JSON
     */
    fun send(json: JSONObject): Boolean = send(json.toString())

    // ================================================================
    // Gerenciamento de heartbeat (ping/pong)
    // ================================================================

    /**
     * Inicia o heartbeat de manutenção: envia ping e espera pongs.
     * Detecta a zumbi (MAX_UNANSWERED_PINGS pings sem resposta) e força reconnect.
     */
    private fun startHeartbeat() {
        heartbeatJob?.cancel()
        heartbeatJob = scope.launch {
            while (true) {
                delay(HEARTBEAT_INTERVAL_MS)
                // The loop exits once the state leaves CONNECTED. This covers closing,
                // reconnecting and disconnect(), so pings never go out on a socket that is being
                // torn down.
                if (_connectionState != WebSocketState.CONNECTED) break

                // The count goes up before sending and is reset by any incoming message. With 3
                // pings at 30 s intervals and no reply, this triggers at about 90 s.
                pendingPingCount++
                val ping = JSONObject().apply {
                    put("type", "ping")
                    put("ping_id", System.currentTimeMillis().toString())
                    put("timestamp", System.currentTimeMillis())
                }
                send(ping)

                // Sem resposta a MAX pings, a conexão está morta e nenhum
                // listener (onFailure/onClosed) avisaria: força a reconexão.
                if (pendingPingCount >= MAX_UNANSWERED_PINGS) {
                    Log.w(TAG, "Zombie connection detected ($pendingPingCount unanswered pings). Forcing reconnect.")
                    // Invalidate first, then cancel. The onFailure that cancel() triggers will
                    // arrive with an old generation and is ignored, so only the scheduleReconnect
                    // below stays active.
                    socketGen++              // os callbacks desta conexão deixam de valer...
                    webSocket?.cancel()
                    webSocket = null
                    _connectionState = WebSocketState.DISCONNECTED
                    pendingPingCount = 0
                    // ...e agende a reconexão aqui mesmo.
                    scheduleReconnect()
                    break
                }
            }
        }
    }

    /**
     * Processa mensagem JSON recebida do servidor
     */
    private fun handleMessage(message: String) {
        try {
            // Qualquer mensagem chegando prova que o caminho está vivo — isso
            // vale tanto quanto o pong.
            pendingPingCount = 0
            val json = JSONObject(message)
            val type = json.optString("type")

            when (type) {
                "hello" -> {
                    // Saudação do servidor
                    Log.i(TAG, "Server hello received (station: ${json.optString("station_id", "")})")
                }
                "ping" -> handlePing(json)
                "playlist_changed" -> {
                    handlePlaylistChanged(json)
                }
                "commands_available" -> {
                    // Há comandos pendentes
                    eventHandler.onCommandsAvailable()
                }
                "config_changed" -> {
                    eventHandler.onConfigChanged()
                }
                "command" -> handleCommand(json)
                "set_auto_start" -> handleSetAutoStart(json)
                "set_brightness" -> handleSetBrightness(json)
                "set_brightness_schedule" -> handleSetBrightnessSchedule(json)
                "pong" -> {
                    // Pong recebido — contador já resetado no topo de handleMessage
                }
                else -> Log.w(TAG, "Unknown message type: $type")
            }
        } catch (e: Exception) {
            Log.w(TAG, "Invalid message format: ${e.message}")
        }
    }

    private fun handlePing(json: JSONObject) {
        // Servidor mandou ping — responder com pong
        pendingPingCount = 0
        val pingId = json.optString("ping_id", "")
        val pong = JSONObject().apply {
            put("type", "pong")
            put("ping_id", pingId)
            put("timestamp", System.currentTimeMillis())
        }
        send(pong.toString())
    }

    private fun handlePlaylistChanged(json: JSONObject) {
        val now = System.currentTimeMillis()
        val elapsed = now - lastPlaylistChangeTime

        // The first notice after at least 5 s passes through at once. Notices inside the window
        // collapse into one deferred run that uses the payload of the last one received.
        if (elapsed < DEBOUNCE_TIME) {
            // Guarda o último aviso e agenda uma única aplicação ao fim do debounce.
            pendingPlaylistJson = json
            // A job is already waiting. Overwriting pendingPlaylistJson above is enough, because
            // the job reads it when it fires.
            if (pendingPlaylistJob?.isActive == true) {
                Log.d(TAG, "playlist_changed dentro do debounce: substituiu o aviso pendente")
                return
            }
            pendingPlaylistJob = scope.launch {
                // Waits for the rest of the window plus 250 ms of margin. For example, a notice at
                // elapsed = 1200 gives 5000 - 1200 + 250 = 4050 ms.
                delay(DEBOUNCE_TIME - elapsed + 250)
                val pending = pendingPlaylistJson
                pendingPlaylistJson = null
                if (pending != null) {
                    Log.d(TAG, "playlist_changed adiado pelo debounce: aplicando agora")
                    // The timestamp moves only when the notice is applied, so the next window
                    // counts from the deferred run.
                    lastPlaylistChangeTime = System.currentTimeMillis()
                    aplicarPlaylistChanged(pending)
                }
            }
            return
        }

        lastPlaylistChangeTime = now
        // An immediate application drops any leftover pending payload, so the job finds null and
        // does not apply it again.
        pendingPlaylistJson = null
        aplicarPlaylistChanged(json)
    }

    /** Aplica o aviso de playlist: design atualizado de uma mídia ou mudança global. */
    private fun aplicarPlaylistChanged(json: JSONObject) {
        // reason "design_updated" com media_id atualiza só aquela mídia;
        // payloads sem media_id caem na mudança global.
        val data = json.optJSONObject("data")
        if (data?.optString("reason") == "design_updated") {
            val mediaId = data.optString("media_id")
            // Without media_id, design_updated is treated as a global change.
            if (mediaId.isNotEmpty()) {
                eventHandler.onDesignUpdated(mediaId)
                return
            }
        }
        eventHandler.onPlaylistChanged()
    }

    private fun handleSetAutoStart(json: JSONObject) {
        val data = json.optJSONObject("data")
        val enabled = when {
            // Order of precedence: data.enabled, then enabled at the root, then
            // auto_start_enabled. An invalid value in a field that is present falls back to true.
            // Only a missing field ignores the message.
            data != null && data.has("enabled") -> data.optBoolean("enabled", true)
            json.has("enabled") -> json.optBoolean("enabled", true)
            json.has("auto_start_enabled") -> json.optBoolean("auto_start_enabled", true)
            else -> {
                Log.w(TAG, "set_auto_start ignorado: campo 'enabled' ausente")
                return
            }
        }
        Log.i(TAG, "set_auto_start push recebido: enabled=$enabled")
        eventHandler.onAutoStartEnabledChanged(enabled)
    }

    private fun handleSetBrightness(json: JSONObject) {
        // Aceita brightness_percent (ou brightness) 0-100, em `data` ou na raiz.
        val data = json.optJSONObject("data")
        val percent = when {
            // -1 is the sentinel for missing or non-numeric and is rejected by the range check
            // below. brightness_percent takes priority over brightness, and data takes priority
            // over the root.
            data != null && data.has("brightness_percent") -> data.optInt("brightness_percent", -1)
            data != null && data.has("brightness") -> data.optInt("brightness", -1)
            json.has("brightness_percent") -> json.optInt("brightness_percent", -1)
            json.has("brightness") -> json.optInt("brightness", -1)
            else -> -1
        }
        if (percent !in 0..100) {
            Log.w(TAG, "set_brightness ignorado (brightness_percent 0-100): recebido=$percent")
            return
        }
        Log.d(TAG, "set_brightness push: $percent%")
        eventHandler.onScreenBrightnessPercent(percent)
    }

    /**
     * Repassa ao handler a agenda de brilho recebida (em `data` ou na raiz).
     */
    private fun handleSetBrightnessSchedule(json: JSONObject) {
        // A data object with no schedule field falls back to the array at the root.
        val schedule = json.optJSONObject("data")?.optJSONArray("schedule")
            ?: json.optJSONArray("schedule")
        if (schedule == null) {
            Log.w(TAG, "set_brightness_schedule ignorado: campo 'schedule' ausente")
            return
        }
        Log.d(TAG, "set_brightness_schedule push: ${schedule.length()} entradas")
        eventHandler.onBrightnessScheduleReceived(schedule)
    }

    /**
     * Guarda o atraso de reconexão indicado pelo close code do servidor.
     */
    @Synchronized
    private fun rememberServerCloseCode(code: Int) {
        serverRequestedDelayMs = when (code) {
            // Restart or going-away codes get a short random wait of 0 to 15 s so the fleet does
            // not reconnect all at once. Unlisted codes keep the delay already saved, for example
            // from an earlier 429.
            1012, 1001 -> (Math.random() * 15000).toLong()  // 0..15s, jitter real
            4429 -> 300000L                                  // 5 min
            4401 -> 1800000L                                 // 30 min
            else -> serverRequestedDelayMs
        }
    }

    /**
     * Agenda reconexão com exponential backoff + jitter (máximo 60 segundos).
     * Backoff: 2s, 4s, 8s, 16s, 32s, teto; zerado só depois de 60s conectado;
     * o atraso pedido pelo servidor prevalece se for maior.
     */
    private fun scheduleReconnect() {
        if (isDisconnecting) return

        // onFailure e onClosed da mesma queda podem chegar juntos: só uma
        // reconexão fica agendada.
        if (reconnectJob?.isActive == true) return

        // Todo agendamento encerra a conexão atual primeiro: a reconexão
        // NUNCA deixa um socket vivo para trás.
        socketGen++                 // os callbacks do socket morto não contam mais
        webSocket?.cancel()
        webSocket = null
        heartbeatJob?.cancel()
        heartbeatJob = null         // ...nem os pings da zumbi derrubada acima
        _connectionState = WebSocketState.RECONNECTING
        TelemetryCounters.wsDisconnected()

        val now = SystemClock.elapsedRealtime()
        // The attempt counter resets only if the connection stayed open for at least 60 s. A
        // socket that opens and drops quickly keeps growing the backoff instead of retrying every
        // 2 s.
        if (connectedAt > 0L && now - connectedAt >= 60_000L) {
            // Estava estável: recomeça o backoff.
            reconnectAttempts = 0
        }
        // Cleared so that a second scheduling with no onOpen in between does not measure stability
        // from the previous connection.
        connectedAt = 0L

        // Com jitter: a mesma frota não pode reconectar no mesmo segundo,
        // mesmo na primeira tentativa.
        val backoff = (2000L * (1L shl reconnectAttempts.coerceAtMost(5))).coerceAtMost(maxReconnectDelay)
        // Full jitter on top of the backoff: a random point in [0, backoff), floored at 500 ms.
        // With reconnectAttempts = 3, backoff = 2000 * 8 = 16000, so the wait falls between 500
        // and 16000 ms. Because the value is random, the first attempt can land anywhere from 500
        // to 2000 ms.
        val jittered = (backoff * Math.random()).toLong().coerceAtLeast(500)
        // The delay the server asked for (a close code or a 429) wins only when it is longer than
        // the jittered backoff. It is cleared right after so it applies to a single reconnect.
        val delay = maxOf(jittered, serverRequestedDelayMs)
        serverRequestedDelayMs = 0L
        // Incremented after the calculation, so the first scheduling uses 2^0 (2 s). The exponent
        // stops at 5, and 2000 * 32 = 64000 gets capped at 60000.
        reconnectAttempts++

        Log.i(TAG, "Reconnecting in ${delay}ms (attempt $reconnectAttempts)")

        reconnectJob = scope.launch {
            delay(delay)
            // disconnect() does not cancel this job, so the flag is checked again when it wakes
            // up.
            if (!isDisconnecting) connect()
        }
    }

    /**
     * Envia resposta de comando ao backend via WebSocket.
     * Formato: { type: "command_response", command_id, status, data, timestamp }
     * status: "success" | "error"
     */
    private fun sendCommandResponse(commandId: String, status: String, data: JSONObject) {
        val response = JSONObject().apply {
            put("type", "command_response")
            put("command_id", commandId)
            put("status", status)
            put("data", data)
            put("timestamp", System.currentTimeMillis())
        }
        send(response.toString())
    }

    /**
     * Dedup de comandos: guarda os command_ids já processados e reenvia o ACK
     * SEM reexecutar quando um id se repete.
     *
     * LRU: LinkedHashMap em modo acesso, limitado a 200 entradas. Só
     * acessado sob synchronized.
     */
    private val processedCommands = object : LinkedHashMap<String, Long>(64, 0.75f, true) {
        // Once there are more than 200 ids, the least recently accessed one is evicted. An id that
        // old repeating would run again.
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, Long>?): Boolean =
            size > 200
    }

    /**
     * Processa comando remoto recebido via WebSocket.
     * Payload: { type: "command", data: { command_id, action, params } }
     */
    private fun handleCommand(json: JSONObject) {
        val data = json.optJSONObject("data")

        // Os campos podem vir em `data` ou direto na raiz; ambos são aceitos (vazio em `data`
        // cai na raiz).
        val commandId = data?.optString("command_id", "")?.ifEmpty { null } ?: json.optString("command_id", "")
        val action = data?.optString("action", "")?.ifEmpty { null } ?: json.optString("action", "")
        val params = data?.optJSONObject("params") ?: json.optJSONObject("params") ?: JSONObject()

        // Without an id there is nothing to ACK or dedupe, so the message is discarded with no
        // reply.
        if (commandId.isEmpty() || action.isEmpty()) {
            Log.w(TAG, "Invalid command: missing command_id or action. JSON: $json")
            return
        }

        // The check and the insert happen under one lock, so two copies of the same id cannot both
        // run. The id is recorded before execution, so a resend during execution gets an ACK with
        // dedup=true.
        val isDuplicate = synchronized(processedCommands) {
            if (processedCommands.containsKey(commandId)) {
                true
            } else {
                processedCommands[commandId] = System.currentTimeMillis()
                false
            }
        }
        if (isDuplicate) {
            // Já executado: reenvia o ACK sem reexecutar a action.
            Log.w(TAG, "Comando duplicado $commandId ($action) ignorado - reenviando ack")
            sendCommandResponse(commandId, "success", JSONObject().put("dedup", true))
            return
        }

        Log.d(TAG, "Processing command: $action (id: $commandId)")

        scope.launch {
            try {
                val result = eventHandler.onCommandReceived(commandId, action, params)
                // A null result from the handler means the action is unknown, reported as E005. An
                // exception becomes E999.
                if (result != null) {
                    sendCommandResponse(commandId, "success", result)
                } else {
                    val errorData = JSONObject().apply {
                        put("code", CommandHandler.ERROR_COMMAND_UNKNOWN)
                        put("message", "Comando desconhecido: $action")
                    }
                    // A failed command is not deduplicated: a resend runs it again instead of
                    // getting a success ACK.
                    synchronized(processedCommands) { processedCommands.remove(commandId) }
                    sendCommandResponse(commandId, "error", errorData)
                }
            } catch (e: Exception) {
                Log.e(TAG, "Error processing command $action: ${e.message}")
                val errorData = JSONObject().apply {
                    put("code", CommandHandler.ERROR_INTERNAL)
                    put("message", e.message ?: "Erro interno")
                }
                synchronized(processedCommands) { processedCommands.remove(commandId) }
                sendCommandResponse(commandId, "error", errorData)
            }
        }
    }
}
