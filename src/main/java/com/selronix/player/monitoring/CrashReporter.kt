/*
 * Writes each uncaught exception to a text file in the app's private files directory while the
 * process is dying, and uploads those files on a later start. The upload uses appLogs when a token
 * is stored and falls back to reportError otherwise, then trims the folder. install must run
 * first, since it sets the shared appContext that both file paths depend on. Separately, on
 * Android 11 and later, reportExitReasons forwards system-recorded process exits through
 * RemoteLogger, using a saved timestamp so each exit is sent once.
 */
package com.selronix.player.monitoring

import android.content.Context
import android.os.Build
import android.util.Log
import app.device.AppPreferences
import com.selronix.player.sync.api.ApiClient
import java.io.File
import java.io.PrintWriter
import java.io.StringWriter
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import org.json.JSONObject

object CrashReporter {

    private const val TAG = "CrashReporter"
    private const val CRASH_DIR = "crash_reports"
    private const val MAX_STORED_CRASHES = 20

    /**
     * The SupervisorJob keeps one failed coroutine from cancelling the scope. Nothing here ever
     * cancels the scope.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    /**
     * Only install assigns this. persistCrash and sendPendingCrashes are reached only after that
     * assignment, so the property is never read unset.
     */
    private lateinit var appContext: Context

    /**
     * Instala o handler de crash.
     */
    fun install(context: Context) {
        // Stores the application context rather than the caller's, because this object lives as
        // long as the process.
        appContext = context.applicationContext
        // Handler original, chamado depois de gravar o crash
        val defaultHandler = Thread.getDefaultUncaughtExceptionHandler()

        // Replaces the process-wide handler but keeps the previous one in defaultHandler, so the
        // normal crash path still runs after the file is written.
        Thread.setDefaultUncaughtExceptionHandler { thread, throwable ->
            try {
                // Catching Throwable means a failed write, such as a full disk, still falls
                // through to the previous handler.
                persistCrash(thread, throwable)
            } catch (_: Throwable) {
            }
            // Chamar handler anterior (e o padrao do Android que fecha o app)
            defaultHandler?.uncaughtException(thread, throwable)
        }

        // Enviar crashes pendentes no inicio
        scope.launch {
            // Sends only files from earlier runs. A crash in this run is written by the handler
            // and sent after the next install.
            sendPendingCrashes()
        }
    }

    /**
     * Runs synchronously on the crashing thread, because the process ends right after. A coroutine
     * here might never run.
     */
    private fun persistCrash(thread: Thread, throwable: Throwable) {
        val dir = File(appContext.filesDir, CRASH_DIR)
        if (!dir.exists()) dir.mkdirs()

        // Names have one-second resolution and sort in time order, for example
        // crash_yyyyMMdd_HHmmss.txt.
        val timestamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Date())
        val file = File(dir, "crash_$timestamp.txt")

        val sw = StringWriter()
        throwable.printStackTrace(PrintWriter(sw))
        val stackTrace = sw.toString()

        val runtime = Runtime.getRuntime()
        // Integer division truncates. For example, 256 MB total minus 56.5 MB free gives 199.
        val usedMB = (runtime.totalMemory() - runtime.freeMemory()) / (1024 * 1024)
        val maxMB = runtime.maxMemory() / (1024 * 1024)

        // sendPendingCrashes reads this layout back. It looks for the exception= line, and the
        // stack frames after ---STACK--- are what its regex matches.
        val content = buildString {
            appendLine("thread=${thread.name}")
            appendLine("timestamp=$timestamp")
            appendLine("device=${Build.MANUFACTURER} ${Build.MODEL}")
            appendLine("android=${Build.VERSION.RELEASE} (API ${Build.VERSION.SDK_INT})")
            appendLine("memory=${usedMB}MB/${maxMB}MB")
            // A null message shows up as the text "null".
            appendLine("exception=${throwable.javaClass.name}: ${throwable.message}")
            appendLine("---STACK---")
            append(stackTrace)
        }

        file.writeText(content)
    }

    private suspend fun sendPendingCrashes() {
        val dir = File(appContext.filesDir, CRASH_DIR)
        if (!dir.exists()) return

        // Newest first, so take(MAX_STORED_CRASHES) tries the most recent files. listFiles returns
        // null if the directory cannot be listed, which ends the pass.
        val crashFiles = dir.listFiles()?.sortedByDescending { it.lastModified() } ?: return
        if (crashFiles.isEmpty()) return

        Log.i(TAG, "Found ${crashFiles.size} pending crash reports")

        val api = ApiClient.api
        val prefs = AppPreferences(appContext)

        // Obter token e stationId com seguranca
        val token: String? = try {
            var result: String? = null
            // Aqui tentamos obter diretamente
            result = prefs.getToken()
            result
        } catch (_: Exception) {
            null
        }
        val stationId: String? = try {
            prefs.getStationId()
        } catch (_: Exception) {
            null
        }

        // At most 20 files per pass. An exception on one file is logged, the file stays on disk,
        // and the loop moves on.
        for (file in crashFiles.take(MAX_STORED_CRASHES)) {
            try {
                val content = file.readText()
                var success = false

                // Com token, tenta appLogs; sem sucesso, recorre ao reportError (nao precisa de token)

                if (token != null) {
                    // Takes the first line containing "exception=". If none exists, the message
                    // starts with "crash".
                    val firstLine = content.lines().firstOrNull { it.contains("exception=") }
                    val className = firstLine
                        ?.removePrefix("exception=")
                        ?: "crash"
                    // Adds the first stack frame in a com.selronix package, e.g.
                    // "java.lang.NullPointerException: x @ com.selronix.player.Foo.bar(Foo.kt:12)",
                    // then caps the whole message at 500 chars.
                    val classTail = Regex("^\\s*at (com\\.selronix\\.\\S+)", RegexOption.MULTILINE)
                        .find(content)
                        ?.groupValues?.get(1)
                        ?.let { " @ $it" }
                        .orEmpty()
                    // For example, "java.lang.IllegalStateException: boom" plus the frame tail is
                    // kept whole if under 500 chars, otherwise cut to its first 500.
                    val msg = "$className$classTail".take(500)
                    api.appLogs(
                        com.selronix.player.sync.api.AppLogsRequest(
                            token = token,
                            stationId = stationId,
                            logs = listOf(
                                com.selronix.player.sync.api.LogEntry(
                                    logType = "crash",
                                    message = msg,
                                    timestamp = file.lastModified(),
                                    tag = "crash",
                                    appVersion = "2.6.21",
                                    androidVersion = Build.VERSION.RELEASE,
                                    extraData = JSONObject().put("file", file.name).toString(),
                                    stackTrace = content.take(10000),
                                    deviceInfo = JSONObject()
                                        .put("device", "${Build.MANUFACTURER} ${Build.MODEL}")
                                        .put("sdk", Build.VERSION.SDK_INT)
                                        .toString(),
                                ),
                            ),
                        ),
                    ).let { if (it.isSuccessful) success = true }
                }

                // Runs when there is no token or appLogs returned a non-2xx response. If appLogs
                // throws, control goes to the catch instead and this fallback is skipped.
                if (!success) {
                    val response = api.reportError(
                        com.selronix.player.sync.api.ReportErrorRequest(
                            errorType = "crash",
                            errorMessage = content.take(4000),
                            extra = mapOf("filename" to file.name),
                        ),
                    )
                    if (response.isSuccessful) success = true
                }

                // Deletes only after a successful upload, so failed files are retried on the next
                // start.
                if (success) {
                    file.delete()
                    Log.d(TAG, "Crash report sent and deleted: ${file.name}")
                }
            } catch (e: Exception) {
                Log.w(TAG, "Failed to send crash report: ${file.name}", e)
            }
        }

        // Limpeza: manter apenas os mais recentes
        val remaining = dir.listFiles()?.sortedByDescending { it.lastModified() } ?: return
        // Keeps the 20 newest files, whether sent or not. For example, with 25 files and none
        // sent, the 5 oldest are deleted without ever being uploaded.
        remaining.drop(MAX_STORED_CRASHES).forEach { it.delete() }
    }

    /**
     * Lê getHistoricalProcessExitReasons do ActivityManager
     * e reporta via RemoteLogger saídas anteriores (ANR, crash nativo, lowmemory, etc.)
     * que o handler de Java não consegue pegar (ANR e native crashes morrem no caminho).
     */
    fun reportExitReasons(context: Context) {
        // getHistoricalProcessExitReasons exists only from API 30, so older devices return here.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return
        try {
            val am = context.getSystemService(Context.ACTIVITY_SERVICE) as
                android.app.ActivityManager
            val prefs = context.getSharedPreferences("playtv_exit", Context.MODE_PRIVATE)
            // Timestamp of the newest exit already reported. The default 0 makes the first call
            // report every returned entry.
            val lastSeenTs = prefs.getLong("last_ts", 0L)

            val exits = am.getHistoricalProcessExitReasons(
                context.packageName,
                0,  // 0 = qualquer pid
                8,  // últimas 8 entradas
            )
            // Oldest first, so the last element carries the newest timestamp for the watermark.
            val newest = exits.filter { it.timestamp > lastSeenTs }.sortedBy { it.timestamp }

            for (ex in newest) {
                val reasonName = exitReasonName(ex.reason)
                val trace: String? =
                    if (ex.reason == android.app.ApplicationExitInfo.REASON_ANR ||
                        ex.reason == android.app.ApplicationExitInfo.REASON_CRASH_NATIVE
                    ) {
                        try {
                            // A trace is read only for ANR and native crashes, as UTF-8 capped at
                            // 6000 chars. A read failure just leaves trace out.
                            ex.traceInputStream?.bufferedReader(Charsets.UTF_8)?.use { it.readText().take(6000) }
                        } catch (_: Exception) { null }
                    } else null
                // These four reasons are sent at "error" level, and all others at "info".
                val isCritical = ex.reason == android.app.ApplicationExitInfo.REASON_ANR ||
                    ex.reason == android.app.ApplicationExitInfo.REASON_CRASH ||
                    ex.reason == android.app.ApplicationExitInfo.REASON_CRASH_NATIVE ||
                    ex.reason == android.app.ApplicationExitInfo.REASON_LOW_MEMORY
                RemoteLogger.log(
                    if (isCritical) "error" else "info",
                    "exit",
                    "Saída anterior do app: $reasonName",
                    JSONObject().apply {
                        put("reason", reasonName)
                        put("status", ex.status)
                        put("importance", ex.importance)
                        // pss and rss are in kilobytes. Integer division gives MB, so 153600
                        // becomes 150.
                        put("pss_mb", ex.pss / 1024)
                        put("rss_mb", ex.rss / 1024)
                        put("at", ex.timestamp)
                        put("description", ex.description ?: "")
                        if (trace != null) put("trace", trace)
                    }.toString(),
                )
            }
            // Saved only after the loop completes. If an exception stops the loop, the watermark
            // stays put and the same exits are reported again next call.
            newest.lastOrNull()?.let { prefs.edit().putLong("last_ts", it.timestamp).apply() }
        } catch (e: Exception) {
            // Failures are logged locally only and never rethrown to the caller.
            Log.w(TAG, "reportExitReasons falhou: ${e.message}")
        }
    }

    /**
     * Reason codes not listed fall to the else branch; a code such as 99 becomes "UNKNOWN_99".
     */
    private fun exitReasonName(code: Int): String = when (code) {
        android.app.ApplicationExitInfo.REASON_EXIT_SELF -> "EXIT_SELF"
        android.app.ApplicationExitInfo.REASON_SIGNALED -> "SIGNALED"
        android.app.ApplicationExitInfo.REASON_LOW_MEMORY -> "LOW_MEMORY"
        android.app.ApplicationExitInfo.REASON_CRASH -> "CRASH"
        android.app.ApplicationExitInfo.REASON_CRASH_NATIVE -> "CRASH_NATIVE"
        android.app.ApplicationExitInfo.REASON_ANR -> "ANR"
        android.app.ApplicationExitInfo.REASON_INITIALIZATION_FAILURE -> "INITIALIZATION_FAILURE"
        android.app.ApplicationExitInfo.REASON_PERMISSION_CHANGE -> "PERMISSION_CHANGE"
        android.app.ApplicationExitInfo.REASON_EXCESSIVE_RESOURCE_USAGE -> "EXCESSIVE_RESOURCE_USAGE"
        android.app.ApplicationExitInfo.REASON_USER_REQUESTED -> "USER_REQUESTED"
        android.app.ApplicationExitInfo.REASON_USER_STOPPED -> "USER_STOPPED"
        android.app.ApplicationExitInfo.REASON_DEPENDENCY_DIED -> "DEPENDENCY_DIED"
        android.app.ApplicationExitInfo.REASON_OTHER -> "OTHER"
        else -> "UNKNOWN_$code"
    }
}
