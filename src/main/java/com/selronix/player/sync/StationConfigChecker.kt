/*
 * Keeps a station's display format, location and auto-start setting in step with the backend by
 * polling it and saving the results to local preferences. startConfigChecker launches one
 * coroutine loop that runs checkAndUpdateFormat every fifteen minutes, checkConfig runs the same
 * check on demand, and stop cancels the loop. Each check asks session for a format, falls back to
 * validate, then always calls ping. If a format came back and differs from the stored one after
 * normalize, it is saved and onFormatChanged is called on the main thread.
 */
package com.selronix.player.sync

import android.content.Context
import android.util.Log

import app.device.AppPreferences
import app.device.LocationFileManager
import app.device.UpdateHelper

import com.selronix.player.sync.api.ApiClient
import com.selronix.player.sync.api.PingRequest
import com.selronix.player.sync.api.SessionRequest
import com.selronix.player.sync.api.ValidateRequest

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class StationConfigChecker(private val context: Context) {

    private val api = ApiClient.api
    private val prefs = AppPreferences(context)
    private val TAG = "StationConfigChecker"

    private val rotationManager = UpdateHelper(context)

    private var checkerJob: Job? = null
    /**
     * Receives the normalized new format on Dispatchers.Main; while null, changes are only saved
     * to preferences.
     */
    var onFormatChanged: ((String) -> Unit)? = null

    private val CHECK_INTERVAL = 15 * 60 * 1000L // 15 minutos

    // =========================
    // LOOP PRINCIPAL
    // =========================
    fun startConfigChecker(scope: CoroutineScope) {
        // Repeated calls while a loop is active do nothing; after stop, a new call starts a fresh
        // loop.
        if (checkerJob?.isActive == true) return

        checkerJob = scope.launch {
            while (true) {
                try {
                    checkAndUpdateFormat()
                } catch (e: CancellationException) {
                    // Rethrown so that stop() or cancelling the scope ends the loop instead of
                    // being logged and swallowed by the generic catch below.
                    throw e
                } catch (e: Exception) {
                    Log.e(TAG, "checkAndUpdateFormat falhou (loop continua)", e)
                }
                // The delay comes after the check, so the first check runs at once on start; delay
                // is also where cancellation takes effect between checks.
                delay(CHECK_INTERVAL)
            }
        }
    }

    fun stop() {
        checkerJob?.cancel()
    }

    // =========================
    // FUNÇÃO PRINCIPAL
    // =========================
    private suspend fun checkAndUpdateFormat() = withContext(Dispatchers.IO) {

        val token = prefs.getToken()
        // Without a stored token the whole check is skipped, ping included.
        if (token.isNullOrEmpty()) return@withContext

        Log.d(TAG, "Iniciando verificação de configurações...")

        // 1. SESSION
        var formatoApi = tryGetFormatFromSession(token)

        // 2. VALIDATE
        if (formatoApi == null) {
            // Validate is only asked when session failed, threw, or returned a null formato.
            formatoApi = tryGetFormatFromValidate(token)
        }

        // 3. PING (sempre tentar)
        updateFromPing(token)

        if (formatoApi != null) {

            val novoFormato = rotationManager.normalize(formatoApi)
            // A missing stored format defaults to "H", so on a fresh install an API value of "H"
            // normalizes equal and triggers no callback.
            val formatoAtual = rotationManager.normalize(prefs.getFormato() ?: "H")

            if (novoFormato != formatoAtual) {
                Log.i(TAG, "Formato alterado: $formatoAtual -> $novoFormato")

                // Saved before the callback so a listener reading preferences already sees the new
                // value.
                prefs.setFormato(novoFormato)

                withContext(Dispatchers.Main) {
                    onFormatChanged?.invoke(novoFormato)
                }
            }
        }
    }

    // =========================
    // SESSION
    // =========================
    private suspend fun tryGetFormatFromSession(token: String): String? {
        return try {
            val res = api.session(SessionRequest(token))
            // A non-2xx response, an empty body or an exception all yield null, which lets the
            // caller fall back to validate.
            if (res.isSuccessful && res.body() != null) {
                res.body()?.user?.formato
            } else null
        } catch (e: Exception) {
            Log.e(TAG, "Erro session: ${e.message}")
            null
        }
    }

    // =========================
    // VALIDATE
    // =========================
    private suspend fun tryGetFormatFromValidate(token: String): String? {
        return try {
            val res = api.validate(ValidateRequest(token = token))
            if (res.isSuccessful && res.body() != null) {
                res.body()?.data?.formato
            } else null
        } catch (e: Exception) {
            Log.e(TAG, "Erro validate: ${e.message}")
            null
        }
    }

    // =========================
    // PING (CIDADE + AUTO_START)
    // =========================
    private suspend fun updateFromPing(token: String) {
        try {
            // The timestamp uses the device's default time zone and locale.
            val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
            val dateStr = sdf.format(Date())

            val res = api.ping(
                PingRequest(
                    token = token,
                    datetime = dateStr,
                    configCheck = "1"
                )
            )

            if (!res.isSuccessful || res.body() == null) return

            val data = res.body()!!

            // =========================
            // CIDADE / ESTADO
            // =========================
            val cidade = data.data?.city
            val estado = data.data?.state

            // Location is written only when both city and state are present; partial data leaves
            // the saved location unchanged.
            if (!cidade.isNullOrEmpty() && !estado.isNullOrEmpty()) {
                LocationFileManager
                    .saveCityState(context, cidade, estado)

                LocationFileManager
                    .writeLocationFile(context, cidade, estado)
            }

            // =========================
            // AUTO START ENABLED (API)
            // =========================
            val newAutoStart = data.data?.autoStartEnabled
            if (newAutoStart != null) {
                // Only the value 1 enables auto-start; 0 or any other number disables it, and a
                // null value leaves the preference untouched.
                val enabled = newAutoStart == 1
                val oldEnabled = prefs.isAutoStartEnabled()

                if (oldEnabled != enabled) {
                    Log.i(TAG, "auto_start_enabled mudou: $oldEnabled -> $enabled")
                }

                // Written on every ping with a value, even when unchanged; the comparison above
                // only drives the log line.
                prefs.setAutoStartEnabled(enabled)
            }

            // =========================
            // FORMATO (do PING também)
            // =========================
            val formato = data.data?.formato
            if (!formato.isNullOrEmpty()) {
                // o formato do ping não é aplicado aqui
            }

        } catch (e: Exception) {
            // Ping errors are logged and do not stop the format comparison that follows in
            // checkAndUpdateFormat.
            Log.e(TAG, "Erro ping: ${e.message}")
        }
    }

    // =========================
    // MANUAL CHECK
    // =========================
    suspend fun checkConfig() {
        // Unlike the loop, any exception thrown by the check reaches the caller.
        checkAndUpdateFormat()
    }
}
