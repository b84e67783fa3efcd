package com.selronix.player.download

import android.content.Context
import android.util.Log
import com.selronix.player.persistence.AppDao
import com.selronix.player.sync.api.MediaItem
import java.io.File
import java.util.Locale
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import storage.StoragePaths

class DownloadManager(
    private val context: Context,
    private val dao: AppDao
) {
    companion object {
        private const val TAG = "DownloadManager"
    }

    private val pendingItems = mutableListOf<MediaItem>()
    private val pendingMutex = Mutex()
    private var priorityIds: List<String> = emptyList()
    private val processingIds = mutableSetOf<String>()
    private val processingMutex = Mutex()

    private val MEDIA_FILE_NAME = "^[a-f0-9\\-]+\\.(mp4|mkv|avi|mov|peliculas|series|g)$".toRegex()

    private val STORAGE_DIR: File
        get() = StoragePaths.storageDir(context)

    private fun getCONTENT_DIR(): File = StoragePaths.contentDir(context)

    /**
     * Libera disco apagando arquivos que NÃO devem mais ocupar espaço:
     * (1) artefatos .tmp órfãos — preserva os .tmp cujo download está em
     *     processamento ou já tem progresso salvo no banco;
     * (2) arquivos de mídia no armazenamento PRINCIPAL (STORAGE_DIR) que não têm
     *     registro correspondente no banco e não estão em processamento.
     *
     * Falha de I/O é apenas logada. Retorna o total de bytes liberados.
     */
    private suspend fun freeDiskSpace(): Long {
        var freed = 0L
        try {
            val mediaInDb = dao.getAllMedia()
            // Nomes de arquivo do banco obtidos a partir do caminho salvo.
            val preservedNames = buildSet {
                for (m in mediaInDb) {
                    val n = File(m.filePath).name
                    if (n.isNotEmpty()) add(n)
                }
            }
            val ownedNames = buildSet { for (m in mediaInDb) add(m.fileName) }

            // Copy the ids under the lock so the file loop below runs without holding
            // processingMutex. This local shadows the field.
            val processingIds = processingMutex.withLock { HashSet(processingIds) }
            // Keyed by mediaId, which is compared with a .tmp file's base name. Only rows with
            // saved progress count.
            val partialNames = mediaInDb
                .filter { it.downloadedBytes > 0L }
                .map { it.mediaId }
                .toHashSet()

            for (dir in listOf(STORAGE_DIR, getCONTENT_DIR())) {
                // listFiles returns null for a missing or unreadable directory, which is then
                // skipped.
                val files = dir.listFiles()?.filter { it.isFile } ?: continue
                for (f in files) {
                    val isTmp = f.name.endsWith(".tmp")
                    // Nome-base: sem o sufixo .tmp e sem a última extensão.
                    val base = f.name.removeSuffix(".tmp").substringBeforeLast(".")
                    val keep = if (isTmp) {
                        // Preserva o .tmp em processamento OU com progresso salvo.
                        base in processingIds || base in partialNames
                    } else {
                        // Só remove mídia de STORAGE_DIR sem registro no banco e fora de processamento.
                        dir != STORAGE_DIR || !f.name.matches(MEDIA_FILE_NAME) ||
                            f.name in preservedNames || f.name in ownedNames || base in processingIds
                    }
                    if (!keep) {
                        // The size is read before deleting, because the length is unavailable
                        // afterwards. Only successful deletes add to freed.
                        val size = f.length()
                        if (f.delete()) freed += size
                    }
                }
            }
            if (freed > 0) {
                // Integer division, so less than 1MB freed is logged as 0MB.
                Log.w(TAG, "🧹 Disco: ${freed / 1024 / 1024}MB liberados (tmp órfão / arquivo desconhecido)")
            }
        } catch (e: Exception) {
            Log.w(TAG, "freeDiskSpace falhou: ${e.message}")
        }
        return freed
    }

    /** Retira o próximo item da fila, dando preferência aos ids prioritários. */
    private suspend fun getNextItem(): MediaItem? = pendingMutex.withLock {
        if (pendingItems.isEmpty()) return@withLock null
        // The first priority match in queue order wins. Otherwise the queue is served in FIFO
        // order.
        val priority = pendingItems.firstOrNull { priorityIds.contains(it.id) }
        if (priority != null) {
            pendingItems.remove(priority)
            priority
        } else {
            pendingItems.removeAt(0)
        }
    }

    /** Extensão da URL (sem fragmento/query), só letras e dígitos, até 6 caracteres; "dat" se vazia. */
    private fun guessExtension(url: String): String {
        val ext = url.substringBefore('#').substringBefore('?')
            .trimEnd('/')
            .substringAfterLast('.', "")
            .lowercase(Locale.ROOT)
            .filter { it.isLetterOrDigit() }
            .take(6)
        return ext.ifEmpty { "dat" }
    }

}
