package app.update

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageInstaller
import android.os.Build
import android.os.Environment
import android.util.Log
import androidx.core.content.FileProvider
import app.device.AppPreferences
import com.selronix.player.monitoring.RemoteLogger
import com.selronix.player.sync.api.ApiClient
import com.selronix.player.sync.api.PlayTVApi
import com.selronix.player.update.AppUpdateInstallReceiver
import com.selronix.player.util.SslHelper
import java.io.File
import java.io.FileOutputStream
import java.security.MessageDigest
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import okhttp3.Request

/**
 * Verifica se ha APK novo no backend, baixa (com reuso e validacao de tamanho/SHA-256)
 * e instala: primeiro tenta via PackageInstaller (silencioso), senao cai no
 * Intent ACTION_VIEW com o prompt do sistema.
 */
class AppUpdateManager(private val context: Context) {

    private val api: PlayTVApi = ApiClient.api

    private val prefs: SharedPreferences by lazy {
        context.getSharedPreferences("app_update", Context.MODE_PRIVATE)
    }

    suspend fun runUpdateCheck(force: Boolean) {
        val resp = try {
            api.updateApk("com.mftvi.player", 50, if (force) 1 else 0)
        } catch (e: Exception) {
            Log.w("AppUpdateManager", "updateApk falhou: ${e.message}"); return
        }
        // A missing body or a non-2xx response ends the check and logs the HTTP code.
        val body = resp.body().takeIf { resp.isSuccessful } ?: run { Log.w("AppUpdateManager", "updateApk HTTP ${resp.code()}"); return }
        // The server is also sent 50 as the current version. Any versionCode at or below it,
        // including 0 or negative, means no update.
        if (body.versionCode <= 0 || body.versionCode <= 50) {
            Log.d("AppUpdateManager", "Sem update (atual=50, servidor=${body.versionCode})")
            return
        }
        Log.i("AppUpdateManager", "Update disponivel: 50 -> ${body.versionCode} (${body.versionName})")
        RemoteLogger.log("info", "ota", "Atualização iniciada: 50 -> ${body.versionCode} (${body.versionName})")

        // Cooldown de 6h antes de tentar instalar de novo a mesma versao (ignorado com force).
        val lastInstallAttemptVersion = prefs.getInt("install_attempt_version_code", 0)
        val lastInstallAttemptAt = prefs.getLong("install_attempt_at", 0L)
        val installCooldownMs = 6 * 60 * 60 * 1000L  // 6h
        val sinceLastAttempt = System.currentTimeMillis() - lastInstallAttemptAt

        // A negative elapsed time (device clock moved back) falls outside 0 until 6h, so it never
        // blocks a retry. Example: cooldown is 21,600,000 ms; an attempt 2h ago returns here and
        // logs the next try in 240min.
        if (!force && lastInstallAttemptVersion == body.versionCode &&
            sinceLastAttempt in 0 until installCooldownMs) {
            Log.i("AppUpdateManager",
                "Install de v${body.versionCode} ja tentado ha ${sinceLastAttempt / 60000}min; " +
                "proxima tentativa em ${(installCooldownMs - sinceLastAttempt) / 60000}min")
            return
        }

        // With no URL there is no download and no recorded attempt, so the next check tries again
        // at once.
        val url = body.downloadUrl ?: return
        val apk = ensureApk(url, body.versionCode, body.sizeBytes, body.sha256)
        if (apk == null) {
            // Download falhou: espera 30min (backoff) antes de retornar.
            Log.w("AppUpdateManager", "Download do APK falhou; backoff 30min")
            RemoteLogger.log("warning", "ota", "Atualização: download do APK falhou")
            // This suspends the caller for the full 30min (1,800,000 ms) before returning, so
            // whoever awaits runUpdateCheck is held that long.
            delay(30 * 60 * 1000L)
            return
        }

        // The attempt is recorded only once a verified APK exists, so failed downloads never start
        // the cooldown. It is recorded before installing, so a failed install is not retried for
        // 6h.
        prefs.edit()
            .putInt("install_attempt_version_code", body.versionCode)
            .putLong("install_attempt_at", System.currentTimeMillis())
            .apply()

        // Marca o update como "instalando".
        AppPreferences.markUpdateInstalling(context)

        // API 26+: avisa quando o aparelho vai pedir permissao para instalar
        // apps desconhecidos antes da instalacao.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                val canInstall = context.packageManager.canRequestPackageInstalls()
                if (!canInstall) {
                    RemoteLogger.log("warning", "ota", "Atualização: o aparelho vai pedir para permitir 'instalar apps desconhecidos' para o PlayTVi antes de instalar")
                }
            } catch (_: Throwable) { }
        }

        // Tenta instalacao SILENCIOSA via PackageInstaller. Se falhar,
        // cai no fallback via Intent com o prompt do sistema.
        if (installSilently(apk)) {
            Log.i("AppUpdateManager", "PackageInstaller (silent) acionado")
            RemoteLogger.log("info", "ota", "Atualização: instalação silenciosa acionada")
            return
        }
        Log.i("AppUpdateManager", "Install via Intent (usuario pode ver prompt do sistema)")
        RemoteLogger.log("info", "ota", "Atualização: instalação por prompt do sistema")
        launchInstallIntent(apk)
    }

    /**
     * Download com timeout estendido (30s connect, 5min read/write).
     * Salva no diretorio de downloads externo do app (ou em context.cacheDir se nao houver).
     * Retorna o File ou null.
     */
    suspend fun downloadApk(url: String, expectedSize: Long?): File? = withContext(Dispatchers.IO) {
        val dir = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS) ?: context.cacheDir
        val out = File(dir, "playtvi-update.apk")
        // Deleting first means a failed or non-2xx request leaves no older file at this path.
        if (out.exists()) out.delete()

        try {
            val client = SslHelper.newLongClientBuilder()
                .connectTimeout(30, TimeUnit.SECONDS)
                .readTimeout(5, TimeUnit.MINUTES)
                .writeTimeout(5, TimeUnit.MINUTES)
                .build()
            val req = Request.Builder().url(url).build()

            client.newCall(req).execute().use { resp ->
                if (!resp.isSuccessful) {
                    Log.w("AppUpdateManager", "Download HTTP ${resp.code}")
                    return@withContext null
                }
                val body = resp.body ?: return@withContext null
                body.byteStream().use { ins ->
                    FileOutputStream(out).use { fos ->
                        ins.copyTo(fos, 65536)
                    }
                }
            }
            // Validacao basica de tamanho (se backend mandou sizeBytes)
            if (expectedSize != null && expectedSize > 0 && out.length() != expectedSize) {
                Log.w("AppUpdateManager", "Tamanho final difere do esperado (${out.length()} vs $expectedSize)")
                out.delete()
                return@withContext null
            }
            out
        } catch (e: Exception) {
            Log.e("AppUpdateManager", "Falha ao baixar APK: ${e.message}", e)
            out.delete()
            null
        }
    }

    /**
     * Variante reutilizavel: se o APK ja existe em disco para a mesma versionCode
     * (e o size/sha batem), retorna direto sem rebaixar. Caso contrario, baixa e salva
     * o versionCode em SharedPreferences pra detectar reuso futuro.
     */
    suspend fun ensureApk(url: String, versionCode: Int, expectedSize: Long?, expectedSha256: String?): File? = withContext(Dispatchers.IO) {
        val dir = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS) ?: context.cacheDir
        val file = File(dir, "playtvi-update.apk")
        val cachedVersionCode = prefs.getInt("downloaded_version_code", 0)

        // The file is reused only when its recorded versionCode matches. That key is written only
        // after the size and SHA checks pass, so a file left by another version or a broken
        // download is fetched again.
        if (file.exists() && file.length() > 0 && cachedVersionCode == versionCode) {
            val sizeOk = expectedSize == null || expectedSize <= 0 || file.length() == expectedSize
            val shaOk = expectedSha256.isNullOrBlank() || run {
                val actual = computeSha256(file)
                actual != null && actual.equals(expectedSha256, ignoreCase = true)
            }
            if (sizeOk && shaOk) {
                Log.i("AppUpdateManager", "Reaproveitando APK v$versionCode ja baixado (${file.length()} bytes)")
                return@withContext file
            } else {
                Log.w("AppUpdateManager", "APK em cache invalido (size/sha); re-baixando")
            }
        }

        // downloadApk writes to the same path and deletes it first, so a rejected cached copy is
        // replaced, not appended to.
        val downloaded = downloadApk(url, expectedSize) ?: return@withContext null

        // Valida SHA-256 antes de permitir install. Se o backend mandou o
        // hash e nao confere, aborta e apaga o download.
        if (!expectedSha256.isNullOrBlank()) {
            val actual = computeSha256(downloaded)
            if (actual == null || !actual.equals(expectedSha256, ignoreCase = true)) {
                Log.e("AppUpdateManager", "Checksum SHA-256 nao confere; abortando install.")
                RemoteLogger.log("error", "ota", "Atualização abortada: SHA-256 do APK não confere")
                downloaded.delete()
                // Clearing the key along with the file keeps the next run from treating any file
                // at this path as a verified download.
                prefs.edit().remove("downloaded_version_code").apply()
                return@withContext null
            }
        }

        prefs.edit().putInt("downloaded_version_code", versionCode).apply()
        downloaded
    }

    /**
     * Calcula SHA-256 em streaming, sem carregar o APK inteiro em RAM.
     * Retorna hex em lowercase.
     */
    private fun computeSha256(file: File): String? {
        return try {
            val digest = MessageDigest.getInstance("SHA-256")
            file.inputStream().use { input ->
                val buf = ByteArray(64 * 1024)
                while (true) {
                    val n = input.read(buf)
                    // read returns -1 at end of stream. A 0 would also end the loop here.
                    if (n <= 0) break
                    digest.update(buf, 0, n)
                }
            }
            // Each byte becomes two lowercase hex digits, so 32 bytes give 64 characters. Callers
            // compare ignoring case.
            digest.digest().joinToString("") { "%02x".format(it) }
        } catch (e: Exception) {
            Log.e("AppUpdateManager", "Falha calculando SHA-256: ${e.message}")
            null
        }
    }

    /**
     * Auto-update desativado: apenas registra no log que a atualizacao e somente
     * manual (botao "Atualizar" do painel).
     */
    fun logAutoUpdateDisabled(scope: CoroutineScope) {
        Log.i("AppUpdateManager", "Auto-update DESATIVADO — atualização somente manual (botão 'Atualizar' do painel).")
    }

    fun cancelUpdateJob() { downloadJob?.cancel(); downloadJob = null }
    private var downloadJob: Job? = null

    private fun launchInstallIntent(file: File) {
        // Qualquer falha ao abrir o instalador e capturada aqui.
        try {
            val authority = "${context.packageName}.updateprovider"
            // getUriForFile throws if the authority or directory isn't configured for
            // FileProvider. The catch below handles that.
            val uri = FileProvider.getUriForFile(context, authority, file)
            val intent = Intent(Intent.ACTION_VIEW).apply {
                setDataAndType(uri, "application/vnd.android.package-archive")
                // A new-task flag is required when starting an activity from a context that isn't
                // an Activity.
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                // Lets the installer read the content URI, which it can't open without this grant.
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            context.startActivity(intent)
        } catch (t: Throwable) {
            Log.e("AppUpdateManager", "Falha ao iniciar instalacao via Intent: ${t.message}", t)
            // Desfaz a marcacao de instalacao em andamento
            AppPreferences.clearUpdateInstalling(context)
            RemoteLogger.log("error", "ota", "Atualização: aparelho não abriu o instalador (${t.javaClass.simpleName}) — instale pelo download")
        }
    }

    /**
     * Instala o APK silenciosamente via PackageInstaller API.
     *
     * Retorna true se a sessão foi commitada (o resultado chega de forma
     * assíncrona no AppUpdateInstallReceiver).
     * Retorna false se não tem permissão ou algo deu errado.
     */
    private fun installSilently(file: File): Boolean {
        return try {
            val packageInstaller = context.packageManager.packageInstaller
            val params = PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL)
            params.setAppPackageName(context.packageName)
            val sessionId = packageInstaller.createSession(params)
            val session = packageInstaller.openSession(sessionId)
            session.use {
                try {
                    // The stream is opened with the file's length, and fsync forces the staged
                    // bytes to storage before the session is committed.
                    it.openWrite("playtvi.apk", 0, file.length()).use { out ->
                        file.inputStream().use { input -> input.copyTo(out) }
                        it.fsync(out)
                    }
                    val intent = android.content.Intent(context, AppUpdateInstallReceiver::class.java)
                    val pending = android.app.PendingIntent.getBroadcast(
                        context, 0, intent,
                        android.app.PendingIntent.FLAG_MUTABLE or android.app.PendingIntent.FLAG_UPDATE_CURRENT
                    )
                    // commit returns right away. Success or failure is delivered later to
                    // AppUpdateInstallReceiver, so true below only means the session was
                    // committed.
                    it.commit(pending.intentSender)
                } catch (e: Exception) {
                    // A failed write or commit leaves no staged session behind.
                    it.abandon()
                    throw e
                }
            }
            true
        } catch (e: SecurityException) {
            Log.d("AppUpdateManager", "PackageInstaller bloqueado (sem Device Owner): ${e.message}")
            false
        } catch (e: Exception) {
            Log.w("AppUpdateManager", "PackageInstaller falhou, vai cair em Intent: ${e.message}")
            false
        }
    }

    companion object
}
