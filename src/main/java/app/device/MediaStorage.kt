package app.device

import android.content.Context
import android.util.Log
import com.selronix.player.monitoring.RemoteLogger
import java.io.File
import java.io.FileOutputStream

/**
 * Armazenamento de mídias com suporte a múltiplas localizações e fallback automático.
 *
 * Hierarquia de tentativas em ordem (do mais preferido para menos):
 * 1. context.getExternalFilesDir(null)  → sdcard/Android/data/pkg/files
 * 2. context.getExternalFilesDirs()     → todos os volumes (incluindo externos)
 * 3. context.getFilesDir()              → interno (fallback se externo inaccessível)
 */
object MediaStorage {

    @Volatile
    private var rootDir: File? = null
    @Volatile
    private var mediaDir: File? = null
    @Volatile
    private var contentDir: File? = null
    @Volatile
    private var layoutsDir: File? = null
    @Volatile
    private var usingFallback: Boolean = false

    fun getMediaDir(context: Context): File {
        resolveRoot(context)
        // resolveRoot always runs initDirs before rootDir is visible to the fast path, so the
        // subfolder fields are set here.
        return mediaDir!!
    }

    /**
     * Diretório PlayTV_Content dentro da raiz de armazenamento resolvida.
     */
    fun getContentDir(context: Context): File {
        resolveRoot(context)
        return contentDir!!
    }

    /**
     * Diretório PlayTV_Layouts dentro da raiz de armazenamento resolvida.
     */
    fun getLayoutsDir(context: Context): File {
        resolveRoot(context)
        return layoutsDir!!
    }

    /** Modo de armazenamento atual para a tela de diagnóstico. */
    fun getStorageMode(): String = when {
        rootDir == null -> "nao resolvido"
        usingFallback -> "interno (fallback)"
        else -> "externo"
    }

    /** true quando caiu no armazenamento INTERNO porque o externo não deu acesso. */
    fun isFallback(): Boolean = usingFallback

    /**
     * Classifica uma mensagem de erro de I/O como falta de PERMISSÃO de escrita
     * (ou sistema de arquivos somente leitura) ou não.
     */
    fun isPermissionError(err: String?): Boolean {
        // Matching is case-insensitive on errno names and their usual text; null and empty never
        // count as permission errors.
        val e = (err ?: "").lowercase()
        if (e.isEmpty()) return false
        return (e.contains("eacces")
            || e.contains("permission denied")
            || e.contains("eperm")
            || e.contains("operation not permitted")
            || e.contains("erofs")
            || e.contains("read-only file system"))
    }

    /**
     * Testa ESCRITA de verdade: cria e apaga um arquivo-sonda.
     */
    internal fun canWrite(dir: File?): Boolean {
        if (dir == null) return false
        return try {
            if (!dir.exists() && !dir.mkdirs()) return false
            val probe = File(dir, ".playtv_write_test")
            // Writes one real byte because directory flags alone can report writable on volumes
            // that refuse the write.
            FileOutputStream(probe).use { it.write(0) }
            // The probe is deleted even when the check fails; a failed delete does not change the
            // result.
            val ok = probe.exists() && probe.length() > 0
            probe.delete()
            ok
        } catch (e: Exception) {
            Log.w("MediaStorage", "sem escrita em ${dir.absolutePath}: ${e.message}")
            false
        }
    }

    /**
     * Armazenamento é válido só se a raiz E cada uma das subpastas aceitarem
     * escrita.
     */
    private fun isStorageValid(root: File): Boolean {
        if (!canWrite(root)) return false
        for (name in listOf("playtv_media", "PlayTV_Content", "PlayTV_Layouts")) {
            val sub = File(root, name)
            // Limpa arquivo comum com mesmo nome de pasta
            if (sub.exists() && !sub.isDirectory) {
                Log.w("MediaStorage", "caminho ocupado por arquivo comum, removendo: ${sub.absolutePath}")
                // A plain file in place of a folder would block mkdirs; if it cannot be removed
                // the whole root is rejected.
                if (!sub.delete()) return false
            }
            if (!canWrite(sub)) return false
        }
        return true
    }

    /**
     * Recria o armazenamento escolhendo um novo caminho com escrita real.
     * Retorna a raiz NOVA quando ela mudou, ou null se não houver alteração.
     */
    @Synchronized
    fun reselectStorage(context: Context): File? {
        val old = rootDir
        // Clearing rootDir under the lock forces selection to start again rather than reuse the
        // current root.
        rootDir = null
        usingFallback = false
        val newRoot = selectStorage(context)
        initDirs(newRoot)
        // Null means either nothing changed or there was no previous root; callers cannot tell
        // these apart from the return value.
        return if (old != null && old.absolutePath != newRoot.absolutePath) newRoot else null
    }

    /** Escolhe a raiz: o primeiro externo válido ou, sem nenhum, o interno. */
    private fun selectStorage(context: Context): File {
        // LinkedHashSet keeps the preferred getExternalFilesDir first and drops its repeat from
        // getExternalFilesDirs.
        val candidates = LinkedHashSet<File>()
        try {
            context.getExternalFilesDir(null)?.let(candidates::add)
        } catch (e: Exception) {
            Log.w("MediaStorage", "getExternalFilesDir falhou: ${e.message}")
        }
        try {
            // Entries of getExternalFilesDirs can be null for unmounted volumes, hence the
            // per-entry check.
            context.getExternalFilesDirs(null)?.forEach { dir -> dir?.let { candidates.add(it) } }
        } catch (e: Exception) {
            Log.w("MediaStorage", "getExternalFilesDirs falhou: ${e.message}")
        }
        for (ext in candidates) {
            if (isStorageValid(ext)) {
                usingFallback = false
                Log.i("MediaStorage", "✅ Armazenamento externo OK: ${ext.absolutePath}")
                return ext
            }
        }
        // NENHUM externo aceitou escrita: cai no armazenamento INTERNO da app
        // (context.filesDir).
        usingFallback = true
        // The internal folder is returned without the write test, so it is the choice whenever no
        // external candidate passes.
        val internal = context.filesDir
        Log.e("MediaStorage", "⚠️ Nenhum armazenamento externo aceita escrita — usando o INTERNO: ${internal.absolutePath}")
        try {
            // Reporting failures are only logged so a logger error never stops storage selection.
            RemoteLogger.log("error", "storage",
                "Sem permissao de escrita no armazenamento externo (EACCES) - player passou a gravar no " +
                "armazenamento INTERNO. Causa tipica: upgrade de firmware/Android deixou " +
                "Android/data/<pacote> com dono errado. Correcao definitiva no aparelho: " +
                "Limpar dados do app (repareia a tela) ou reinstalar o APK."
            )
        } catch (e: Exception) {
            Log.w("MediaStorage", "nao consegui reportar o fallback: ${e.message}")
        }
        return internal
    }

    fun resolveRoot(context: Context): File {
        // Lock-free read first; the second read inside synchronized stops two threads from
        // selecting at once.
        rootDir?.let { return it }
        synchronized(this) {
            rootDir?.let { return it }
            return selectStorage(context).also { initDirs(it) }
        }
    }

    private fun initDirs(root: File) {
        // rootDir is set after the subfolder fields, so a thread that sees rootDir on the
        // lock-free path also sees every subfolder.
        root.resolve("playtv_media").apply { mkdirs(); mediaDir = this }
        root.resolve("PlayTV_Content").apply { mkdirs(); contentDir = this }
        root.resolve("PlayTV_Layouts").apply { mkdirs(); layoutsDir = this }
        rootDir = root
    }
}
