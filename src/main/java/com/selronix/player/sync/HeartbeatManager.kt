/*
 * Reports this player's liveness and device health to the server and applies what the server sends
 * back. sendHeartbeat is the entry point. It needs an internet-capable network, a playing state
 * and a stored token, then tries sendTelemetry and falls back to the legacy access request when
 * that endpoint answers 404. Both paths pass server time and round trip to ScreenSync, save city
 * and state when both are present, and move playback to Blocked when the station or payment is
 * switched off. The companion flags are shared, so one 404 switches every instance to the legacy
 * path.
 */
package com.selronix.player.sync

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.StatFs
import android.os.SystemClock
import android.util.Log
import app.device.AppPreferences
import app.device.AutoStartHelper
import app.device.LocationFileManager
import app.device.RemoteFlags
import app.device.TimeZoneProvider
import app.state.PlaybackState
import app.state.PlaybackStateMachine
import com.google.gson.JsonParser
import com.selronix.player.monitoring.TelemetryCounters
import com.selronix.player.sync.api.AccessRequest
import com.selronix.player.sync.api.ApiClient
import com.selronix.player.sync.api.TelemetryAccess
import com.selronix.player.sync.api.TelemetryRequest
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class HeartbeatManager(private val context: Context) {
    private val api = ApiClient.api
    private val prefs = AppPreferences(context)
    private val deviceInfoManager = DeviceInfoManager(context)

    /**
     * True only when a network is active and advertises internet capability. A missing service,
     * network or capabilities object each yields false.
     */
    private fun isOnline(ctx: Context): Boolean {
        val cm = ctx.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return false
        val network = cm.activeNetwork ?: return false
        val caps = cm.getNetworkCapabilities(network) ?: return false
        return caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    }

    /**
     * Transports are checked in a fixed order, so a network with both ethernet and wifi reports
     * "ethernet". No active network gives "none", and any thrown exception gives "unknown".
     */
    private fun networkType(): String = try {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val caps = cm.getNetworkCapabilities(cm.activeNetwork)
        when {
            caps == null -> "none"
            caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "ethernet"
            caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "wifi"
            caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "cellular"
            else -> "other"
        }
    } catch (_: Exception) { "unknown" }

    /**
     * telemetry.php: heartbeat + relógio do servidor + flags remotas + saúde do aparelho
     * no mesmo POST. Se o endpoint responder 404, passa a usar o access.php legado.
     * Retorna: true = enviou OK, false = falha transitória, null = endpoint ausente (usar legado).
     */
    private suspend fun sendTelemetry(token: String): Boolean? {
        // Holds the websocket counts taken by this send, so they can be handed back if the request
        // fails.
        var drained: Pair<Long, Long>? = null
        val health = try {
            val healthJson = healthProvider?.invoke() ?: "{}"
            // A null provider or null result parses as an empty object. JSON that is not an object
            // throws here, before the counters are drained, so they stay untouched.
            val h = JsonParser().parse(healthJson).asJsonObject
            // Contadores de conexão do websocket, drenados a cada envio.
            val (reconnects, drops) = TelemetryCounters.drainWs().also { drained = it }
            h.addProperty("ws_connects", reconnects.toInt())
            h.addProperty("ws_drops", drops.toInt())
            h.addProperty("ws_connected", TelemetryCounters.wsConnectedNow)
            // Espaço do armazenamento interno, em MB.
            try {
                val statFs = StatFs(context.filesDir.absolutePath)
                // Integer division truncates, so 5,000,000,000 available bytes become 4768 MB.
                val freeMb = statFs.availableBytes / (1024 * 1024)
                h.addProperty("free_disk_mb", freeMb)
                h.addProperty("total_disk_mb", statFs.totalBytes / (1024 * 1024))
            } catch (_: Exception) { }
            h.addProperty("net", networkType())
            // Diferença do relógio do aparelho em segundos; null se ainda não houver dado.
            val skewSeconds = try {
                ScreenSync.clockSkewVsDeviceMs()?.let { it / 1000 }
            } catch (_: Exception) { null }
            // A null skew is still written, so the key is present with a JSON null value.
            h.addProperty("clock_skew_s", skewSeconds)
            h.addProperty("tz", TimeZoneProvider.timeZone().id)
            h
        } catch (e: Exception) { Log.w("Heartbeat", "health snapshot falhou: ${e.message}"); null }

        // Diagnóstico de autostart; uma falha aqui nunca derruba a telemetria.
        if (health != null) {
            try {
                // Runs only when the health snapshot succeeded. With health null, the request
                // carries no heartbeat object at all.
                val diag = AutoStartHelper.buildDiagnostics(context)
                health.add("autostart", JsonParser().parse(diag.toString()))
            } catch (_: Exception) { }
        }

        // Elapsed realtime is monotonic, so the measured round trip is not affected by wall-clock
        // changes.
        val t0 = SystemClock.elapsedRealtime()
        val response = try {
            api.telemetry(TelemetryRequest(
                token = token,
                appVersion = "2.6.21",
                heartbeat = health,
                access = TelemetryAccess(deviceInfoManager.buildDeviceInfoMap()),
            ))
        } catch (e: Exception) {
            // The counts go back before the exception propagates. sendHeartbeat then returns false
            // without trying the legacy endpoint.
            drained?.let { TelemetryCounters.restoreWs(it) }
            throw e
        }
        val rttMs = SystemClock.elapsedRealtime() - t0
        // A report the server did not take gives its websocket counts back for the next one.
        if (!response.isSuccessful || response.body() == null) drained?.let { TelemetryCounters.restoreWs(it) }
        // 404 = endpoint ausente no servidor.
        if (response.code() == 404) {
            Log.w("Heartbeat", "telemetry.php ausente no servidor — usando access.php")
            // Nothing in this class resets this flag, so later calls on any instance skip
            // telemetry.
            useLegacy = true
            telemetryActive = false
            return null
        }
        val body = response.body()
        if (!response.isSuccessful || body == null) {
            Log.w("Heartbeat", "telemetry.php HTTP ${response.code()}")
            return false
        }
        // Set only after a usable body and cleared on 404. A plain HTTP error leaves its previous
        // value.
        telemetryActive = true
        ScreenSync.onServerTime(body.serverTimeMs, rttMs)
        RemoteFlags.applyRemoteFlags(body.flags)
        body.data?.let { data ->
            val city = data.city
            val state = data.state
            // Both fields must be non-empty. If one is missing, the stored location is left
            // unchanged.
            if (!city.isNullOrEmpty() && !state.isNullOrEmpty()) {
                LocationFileManager.saveCityState(context, city, state)
                LocationFileManager.writeLocationFile(context, city, state)
            }
        }
        // Only an explicit false blocks, and a null field counts as allowed. This matches the ?:
        // true defaults on the legacy path.
        if (body.stationEnabled == false || body.paymentStatus == false) {
            val msg = body.message ?: "Acesso bloqueado pelo servidor"
            Log.w("Heartbeat", "Blocking app: $msg")
            PlaybackStateMachine.transitionTo(
                PlaybackState.Blocked(msg)
            )
        }
        // True even when the app was just blocked, because it reports delivery, not access.
        return true
    }

    // Consulta o access.php. Retornos: true = acesso liberado, false = estação
    // desativada ou pagamento pendente, null = offline, sem token ou erro.
    suspend fun checkAccessAllowed(): Boolean? {
        // Offline and a missing token both give null, the same as a failed request. Here null
        // means no verdict, not denied.
        if (!isOnline(context)) return null
        val token = prefs.getToken() ?: return null
        val now = Date()
        // Formats in the device's default locale and time zone, with a new formatter on each call.
        val fmt = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
        val startStr = fmt.format(now)
        // The window ends five minutes after now, so 10:00:00 gives a next of 10:05:00. The same
        // start time is sent as both last and datetime.
        val endStr = fmt.format(Date(now.time + 5 * 60 * 1000))
        return try {
            val response = api.access(AccessRequest(
                token = token,
                last = startStr,
                datetime = startStr,
                next = endStr,
                deviceInfo = deviceInfoManager.buildDeviceInfoMap(),
                configCheck = "1",
            ))
            if (response.isSuccessful && response.body() != null) {
                val body = response.body()!!
                // A field the server omits counts as allowed, so only an explicit false denies.
                val stationEnabled = body.stationEnabled ?: true
                val paymentOk = body.paymentStatus ?: true
                stationEnabled && paymentOk
            } else {
                Log.w("Heartbeat", "checkAccessAllowed: access.php HTTP ${response.code()}")
                null
            }
        } catch (e: Exception) {
            Log.w("Heartbeat", "checkAccessAllowed exception: ${e.message}")
            null
        }
    }

    /**
     * Returns false when offline, not playing, without a token, on a telemetry exception, or on
     * any legacy failure. It returns true once a report was accepted.
     */
    suspend fun sendHeartbeat(): Boolean {
        if (!isOnline(context)) return false

        // Só envia heartbeat durante a reprodução.
        if (!PlaybackStateMachine.isPlayingState) {
            Log.d("Heartbeat", "Skipping heartbeat: Not playing (State: ${PlaybackStateMachine.state.value})")
            return false
        }

        // The token is read only after the playing check passes.
        val token = prefs.getToken() ?: return false

        // Tenta o telemetry.php; se o endpoint estiver ausente, cai pro access.php legado.
        if (!useLegacy) {
            try {
                // A Boolean from telemetry ends the call. Only null (404) falls through to the
                // legacy request within this same call.
                sendTelemetry(token)?.let { return it }
            } catch (e: Exception) { Log.w("Heartbeat", "telemetry.php exception: ${e.message}"); return false }
        }

        val now = Date()
        val fmt = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
        val startStr = fmt.format(now)
        val endStr = fmt.format(Date(now.time + 5 * 60 * 1000))
        return try {
            val t0 = SystemClock.elapsedRealtime()
            val response = api.access(
                AccessRequest(
                    token = token,
                    last = startStr,
                    datetime = startStr,
                    next = endStr,
                    deviceInfo = deviceInfoManager.buildDeviceInfoMap(),
                    configCheck = "1",
                )
            )
            val rttMs = SystemClock.elapsedRealtime() - t0
            
            // Unlike checkAccessAllowed, a failure here gives false, not null.
            if (!response.isSuccessful || response.body() == null) {
                Log.w("Heartbeat", "access.php failed: ${response.code()}")
                return false
            }
            
            val body = response.body()!!
            ScreenSync.onServerTime(body.serverTimeMs, rttMs)
            body.data?.let { data ->
                val city = data.city
                val state = data.state
                if (!city.isNullOrEmpty() && !state.isNullOrEmpty()) {
                    LocationFileManager.saveCityState(context, city, state)
                    LocationFileManager.writeLocationFile(context, city, state)
                }
            }
            
            val stationEnabled = body.stationEnabled ?: true
            val paymentOk = body.paymentStatus ?: true
            
            // Blocks by changing state, but still returns true below because the report got
            // through.
            if (!stationEnabled || !paymentOk) {
                val msg = body.message ?: "Acesso bloqueado pelo servidor"
                Log.w("Heartbeat", "Blocking app: $msg")
                PlaybackStateMachine.transitionTo(
                    PlaybackState.Blocked(msg)
                )
            }
            true
        } catch (e: Exception) {
            Log.w("Heartbeat", "access.php exception: ${e.message}")
            false
        }
    }

    companion object {
        // Fornece o JSON de saúde do aparelho incluído na telemetria.
        @Volatile var healthProvider: (() -> String?)? = null

        // Endpoint telemetry.php respondeu com sucesso.
        @Volatile var telemetryActive: Boolean = false
            /**
             * Only this class writes it, while other code can read whether telemetry is currently
             * being accepted.
             */
            private set

        // telemetry.php ausente no servidor: usar o access.php legado.
        @Volatile var useLegacy: Boolean = false
    }
}
