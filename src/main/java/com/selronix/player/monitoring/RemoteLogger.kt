package com.selronix.player.monitoring

import android.content.Context
import android.os.Build
import android.os.SystemClock
import android.util.Log
import app.device.AppPreferences
import com.selronix.player.sync.HeartbeatManager
import com.selronix.player.sync.api.ApiClient
import com.selronix.player.sync.api.AppLogsRequest
import com.selronix.player.sync.api.LogEntry
import java.io.File
import java.io.RandomAccessFile
import java.util.concurrent.ConcurrentLinkedDeque
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Buffer em memória + persistência em disco.
 * O flush usa `appLogs` a cada 3 min e sob demanda após erro, aviso ou crash.
 */
object RemoteLogger {
    private const val TAG = "RemoteLogger"
    private const val MAX_BUFFER = 300
    private const val PERIODIC_MS = 180_000L       // flush a cada 3 min
    private const val URGENT_FLUSH_DEBOUNCE_MS = 8_000L
    private const val MAX_BATCH_BYTES = 128 * 1024  // ~128 KB por lote (tamanho aproximado)
    private const val MAX_DISK_BYTES = 256 * 1024L   // trunca arquivo pendente em disco
    private const val KEY_LAST_BOOT_AT = "autostart_last_boot_at"
    private const val KEY_LAST_ELAPSED = "autostart_last_elapsed"
    // Janela de "auto-start OK": até 5 min da tela após o boot.
    private const val AUTO_START_OK_MS = 300_000L
    // Tolerância para considerar duas aberturas como DO MESMO boot (variação do relógio).
    private const val BOOT_ID_TOLERANCE_MS = 120_000L

    private val VALID_TYPES = setOf("error", "warning", "info", "debug", "crash")
    private val buffer = ConcurrentLinkedDeque<LogEntry>()
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    private val flushMutex = Mutex()

    @Volatile internal var urgentFlushScheduled = false
    @Volatile private var prefs: AppPreferences? = null
    @Volatile private var diskFile: File? = null
    @Volatile private var started = false
    @Volatile private var diskLoaded = false
    private val diskLock = Any()

    fun init(context: Context, preferences: AppPreferences) {
        prefs = preferences
        try {
            val dir = File(context.filesDir, "diagnostics").apply { if (!exists()) mkdirs() }
            diskFile = File(dir, "pending_logs.tsv")
            // The disk file is loaded only once, even if init is called again, and before init
            // returns: a later log() appends to the file after it was read, and a flush from
            // start() rewrites the file with the restored entries in the buffer.
            if (!diskLoaded) {
                diskLoaded = true
                loadFromDisk()
            }
        } catch (e: Exception) {
            Log.w(TAG, "init disk failed: ${e.message}")
        }
    }

    internal fun beaconMessage(): String =
        "Player ONLINE v2.6.21 | Android ${Build.VERSION.RELEASE} | ${Build.MODEL}"

    /** Auto-start: tempo entre o boot e a 1ª tela do player. */
    internal fun logAutoStartLatency() {
        try {
            val sinceBootMs = SystemClock.elapsedRealtime()
            // Só a primeira abertura deste boot é avaliada.
            if (!isFirstStartOfThisBoot(sinceBootMs)) {
                Log.d(TAG, "auto-start ja avaliado neste boot; reabertura ignorada")
                return
            }
            val okWindowMs = sinceBootMs <= AUTO_START_OK_MS
            val data = "{\"since_boot_ms\":$sinceBootMs,\"auto_start_ok\":$okWindowMs," +
                "\"device\":\"${Build.MANUFACTURER} ${Build.MODEL}\",\"api\":${Build.VERSION.SDK_INT}}"
            log(
                type = if (okWindowMs) "info" else "warning",
                tag = "boot",
                message = if (okWindowMs)
                    "Auto-start OK: player na tela ${sinceBootMs / 1000}s apos o boot"
                else
                    "Auto-start FALHOU: aparelho ligado ha ${sinceBootMs / 60_000}min " +
                        "e esta foi a 1a abertura do player (provavel abertura manual)",
                extraData = data,
            )
        } catch (e: Exception) {
            Log.w(TAG, "logAutoStartLatency failed: ${e.message}")
        }
    }

    /**
     * Garante UM registro de boot por reinicialização do aparelho.
     * Compara o instante estimado do boot (`bootIdMs`) com o registrado
     * no 1º evento deste boot; reseta quando ele muda além da tolerância
     * ou quando o tempo desde o boot volta a ser menor (novo boot real).
     */
    private fun isFirstStartOfThisBoot(sinceBootMs: Long): Boolean {
        // Without preferences there is nothing to compare with, so every opening counts as the
        // first.
        val sp = prefs?.getAppPrefs() ?: return true
        // This is the wall-clock instant of the boot. For example, now = 1_000_000 and sinceBoot =
        // 60_000 gives 940_000. A reopen in the same boot yields about the same value.
        val bootIdMs = System.currentTimeMillis() - sinceBootMs
        val storedBootIdMs = sp.getLong(KEY_LAST_BOOT_AT, 0L)
        val storedElapsed = sp.getLong(KEY_LAST_ELAPSED, 0L)
        // A new boot is detected in three cases: nothing is stored yet, the boot instant moved by
        // more than 2 min (for example after a clock change), or uptime went backwards.
        val first = storedBootIdMs == 0L ||
            kotlin.math.abs(bootIdMs - storedBootIdMs) > BOOT_ID_TOLERANCE_MS ||
            sinceBootMs < storedElapsed
        // The values are stored on every call, so a later reopen compares against the latest
        // opening, not the first one.
        sp.edit().putLong(KEY_LAST_BOOT_AT, bootIdMs).putLong(KEY_LAST_ELAPSED, sinceBootMs).apply()
        return first
    }

    /** Tipos que disparam um flush urgente. */
    private fun isSentryEligible(logType: String): Boolean =
        logType == "error" || logType == "warning" || logType == "crash"

    fun log(type: String, tag: String, message: String, extraData: String? = null) {
        try {
            val entry = LogEntry(
                logType = if (type in VALID_TYPES) type else "info",
                message = "[$tag] ${message.take(1800)}",
                timestamp = System.currentTimeMillis(),
                tag = tag.take(100),
                appVersion = "2.6.21",
                androidVersion = Build.VERSION.RELEASE,
                extraData = extraData?.take(4000),
            )
            buffer.addLast(entry)
            // The oldest entries are dropped first, keeping at most MAX_BUFFER entries.
            while (buffer.size > MAX_BUFFER) buffer.pollFirst()
            // This must run after addLast. The truncating path in appendToDisk rewrites from the
            // buffer and would otherwise lose this entry.
            appendToDisk(entry)
            if (isSentryEligible(entry.logType) && !urgentFlushScheduled) {
                // Several errors within URGENT_FLUSH_DEBOUNCE_MS share a single flush.
                urgentFlushScheduled = true
                // The flag is cleared before flush, so an error logged while the flush runs
                // schedules a new urgent flush.
                scope.launch { delay(URGENT_FLUSH_DEBOUNCE_MS); urgentFlushScheduled = false; flush() }
            }
        } catch (e: Exception) {
            Log.w(TAG, "log failed: ${e.message}")
        }
    }

    fun start() {
        if (started) return
        started = true
        scope.launch {
            // This sends entries restored from disk before the new startup entries are added.
            flush()
            log("info", "app", beaconMessage())
            logAutoStartLatency()
            flush()
            var ticks = 0
            while (isActive) {
                delay(PERIODIC_MS)
                ticks++
                // Beacon "alive" a cada ~30 min quando telemetria ativa está desligada.
                if (ticks % 10 == 0 && !HeartbeatManager.telemetryActive) {
                    log("info", "app", beaconMessage())
                }
                flush()
            }
        }
    }

    /**
     * Envia o buffer em lotes controlados por tamanho aproximado.
     * Lote falho volta ao INÍCIO da fila (ordem cronológica preservada).
     */
    suspend fun flush() {
        flushMutex.withLock {
            if (buffer.isEmpty()) return
            // Without a token, the buffer is kept intact until a later flush.
            val token = prefs?.getToken() ?: return
            val stationId = prefs?.getStationId()

            val batch = ArrayList<LogEntry>()
            var approxBytes = 0
            while (batch.size < MAX_BUFFER && approxBytes < MAX_BATCH_BYTES) {
                val entry = buffer.pollFirst() ?: break
                batch.add(entry)
                // The size is estimated from character counts plus 120 per entry for the other
                // fields. For example, a 200-char message with 100 chars of extraData counts as
                // 420. A lone entry can exceed MAX_BATCH_BYTES, because the limit is checked
                // before each entry is added.
                approxBytes += entry.message.length + (entry.extraData?.length ?: 0) +
                    (entry.stackTrace?.length ?: 0) + 120
            }
            // This is reachable only if another thread emptied the buffer after the isEmpty check.
            if (batch.isEmpty()) return

            try {
                val resp = ApiClient.api.appLogs(AppLogsRequest(token, stationId, batch))
                if (resp.isSuccessful) {
                    // The disk file mirrors only what is still in the buffer. Rewriting it after a
                    // send stops a restart from reloading entries that were already delivered.
                    rewriteDiskFromBuffer()
                } else if (resp.code() in 400..499 && resp.code() != 401 && resp.code() != 429) {
                    Log.w(TAG, "flush HTTP ${resp.code()} — lote de ${batch.size} descartado")
                    rewriteDiskFromBuffer()
                } else {
                    // The batch was taken from the head of the queue, so re-adding it reversed
                    // with addFirst puts it back in its original order, ahead of any entries
                    // logged during the request. For example, batch [a,b,c] with buffer [d]
                    // becomes [a,b,c,d].
                    batch.reversed().forEach { buffer.addFirst(it) }
                    Log.w(TAG, "flush HTTP ${resp.code()}")
                }
            } catch (e: Exception) {
                // A network or serialization failure keeps the batch for the next flush, the same
                // way a retryable HTTP status does. The disk file is left untouched, so it still
                // holds these entries.
                batch.reversed().forEach { buffer.addFirst(it) }
                Log.w(TAG, "flush error: ${e.message}")
            }
        }
    }

    private fun appendToDisk(entry: LogEntry) {
        val file = diskFile ?: return
        synchronized(diskLock) {
            try {
                // Once the file passes the cap, it is replaced by the whole buffer rather than
                // appended to. This works because the caller adds the entry to the buffer before
                // this call.
                if (file.length() > MAX_DISK_BYTES) {
                    val sb = StringBuilder()
                    for (e in buffer) sb.append(entryToLine(e)).append('\n')
                    file.writeText(sb.toString())
                } else {
                    file.appendText(entryToLine(entry) + "\n")
                }
            } catch (_: Exception) {}
        }
    }

    internal fun loadFromDisk() {
        val file = diskFile ?: return
        synchronized(diskLock) {
            try {
                if (!file.exists()) return
                val len = file.length()
                val content = if (len <= MAX_DISK_BYTES) {
                    file.readText()
                } else {
                    RandomAccessFile(file, "r").use { raf ->
                        raf.seek(len - MAX_DISK_BYTES)
                        val bytes = ByteArray(MAX_DISK_BYTES.toInt())
                        raf.readFully(bytes)
                        // Seeking to the last MAX_DISK_BYTES usually lands mid-line and possibly
                        // mid-UTF-8 sequence. Everything up to the first newline is discarded so
                        // only whole lines are parsed.
                        String(bytes, Charsets.UTF_8).substringAfter('\n')
                    }
                }
                content.lines().forEach { line ->
                    lineToEntry(line)?.let { buffer.addLast(it) }
                }
                // Loading can exceed the cap when disk entries join those already logged, so the
                // oldest are trimmed.
                while (buffer.size > MAX_BUFFER) buffer.pollFirst()
            } catch (_: Exception) {}
        }
    }

    /** Reescreve o arquivo pendente com o estado atual do buffer (após envio ou descarte de um lote). */
    private fun rewriteDiskFromBuffer() {
        val file = diskFile ?: return
        synchronized(diskLock) {
            try {
                val sb = StringBuilder()
                for (e in buffer) sb.append(entryToLine(e)).append('\n')
                file.writeText(sb.toString())
            } catch (_: Exception) {}
        }
    }

    private fun entryToLine(e: LogEntry): String =
        listOf(
            e.timestamp.toString(),
            e.logType,
            e.tag ?: "",
            e.appVersion ?: "",
            e.androidVersion ?: "",
            e.message.replace("\n", " ").replace("\t", " "),
            (e.extraData ?: "").replace("\n", " ").replace("\t", " "),
        ).joinToString("\t")

    private fun lineToEntry(line: String): LogEntry? {
        val parts = line.split("\t")
        // At least six tab-separated fields are required, and extraData is optional. Splitting on
        // tabs is reliable because entryToLine replaces tabs and newlines with spaces.
        if (parts.size < 6) return null
        return try {
            LogEntry(
                logType = parts[1],
                timestamp = parts[0].toLong(),
                tag = parts[2].takeIf { it.isNotEmpty() },
                appVersion = parts[3].takeIf { it.isNotEmpty() },
                androidVersion = parts[4].takeIf { it.isNotEmpty() },
                message = parts[5],
                extraData = parts.getOrNull(6)?.takeIf { it.isNotEmpty() },
            )
        } catch (_: Exception) {
            null
        }
    }
}
