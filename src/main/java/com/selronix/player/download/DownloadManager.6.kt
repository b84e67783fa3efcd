package com.selronix.player.download

import android.content.Context
import android.util.Log
import app.device.AppPreferences
import app.device.MediaStorage
import com.selronix.player.monitoring.RemoteLogger
import com.selronix.player.sync.api.MediaItem
import java.io.File
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * Handles downloading and managing media files from the server
 */
class DownloadManager(private val context: Context, private val prefs: AppPreferences) {

    companion object {
        private const val TAG = "DownloadManager"
        const val CACHE_FOLDER = "media_cache"
        private const val TEMP_FILE_EXTENSION = ".tmp"
    }

    // Itens pendentes de download
    private val pendingItems = mutableListOf<MediaItem>()
    private val pendingMutex = Mutex()

    // Estado de rede informado externamente
    // Quando true, bypassa check local no isNetworkAvailable()
    private val externalNetworkState = AtomicBoolean(false)

    // Contador de falhas consecutivas no isNetworkAvailable()
    // Quando >= MAX_NETWORK_FAILURES_BEFORE_PING, tenta TCP ping como fallback
    private val consecutiveNetworkFailures = AtomicInteger(0)
    private val MAX_NETWORK_FAILURES_BEFORE_PING = 5

    // Chave persistida da última raiz de armazenamento registrada
    @Suppress("PropertyName")
    private val PREF_STORAGE_ROOT = "download_storage_root"

    // Per-file progress map
    private val _activeFileProgress = MutableStateFlow<Map<String, FileDownloadProgress>>(emptyMap())

    // ==================== IN-QUEUE CHECK ====================

    /**
     * Check if an item is already in the pending download queue
     */
    private suspend fun isInQueue(fileName: String): Boolean {
        // Check pending
        pendingMutex.withLock {
            // The queue is matched by MediaItem.id against a file name, so items are expected to
            // use the file name as their id.
            return pendingItems.any { it.id == fileName }
        }
    }

    // ==================== NETWORK AWARENESS ====================

    /**
     * Verifica se há rede disponível.
     *
     * Se o estado externo já indica rede, retorna true direto. Senão:
     * 1. ConnectivityManager — tenta activeNetwork e depois allNetworks
     * 2. TCP ping fallback — se ConnectivityManager diz "sem rede" e já houve N falhas
     *    consecutivas, faz um teste real de conexão TCP (bloqueante).
     *
     * Se a verificação lançar exceção, permite o download (fail-open).
     */
    fun isNetworkAvailable(): Boolean {
        // When set, this returns before any local check and leaves consecutiveNetworkFailures
        // untouched.
        if (externalNetworkState.get()) {
            return true
        }

        // Verificação local com ConnectivityManager
        try {
            val connectivityManager =
                context.getSystemService(android.content.Context.CONNECTIVITY_SERVICE) as android.net.ConnectivityManager

            // Estratégia 1: checar rede ativa (caminho rápido)
            val activeNetwork = connectivityManager.activeNetwork
            if (activeNetwork != null) {
                val networkCapabilities = connectivityManager.getNetworkCapabilities(activeNetwork)
                if (networkCapabilities?.hasCapability(android.net.NetworkCapabilities.NET_CAPABILITY_INTERNET) == true) {
                    // Rede com internet — reset contador de falhas
                    consecutiveNetworkFailures.set(0)
                    return true
                }
            }

            // Estratégia 2: checar TODAS as redes disponíveis (fallback para quando
            // activeNetwork é null mas WiFi/ETH/Cellular está disponível em background)
            val allNetworks = connectivityManager.allNetworks
            // Covers an interface that has internet even when it is not the default network.
            for (network in allNetworks) {
                val caps = connectivityManager.getNetworkCapabilities(network)
                if (caps?.hasCapability(android.net.NetworkCapabilities.NET_CAPABILITY_INTERNET) == true) {
                    Log.d(TAG, "🌐 Network found via allNetworks (activeNetwork was null)")
                    consecutiveNetworkFailures.set(0)
                    return true
                }
            }

            // Estratégia 3: fallback TCP ping — se ConnectivityManager diz "sem rede"
            // mas já houve N falhas consecutivas, faz teste real de conexão
            val failures = consecutiveNetworkFailures.incrementAndGet()
            // With MAX_NETWORK_FAILURES_BEFORE_PING at 5, calls 1–4 return false straight away and
            // call 5 is the first to ping.
            if (failures >= MAX_NETWORK_FAILURES_BEFORE_PING) {
                val pingOk = tcpPingCheck()
                if (pingOk) {
                    Log.w(TAG, "🌐 ConnectivityManager reports no network, but TCP ping succeeded! Device has internet.")
                    consecutiveNetworkFailures.set(0)
                    return true
                }
            }

            Log.w(TAG, "🔴 All network checks failed (attempt #$failures)")
            return false
        } catch (e: Exception) {
            // An exception leaves the failure counter as it was, and the method then returns true.
            Log.e(TAG, "Error checking network", e)
        }

        // Se não conseguiu verificar, permitir download (fail-open)
        return true
    }

    /**
     * Verifica se uma exceção indica problema de rede, pela mensagem
     * (códigos HTTP transitórios e padrões conhecidos) ou pelo tipo.
     * Exceções sem mensagem não contam como erro de rede.
     */
    private fun isNetworkError(e: Exception): Boolean {
        // A null message returns false before the type checks run, so a bare
        // SocketTimeoutException with no message is not counted as a network error.
        val message = e.message?.lowercase() ?: return false

        // Códigos HTTP transitórios (timeout, rate limit, 5xx, range).
        // Outros 4xx (403/404/410) não casam.
        if (message.contains(Regex("http (408|425|429|5\\d\\d|416)"))) return true

        // Padrões de mensagem
        val isNetworkMessage = message.contains("no network") ||
            message.contains("network") && message.contains("unreachable") ||
            message.contains("unable to resolve host") ||
            message.contains("failed to connect") ||
            message.contains("connection reset") ||
            message.contains("connection refused") ||
            message.contains("download timeout") ||
            message.contains("timed out") ||
            message.contains("timeout") ||
            message.contains("socket") && (message.contains("closed") || message.contains("exception")) ||
            message.contains("broken pipe") ||
            message.contains("econnrefused") ||
            message.contains("ehostunreach") ||
            message.contains("enetunreach")

        // Padrões adicionais
        val additionalNetworkMessages = message.contains("unexpected end of stream") ||
            message.contains("end of stream") ||
            message.contains("incompleto") ||
            message.contains("stream was reset") ||
            message.contains("connection closed") ||
            message.contains("ssl handshake aborted") ||
            message.contains("connection abort") ||
            message.contains("recvfrom failed") ||
            message.contains("software caused connection abort")

        // Tipos de exceção de rede
        val isNetworkType = e is java.net.UnknownHostException ||
            e is java.net.ConnectException ||
            e is java.net.SocketTimeoutException ||
            e is java.net.NoRouteToHostException ||
            e is javax.net.ssl.SSLException ||
            e is java.io.EOFException

        // The "timeout" pattern already covers "download timeout" and "timed out", and "end of
        // stream" covers "unexpected end of stream"; the longer entries change no result.
        return isNetworkMessage || additionalNetworkMessages || isNetworkType
    }

    /**
     * Verifica se a mensagem da exceção indica erro de permissão de armazenamento.
     */
    private fun isStoragePermissionError(e: Exception): Boolean =
        MediaStorage.isPermissionError(e.message)


    // ==================== ROOT MIGRATION ====================

    /**
     * Migra o cache do root anterior para o root ATUAL caso a raiz
     * resolvida tenha mudado entre execuções (`PREF_STORAGE_ROOT`).
     *
     * Na primeira execução só registra a raiz atual. Se a raiz anterior não
     * estiver acessível, nada é migrado, mas a nova raiz é registrada.
     *
     * Operação de best-effort: qualquer falha (drive desplugado, permissão) é logada e engolida.
     */
    private suspend fun migrateFromPreviousRootIfChanged() {
        try {
            val newRoot = MediaStorage.resolveRoot(context)
            val prev = prefs.getPrefOrDefault(PREF_STORAGE_ROOT, "")

            // An empty stored value is treated as "no root yet", so the first run registers the
            // root without migrating.
            if (prev.isEmpty()) {
                // Primeira execução: nada a migrar — só registra a raiz atual.
                rememberRoot(newRoot)
                return
            }
            if (prev == newRoot.absolutePath) {
                // Mesma raiz de sempre — caminho comum, no-op.
                return
            }

            val oldRoot = File(prev)
            Log.w(TAG, "🔀 Raiz mudou entre execuções: $prev → ${newRoot.absolutePath}")
            RemoteLogger.log("warning", "storage",
                "Raiz de armazenamento mudou entre execucoes ($prev -> ${newRoot.absolutePath}) - migrando arquivos")
            // The new root is still recorded below, so files under an unreachable old root are not
            // looked for again on later runs.
            if (!oldRoot.isDirectory) {
                Log.w(TAG, "raiz anterior inacessível, nada a migrar: $prev")
            } else {
                migrateStorage(oldRoot, newRoot)
            }

            // Atualiza a preferência pro newRoot.
            rememberRoot(newRoot)
        } catch (e: Exception) {
            // Best-effort: não derruba o chamador por causa da migração.
            Log.e(TAG, "Erro ao checar troca de raiz", e)
        }
    }

    /**
     * Move a árvore de cache do root antigo para o novo (best-effort por
     * arquivo), em Dispatchers.IO.
     */
    private suspend fun migrateStorage(oldRoot: File, newRoot: File): Unit = withContext(Dispatchers.IO) {
        var moved = 0
        var failed = 0

        // Migrate media subfolders (covers, icons, mosaic)
        val subfolders = listOf("", "covers", "icons", "mosaic")
        for (subfolder in subfolders) {
            // The empty entry means the media_cache folder itself. Only regular files are moved
            // from each folder, not nested directories.
            val oldDir = if (subfolder.isEmpty()) File(oldRoot, CACHE_FOLDER)
                else File(File(oldRoot, CACHE_FOLDER), subfolder)
            val newDir = if (subfolder.isEmpty()) File(newRoot, CACHE_FOLDER)
                else File(File(newRoot, CACHE_FOLDER), subfolder)

            if (!oldDir.isDirectory) continue
            // A mkdirs failure is not checked here; the moves into the missing folder then fail
            // one by one and are counted as failed.
            if (!newDir.exists()) newDir.mkdirs()

            val files = oldDir.listFiles() ?: continue
            for (file in files) {
                if (!file.isFile) continue
                // Partial downloads are not carried over; they stay in the old root.
                if (file.name.endsWith(TEMP_FILE_EXTENSION)) continue

                val newFile = File(newDir, file.name)
                // A same-length file at the destination counts as already migrated and the old
                // copy is kept in place. A different length is overwritten by moveFile.
                if (newFile.exists() && newFile.length() == file.length()) continue

                try {
                    if (moveFile(file, newFile)) {
                        moved++
                    } else {
                        failed++
                    }
                } catch (e: Exception) {
                    failed++
                    Log.w(TAG, "Move failed: ${file.name}: ${e.message}")
                }
            }
        }

        // Migrate credence.json + tvroom files from the previous root.
        try {
            // Only credence.json and tvroom-*.txt are taken from the old root itself. Other files
            // there stay where they are.
            val rootFiles = oldRoot.listFiles() ?: emptyArray()
            for (file in rootFiles) {
                if (!file.isFile) continue
                val isJson = file.name == "credence.json"
                val isTvroom = file.name.startsWith("tvroom-") && file.name.endsWith(".txt")
                if (!isJson && !isTvroom) continue

                val newFile = File(newRoot, file.name)
                // A stale source is dropped only when both copies are non-empty. An empty
                // destination is overwritten by the move, and an empty source with a non-empty
                // destination goes through moveFile, which replaces the destination.
                if (newFile.exists() && file.length() > 0 && newFile.length() > 0) {
                    // Destination already has content; the old copy is stale.
                    file.delete()
                    continue
                }
                // A false result here is not added to failed, so the final log undercounts
                // failures for root files.
                if (moveFile(file, newFile)) {
                    moved++
                    Log.d(TAG, "Migrated root file: ${file.name}")
                }
            }
        } catch (e: Exception) {
            Log.w(TAG, "Root files migration error: ${e.message}")
        }

        Log.d(TAG, "Migration complete: $moved moved, $failed failed")
    }


    /**
     * Move (ou copia-e-apaga quando renameTo falha entre volumes) um
     * arquivo do disco antigo para o novo. Best-effort: devolve false em
     * qualquer falha sem lançar.
     */
    private fun moveFile(src: File, dst: File): Boolean = try {
        if (src.renameTo(dst)) {
            true
        } else {
            // renameTo can fail just because the destination exists on some filesystems, so the
            // destination is deleted and the rename retried before falling back to a copy.
            if (dst.exists() && !dst.delete()) {
                Log.w(TAG, "Could not delete existing: ${dst.name}")
            }

            // Try rename again after deleting destination
            if (src.renameTo(dst)) {
                true
            } else {
                Log.w(TAG, "Rename failed, trying copy fallback...")
                // renameTo cannot cross volumes, so the fallback copies and then deletes the
                // source. The source is removed only after the lengths match, so a short copy
                // leaves the original intact.
                src.copyTo(dst, overwrite = true)

                if (dst.exists() && dst.length() == src.length()) {
                    src.delete()
                    Log.d(TAG, "Copy fallback successful")
                    true
                } else {
                    Log.e(TAG, "Copy verification failed")
                    false
                }
            }
        }
    } catch (e: Exception) {
        Log.e(TAG, "Move file failed: ${e.message}")
        false
    }

    // Persiste a raiz atual em PREF_STORAGE_ROOT; falhas só são logadas.
    private suspend fun rememberRoot(root: File) {
        try {
            prefs.setPref(PREF_STORAGE_ROOT, root.absolutePath)
        } catch (e: Exception) {
            Log.w(TAG, "não consegui registrar a raiz: ${e.message}")
        }
    }

    // ==================== PROGRESS HELPERS ====================

    private fun removeFileProgress(fileName: String) {
        // Read-copy-write rather than in-place mutation, so collectors of the StateFlow see a new
        // map and get an emission. Two concurrent callers can still overwrite each other's change,
        // because the read and the assignment are not atomic.
        _activeFileProgress.value = _activeFileProgress.value.toMutableMap().apply { remove(fileName) }
    }
}
