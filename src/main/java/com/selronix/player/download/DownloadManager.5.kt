package com.selronix.player.download

import android.os.StatFs
import android.util.Log
import com.selronix.player.monitoring.RemoteLogger
import com.selronix.player.persistence.AppDao
import com.selronix.player.persistence.MediaCache
import com.selronix.player.sync.DownloadStatusReporter
import com.selronix.player.sync.api.MediaItem
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Schedules downloads and classifies their failures into retry, delay and permanent-failure
 * decisions. Retry state is persisted through AppDao, while progress marks and server delays are
 * kept in memory.
 */
class DownloadManager(
    private val reporter: DownloadStatusReporter,
    private val dao: AppDao,
    private val scope: CoroutineScope
) {
    private val MAX_RETRIES = 5
    // Tentativas extras para erros de rede antes de failed_permanent
    // (teto = MAX_RETRIES + MAX_NETWORK_RETRIES).
    private val MAX_NETWORK_RETRIES = 25
    // Teto da reserva de espaco livre exigida antes de baixar
    private val MIN_FREE_DISK_SPACE = 150L * 1024 * 1024 // 150MB reserve

    // Falhas de rede consecutivas — determinam o backoff de rede.
    private val consecutiveNetworkFailures = AtomicInteger(0)

    // Progresso "marca-d'agua" por midia: (bytes, falhas consecutivas que nao
    // superaram essa marca). Guardado so em memoria.
    private val bestProgress = ConcurrentHashMap<String, Pair<Long, Int>>()

    // Falhas consecutivas sem superar a marca ate o erro de rede passar a
    // contar tentativa.
    private val STAGNANT_PROGRESS_LIMIT = 12

    // Atraso de retry pedido pelo servidor, por midia; prevalece sobre o
    // calculo local quando for maior.
    private val serverRetryAfterMs = ConcurrentHashMap<String, Long>()

    @Volatile private var diskFullState = false
    @Volatile private var lastDiskAlertAt = 0L
    @Volatile private var lastStorageAlertAt = 0L

    private val STORAGE_ALERT_INTERVAL_MS = 6 * 60 * 60 * 1000L

    /**
     * Records a failed download, decides whether it counts as a retry and which status it gets,
     * reports it, and schedules the next attempt when the status stays "error". bytesAtStart is
     * the byte count when this attempt began and is used to detect progress.
     */
    private suspend fun handleDownloadError(
        item: MediaItem, 
        error: Exception, 
        bytesAtStart: Long = 0L
    ) {
        val existing = dao.getMedia(item.id)

        // Sem permissao de escrita: tenta reconfigurar o armazenamento antes de
        // tratar como falha de download.
        if (isStoragePermissionError(error)) {
            if (ensureWritableStorage()) {
                Log.w("DownloadManager", "🔁 ${item.id}: sem escrita no destino — armazenamento reconfigurado, re-enfileirando sem contar tentativa")
                if (existing != null) {
                    // The counter is reset to 0 because a write-permission failure says nothing
                    // about the media. The item is re-queued immediately with no delay.
                    dao.saveMedia(existing.copy(status = "pending_retry", retryCount = 0))
                }
                scope.launch {
                    scheduleRetry(item, 0L)
                }
                return
            }
            Log.e("DownloadManager", "⛔ ${item.id}: nenhum armazenamento aceita escrita")
            val now = System.currentTimeMillis()
            // The remote alert is throttled to once per STORAGE_ALERT_INTERVAL_MS (6h). After
            // this, the error continues through the normal classification below.
            if (now - lastStorageAlertAt >= STORAGE_ALERT_INTERVAL_MS) {
                lastStorageAlertAt = now
                RemoteLogger.log(
                    "error",
                    "storage",
                    "SEM PERMISSAO DE ESCRITA em nenhum armazenamento (nem externo nem interno). Nao e falha de download nem de rede. Corrigir no aparelho: Configuracoes > Apps > PlayTVi > Armazenamento > Limpar dados (repareia a tela), ou reinstalar o APK."
                )
            }
        }

        // Determine error type
        val isNetworkError = isNetworkError(error)
        // Erros HTTP 401/403/404/410 e disco cheio nao contam tentativa e
        // nunca viram failed_permanent.
        val errorMsg = error.message?.lowercase() ?: ""
        // This matches against the lowercased message, so it depends on the text "http <code>"
        // appearing in error.message.
        val isHttpError = Regex("http (401|403|404|410)").containsMatchIn(errorMsg)
        // The disk-full check also depends on the exception message text, compared after
        // lowercasing.
        val isDiskError = errorMsg.contains("insufficient disk space")

        val previousRetries = existing?.retryCount ?: 0
        var currentRetries = previousRetries

        
        // Construir nome do arquivo — html vai para CONTENT_DIR, o resto para STORAGE_DIR.
        val ext = guessExtension(item.url)
        val fileName = "${item.id}.$ext"
        val isContentPayload = ext.lowercase() == "html"
        val targetDir = if (isContentPayload) CONTENT_DIR else STORAGE_DIR
        val tmpFile = File(targetDir, "$fileName.tmp")
        // A leftover .tmp from an interrupted transfer is what allows resuming. Its length may be
        // ahead of the cached downloadedBytes.
        val tmpLength = if (tmpFile.exists()) tmpFile.length() else 0L
        
        // Bytes ja baixados: o maior entre o registrado no cache e o tamanho do tmp
        val actualDownloadedBytes = maxOf(existing?.downloadedBytes ?: 0L, tmpLength)
        
        // Preservar tamanho conhecido
        val totalKnownBytes = maxOf(existing?.actualSize ?: 0L, tmpLength)

        // Houve progresso neste download desde bytesAtStart?
        val progressedThisRun = actualDownloadedBytes > bytesAtStart

        // Erro de rede com progresso neste download.
        val makesProgress = isNetworkError && progressedThisRun

        // Estagnado = falhas consecutivas em que a marca-d'agua de bytes nao
        // foi superada. A primeira falha so semeia a marca.
        val prevBest = bestProgress[item.id]
        val newBest = maxOf(prevBest?.first ?: 0L, actualDownloadedBytes)
        val streak = when {
            // A failure only resets the streak when it beats the stored mark. While the mark is
            // unset, the sentinel Long.MIN_VALUE makes any byte count, even zero, count as beating
            // it.
            actualDownloadedBytes > (prevBest?.first ?: Long.MIN_VALUE) -> 0
            // This is kept as a fallback so that a first failure always seeds the mark with streak
            // 0 and never counts as stagnant.
            prevBest == null -> 0
            else -> prevBest.second + 1
        }
        // The mark lives only in memory, so after a restart stagnation counting starts over from a
        // fresh seed.
        bestProgress[item.id] = newBest to streak

        // Erro de rede com progresso, mas sem superar a marca ha
        // STAGNANT_PROGRESS_LIMIT falhas: passa a contar tentativa.
        val stagnant = makesProgress && streak >= STAGNANT_PROGRESS_LIMIT

        if (stagnant) {
            Log.w("DownloadManager", "⛔ ${item.id}: progresso estagnado há $streak tentativas (marca=${newBest / 1024}KB) — passando a contar retry")
        }

        // Disk and HTTP errors are checked first, so they never count a retry even when bytes
        // advanced.
        val shouldCountRetry = when {
            isDiskError -> false // Disco cheio nao e culpa da midia
            isHttpError -> false // Erro HTTP (401/403/404/410) nao conta tentativa
            makesProgress && !stagnant -> false // Avancou e ainda nao travou: nao conta
            else -> true // sem progresso ou estagnado -> conta
        }
        
        // Incrementar retry so se deve
        if (shouldCountRetry) {
            currentRetries += 1
        }
        
        val newStatus = when {
            // Disco cheio e erro HTTP nunca viram failed_permanent.
            isDiskError -> "error"
            isHttpError -> "error"
            // A network error is only marked failed_permanent once the counted retries reach
            // MAX_RETRIES + MAX_NETWORK_RETRIES (5 + 25 = 30). Non-network errors stop at
            // MAX_RETRIES (5).
            isNetworkError -> if (makesProgress && !stagnant) "error" else if (currentRetries >= MAX_RETRIES + MAX_NETWORK_RETRIES) "failed_permanent" else "error"
            currentRetries >= MAX_RETRIES -> "failed_permanent"
            else -> "error"
        }
        
        val errorCode = when {
            isNetworkError -> "network_error"
            else -> "download_error"
        }
        
        val retryInfo = when {
            isNetworkError -> "network retry (count preserved at $previousRetries)"
            else -> "attempt $currentRetries/$MAX_RETRIES"
        }
        
        val networkFlag = if (isNetworkError) " [NETWORK ERROR - won't count as retry]" else ""
        val partialFlag = if (actualDownloadedBytes > 0) " [preserved ${actualDownloadedBytes/1024}KB]" else ""
        Log.e("DownloadManager", "❌ Download failed ${item.id}: ${error.message} ($retryInfo)$networkFlag$partialFlag")
        // Uma linha por falha no log remoto: warning para rede/HTTP, error para
        // o resto. Disco cheio nao e logado aqui.
        if (!isDiskError) {
            RemoteLogger.log(
                if (!isNetworkError && !isHttpError) "error" else "warning",
                "download",
                "Falha midia ${item.id}: ${error.message ?: "?"}" +
                    (if (isNetworkError) " [rede/transiente - vai retomar]" else " [tentativa $currentRetries/$MAX_RETRIES]") +
                    (if (actualDownloadedBytes > 0) " [parcial ${actualDownloadedBytes / 1024}KB salvo]" else "")
            )
        }


        // Report failure
        reporter.reportFailure(
            mediaId = item.id,
            playlistId = item.playlistId,
            errorCode = errorCode,
            errorMessage = error.message ?: "Unknown error",
            fallbackUrl = item.url,
            retryCount = currentRetries
        )

        // Se marcado falhado, apaga o tmp.
        if (newStatus == "failed_permanent") {
            // The partial is discarded because a permanent failure will not resume. This is why
            // downloadedBytes is saved as 0 below.
            if (tmpFile.exists()) {
                tmpFile.delete()
                Log.d("DownloadManager", "🗑️ Deleted temp file for permanent failure: ${item.id}")
            }
        }

        // Create cache entry
        val failedEntry = MediaCache(
            id = item.id,
            filename = fileName,
            filePath = existing?.filePath ?: "",
            fileSize = item.fileSize ?: 0L,
            actualSize = totalKnownBytes, // Preservar tamanho conhecido
            status = newStatus,
            cachedAt = System.currentTimeMillis(),
            fileHash = item.checksum,
            layoutVersion = item.layoutVersion,
            contentHash = item.contentUpdatedAt,
            isDynamic = item.isDynamicContent == true,
            url = item.url,
            serverUpdatedAt = item.updatedAt,
            retryCount = currentRetries,
            downloadedBytes = if (newStatus == "failed_permanent") 0L else actualDownloadedBytes,
            lastDownloadTime = existing?.lastDownloadTime ?: 0L
        )
        // The entry is rebuilt from the item on every failure, keeping only filePath and
        // lastDownloadTime from the existing record.
        dao.saveMedia(failedEntry)
        
        // Schedule retry only if status is "error"
        if (newStatus == "error") {
            // Only "error" is retried. failed_permanent items are not rescheduled here.
            val delay = if (isHttpError) {
                // 401/403/404/410: espera 30min
                30 * 60 * 1000L
            } else if (isDiskError) {
                // Disco cheio: espera 10min
                10 * 60 * 1000L
            } else if (isNetworkError) {
                // Erro de rede: backoff pelas falhas consecutivas (no maximo 4),
                // com piso de 10s.
                val scaled = calculateRetryDelay(consecutiveNetworkFailures.get().coerceAtMost(4))
                // Example: with 4 or more consecutive network failures the delay is capped at
                // calculateRetryDelay(4). Any result under 10s is raised to 10s.
                scaled.coerceAtLeast(10_000L)
            } else {
                // Non-network errors back off by the counted retries, so each counted failure
                // lengthens the wait.
                calculateRetryDelay(currentRetries)
            }

            // Pedido explicito do servidor manda mais que o calculo local.
            val retryAfter = serverRetryAfterMs.remove(item.id)

            // Jitter de 80% a 120% sobre o atraso calculado
            val jitteredDelay = (delay * (Math.random() * 0.4 + 0.8)).toLong()
            // A server Retry-After only wins when it is longer than the jittered local delay. It
            // is removed from the map on read, so it applies to a single scheduled retry.
            val finalDelay = maxOf(retryAfter ?: 0L, jitteredDelay)

            Log.d(
                "DownloadManager",
                "🔄 Scheduling retry for ${item.id} in ${finalDelay / 1000}s" +
                    (if (isNetworkError) " [network retry]" else "") +
                    (if (actualDownloadedBytes > 0L) " (will resume from ${actualDownloadedBytes / 1024}KB)" else "")
            )

            // The retry runs in its own coroutine so this handler returns without waiting for the
            // delay.
            scope.launch {
                scheduleRetry(item, finalDelay)
            }
        }
    }
    /**
     * Verifica se ha espaco livre para baixar requiredBytes mais uma reserva
     * (3% do disco, entre 50MB e MIN_FREE_DISK_SPACE). Se faltar, tenta liberar
     * espaco antes de recusar. Em caso de erro na verificacao, retorna true.
     */
    private suspend fun hasSufficientDiskSpace(requiredBytes: Long = 0): Boolean {
        return try {
            // Only STORAGE_DIR is measured, even though html payloads are written to CONTENT_DIR.
            val stat = StatFs(STORAGE_DIR.absolutePath)
            var available = stat.availableBytes
            // Example: a 64GB disk gives 3% ≈ 1.9GB, clamped down to 150MB. A 1GB disk gives ≈
            // 31MB, raised to 50MB.
            val safetyMargin = (stat.totalBytes * 3 / 100)
                .coerceIn(50L * 1024 * 1024, MIN_FREE_DISK_SPACE)
            val needed = requiredBytes + safetyMargin

            if (available < needed) {
                // The free space is read again only if freeDiskSpace reports that it released
                // something. Otherwise the first reading stands.
                if (freeDiskSpace() > 0) {
                    available = StatFs(STORAGE_DIR.absolutePath).availableBytes
                }
            }

            if (available < needed) {
                Log.e("DownloadManager", "⚠️ Low disk space: ${available / (1024 * 1024)}MB available, need ${needed / (1024 * 1024)}MB")

                // Cooldown de 6h entre alertas remotos
                val now = System.currentTimeMillis()
                // While the disk stays full, the remote alert is sent at most once every 6h. The
                // first detection after recovery always alerts, because diskFullState is false at
                // that point.
                if (!diskFullState || now - lastDiskAlertAt > 6L * 60 * 60 * 1000) {
                    diskFullState = true
                    lastDiskAlertAt = now
                    RemoteLogger.log(
                        "error",
                        "download",
                        "DISCO CHEIO: ${available / (1024 * 1024)}MB livres, precisa ${needed / (1024 * 1024)}MB — downloads bloqueados, conteudo novo nao sera baixado"
                    )
                }
                return false
            }

            // diskFullState makes this recovery message go out once per full-to-normal transition,
            // not on every check.
            if (diskFullState) {
                diskFullState = false
                RemoteLogger.log("info", "download", "Espaço em disco normalizado: ${available / (1024 * 1024)}MB livres")
            }
            true
        } catch (e: Exception) {
            Log.e("DownloadManager", "Error checking disk space", e)
            // If the check itself fails, the download is allowed instead of blocked, so a StatFs
            // problem cannot stall all downloads.
            true
        }
    }
}
