package com.selronix.player.sync

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.StatFs
import android.util.Log

import com.selronix.player.sync.api.ApiClient
import com.selronix.player.sync.api.DownloadReport
import com.selronix.player.sync.api.DownloadStatusDeviceInfo
import com.selronix.player.sync.api.DownloadStatusRequest
import com.selronix.player.sync.api.PlayTVApi

import app.device.AppPreferences
import app.device.MediaStorage

import java.util.Collections
import java.util.concurrent.ConcurrentHashMap

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Gerencia o envio de relatórios de download para o servidor.
 *
 * Agrupa reports de vários downloads e envia tudo de uma vez
 * (a cada 2 segundos de inatividade ou imediatamente em mudança de grade).
 */
class DownloadStatusReporter(private val context: Context) {

    /**
     * These plain vars are touched from the caller's thread and from IO coroutines without
     * locking; only gridKnown is volatile.
     */
    private val api: PlayTVApi = ApiClient.api
    private val prefs = AppPreferences(context)
    private val scope = CoroutineScope(Dispatchers.IO)

    // Reports acumulados para envio (key = mediaId para substituir duplicatas)
    private val allDownloadedMedias = ConcurrentHashMap<String, DownloadReport>()

    // Itens atualmente sendo baixados (para enviar junto)
    private val currentMediaIds = Collections.newSetFromMap(ConcurrentHashMap<String, Boolean>())

    // Job de flush (cancelável para agrupar chamadas rápidas)
    private var flushJob: Job? = null

    // Enquanto não há primeira notificação de grade, currentMediaIds não é enviado.
    @Volatile
    private var gridKnown = false

    private val FLUSH_DELAY_MS = 2000L // 2 segundos de inatividade para enviar

    // Controle de sync para evitar flood
    private var hasGridChanged = false
    private var lastSyncTime: Long = 0
    private var isFirstSync = true
    private val MIN_SYNC_INTERVAL_MS = 300_000L // 5 minutos entre syncs

    /**
     * Envia todos os relatórios pendentes e a lista de downloads atual para o servidor.
     *
     * A lista atual só é enviada depois que a grade for conhecida.
     */
    suspend fun flushNow() {
        // Evitar sync se não mudou nada e já temos dados
        // A menos que seja a primeira vez (isFirstSync)
        val hasDownloads = allDownloadedMedias.isNotEmpty()
        val now = System.currentTimeMillis()

        // Regras para evitar flood:
        // 1. Se a grade não mudou, não é o primeiro sync e não há reports, ignore.
        if (!hasGridChanged && !isFirstSync && !hasDownloads) {
            return // Silencioso para não spammar log
        }

        // 2. Se não mudou NADA desde o último sync, respeite o m\u00ednimo de 5 min (300s)
        // (Proteção extra caso chamem flushNow forçado)
        if (!isFirstSync && !hasGridChanged && (now - lastSyncTime < MIN_SYNC_INTERVAL_MS)) {
            val timeLeft = MIN_SYNC_INTERVAL_MS - (now - lastSyncTime)
            // Adiar próximo flush para quando o tempo liberar
            delay(timeLeft)
            // Re-enters after the wait so the flood rules are checked again with a fresh clock; a
            // grid change or new report during the delay lets this call proceed instead of waiting
            // again.
            flushNow()
            return
        }

        // Without a token nothing is sent and the flags stay as they are, so the next call tries
        // again.
        val token = prefs.getToken() ?: return

        try {
            // Reports are not removed after a successful send, so every flush resends the whole
            // accumulated map until the grid drops those ids.
            val reports = allDownloadedMedias.values.toList()
            // Null, not an empty list, until notifyGridChanged has run once, so the server can
            // tell "grid not yet known" apart from "grid is empty".
            val currentIds: List<String>? = if (gridKnown) currentMediaIds.toList() else null

            val deviceInfo = getDeviceInfo()

            Log.d("DownloadReporter", "Enviando status: ${reports.size} reports, ${currentIds?.size?.toString() ?: "?"} current items")

            val request = DownloadStatusRequest(
                token = token,
                reports = reports,
                deviceInfo = deviceInfo,
                currentMediaIds = currentIds
            )

            val response = api.downloadStatus(request)

            // Only a response whose body reports success clears the first-sync and grid-changed
            // flags; on any failure or exception they stay set, so the next flush retries instead
            // of being skipped.
            if (response.isSuccessful && response.body()?.success == true) {
                Log.d("DownloadReporter", "Status enviado com sucesso")

                // Atualizar controles
                lastSyncTime = System.currentTimeMillis()
                isFirstSync = false
                hasGridChanged = false
            } else {
                Log.w("DownloadReporter", "Falha ao enviar status: ${response.code()}")
            }

        } catch (e: Exception) {
            Log.e("DownloadReporter", "Erro ao enviar status", e)
        }
    }

    /**
     * Obtém informações do dispositivo para o relatório.
     */
    private fun getDeviceInfo(): DownloadStatusDeviceInfo {
        return try {
            val mediaRoot = MediaStorage.resolveRoot(context)
            val stat = StatFs(mediaRoot.absolutePath)
            // Integer division by 1,048,576 truncates: 1,572,864 available bytes gives 1 MB.
            val storageAvailableMb = stat.availableBytes / (1024 * 1024)
            val storageTotalMb = stat.totalBytes / (1024 * 1024)

            val runtime = Runtime.getRuntime()
            // Free memory of the current heap only, not the device total.
            val memoryFreeMb = runtime.freeMemory() / (1024 * 1024)

            val networkType = getNetworkType()

            val appVersion = try {
                context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: "unknown"
            } catch (e: Exception) {
                "unknown"
            }

            DownloadStatusDeviceInfo(
                storageFreeMb = storageAvailableMb,
                storageTotalMb = storageTotalMb,
                memoryFreeMb = memoryFreeMb,
                networkType = networkType,
                appVersion = appVersion
            )

        } catch (e: Exception) {
            Log.e("DownloadReporter", "Erro ao obter info dispositivo", e)
            // If storage or network lookup throws, all numbers are reported as zero with fixed
            // fallback strings rather than failing the flush.
            DownloadStatusDeviceInfo(
                storageFreeMb = 0L,
                storageTotalMb = 0L,
                memoryFreeMb = 0L,
                networkType = "unknown",
                appVersion = "1.0.0"
            )
        }
    }

    /**
     * Detecta o tipo de conexão de rede.
     */
    private fun getNetworkType(): String {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // No active network or no capabilities both report "none"; a network with none of the
        // three checked transports reports "unknown".
        val network = cm.activeNetwork ?: return "none"
        val capabilities = cm.getNetworkCapabilities(network) ?: return "none"

        return when {
            // Checked in this order, so a network with both Wi-Fi and cellular transports reports
            // "wifi".
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "wifi"
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "mobile"
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "ethernet"
            else -> "unknown"
        }
    }

    /**
     * Agenda o envio com delay para agrupar chamadas.
     */
    @Synchronized
    private fun scheduleFlush(immediate: Boolean = false) {
        // Cancelling the pending job restarts the 2 s wait, so a burst of reports ends in one send
        // 2 s after the last call.
        flushJob?.cancel()
        flushJob = scope.launch {
            if (!immediate) {
                delay(FLUSH_DELAY_MS)
            }
            // A cancel landing while flushNow is already running interrupts it at its next
            // suspension point, including a pending request or the 5-minute wait.
            flushNow()
        }
    }

    /**
     * Notifica mudança na grade de downloads (força envio imediato).
     *
     * Chame este método quando a grade de canais for atualizada.
     */
    fun notifyGridChanged(newMediaIds: List<String>) {
        // Evitar flood: se a lista não mudou, ignorar
        if (gridKnown && newMediaIds.toSet() == currentMediaIds.toSet()) {
            // Compared as sets, so a reordered or duplicated list with the same ids does not
            // trigger a send.
            return
        }

        // Limpar e adicionar novos IDs
        currentMediaIds.clear()
        currentMediaIds.addAll(newMediaIds)

        // Remover reports antigos de itens que saíram da grade
        val iterator = allDownloadedMedias.entries.iterator()
        while (iterator.hasNext()) {
            val entry = iterator.next()
            // newMediaIds is a List, so each check is a linear scan; the loop is O(reports × ids).
            if (entry.key !in newMediaIds) {
                iterator.remove()
            }
        }

        gridKnown = true
        // Marks the change so flushNow bypasses both flood rules on the next send.
        hasGridChanged = true // Marcar que houve alteração

        Log.d("DownloadReporter", "Grade alterada: ${newMediaIds.size} itens")

        // Enviar imediatamente quando a grade muda
        scheduleFlush(immediate = true)
    }

    /**
     * Registra FALHA de download.
     *
     * @param mediaId ID da mídia
     * @param mediaName Nome da mídia (opcional)
     * @param errorType Tipo de erro
     * @param errorMessage Descrição do erro
     * @param errorDetail Detalhes técnicos (opcional)
     * @param retryCount Número de tentativas (padrão: 1)
     */
    fun reportFailure(
        mediaId: String,
        mediaName: String? = null,
        errorType: String,
        errorMessage: String,
        errorDetail: String? = null,
        retryCount: Int = 1
    ) {
        // Criar ou atualizar report
        val report = DownloadReport(
            mediaId = mediaId,
            status = "failed",
            errorType = errorType,
            errorMessage = errorMessage,
            attempts = retryCount
        )
        // Keyed by mediaId, so a later report for the same media replaces the earlier one, whether
        // success or failure.
        allDownloadedMedias[mediaId] = report

        // Adicionar aos current (está baixando/tentando baixar)
        currentMediaIds.add(mediaId)

        // Agendar envio
        scheduleFlush(immediate = false) // Usa o delay batching padrão (2s)
    }

    /**
     * Registra SUCESSO de download.
     *
     * @param mediaId ID da mídia
     * @param mediaName Nome da mídia (opcional)
     * @param startTime Timestamp de quando iniciou (opcional)
     * @param endTime Timestamp de quando terminou (opcional)
     */
    fun reportSuccess(
        mediaId: String,
        mediaName: String? = null,
        startTime: Long? = null,
        endTime: Long? = null
    ) {
        // mediaName, startTime and endTime are not placed in the report; attempts is always 1.
        val report = DownloadReport(
            mediaId = mediaId,
            status = "success",
            attempts = 1
        )
        allDownloadedMedias[mediaId] = report

        // Adicionar aos current
        currentMediaIds.add(mediaId)

        // Agendar envio
        scheduleFlush()
    }
}
