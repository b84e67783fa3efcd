package com.selronix.player.monitoring

import android.content.Context
import android.util.Log
import coil.Coil
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Monitora o uso de memória e executa ações preventivas quando necessário.
 *
 * Funcionalidades:
 * - Detecção precoce de problemas de memória
 * - Limpeza automática de cache quando crítico
 * - Callbacks para diferentes níveis de alerta
 * - Logs detalhados para debugging
 */
class MemoryWatchdog(private val context: Context) {
    companion object {
        private const val TAG = "MemoryWatchdog"

        // Thresholds (% da memória máxima disponível)
        private const val THRESHOLD_EMERGENCY = 0.05f  // 5% - Emergência (limpeza genérica)
        private const val THRESHOLD_CRITICAL = 0.10f   // 10% - Crítico
        private const val THRESHOLD_WARNING = 0.15f    // 15% - Aviso

        // Intervalos de verificação
        private const val CHECK_INTERVAL_NORMAL_MS = 60_000L   // 1min em operação normal
        private const val CHECK_INTERVAL_ACTIVE_MS = 10_000L   // 10s durante sync ativo
    }

    private var monitorJob: Job? = null
    private var lastWarningTime = 0L
    private var consecutiveCritical = 0

    // Estado de operação ativa (sync em curso = verificação mais frequente)
    @Volatile var activeSyncMode = false
        set(value) {
            // Logs only on an actual change, so repeated sets with the same value stay silent.
            if (field != value) {
                field = value
                Log.d(TAG, "Sync mode: ${if (value) "ACTIVE (10s checks)" else "NORMAL (60s checks)"}")
            }
        }

    // Callbacks
    var onMemoryWarning: ((Float) -> Unit)? = null
    var onMemoryCritical: ((Float) -> Unit)? = null
    var onMemoryEmergency: ((Float) -> Unit)? = null // Sinaliza necessidade de recovery

    /**
     * Inicia o monitoramento de memória.
     */
    fun startMonitoring(scope: CoroutineScope) {
        // A second call while running is ignored, keeping a single loop; a cancelled or finished
        // job allows a restart.
        if (monitorJob?.isActive == true) return

        Log.i(TAG, "🧠 Memory watchdog started")

        // Runs on Default, so the callbacks are invoked off the main thread.
        monitorJob = scope.launch(Dispatchers.Default) {
            while (isActive) {
                // Delay comes before the first check, so nothing is measured until one interval
                // after start; the interval is re-read each loop, so toggling activeSyncMode takes
                // effect after the current wait.
                delay(if (activeSyncMode) CHECK_INTERVAL_ACTIVE_MS else CHECK_INTERVAL_NORMAL_MS)
                checkMemory()
            }
        }
    }

    /**
     * Para o monitoramento.
     */
    fun stopMonitoring() {
        monitorJob?.cancel()
        monitorJob = null
        Log.i(TAG, "🧠 Memory watchdog stopped")
    }

    /**
     * Verifica o uso de memória e executa ações apropriadas.
     */
    private fun checkMemory() {
        // Any exception is logged and swallowed so one failed reading does not end the monitoring
        // loop.
        try {
            val runtime = Runtime.getRuntime()
            val maxMemory = runtime.maxMemory()
            val totalMemory = runtime.totalMemory()
            val freeMemory = runtime.freeMemory()
            // Heap still obtainable: headroom up to maxMemory plus free space inside the current
            // heap. Example: max 512MB, total 400MB, free 50MB gives 162MB, about 31.6%.
            val availableMemory = maxMemory - totalMemory + freeMemory
            val percentAvailable = availableMemory.toFloat() / maxMemory

            val maxMB = maxMemory / (1024 * 1024)
            val availMB = availableMemory / (1024 * 1024)

            // Branches are ordered from the lowest threshold up, so each reading falls into
            // exactly one level; reordering them would let the warning branch catch emergency
            // readings.
            when {
                percentAvailable < THRESHOLD_EMERGENCY -> {
                    // Emergency and critical readings share one counter, so any mix of three
                    // consecutive sub-10% readings triggers recovery as soon as one of them is
                    // below 5%.
                    consecutiveCritical++
                    Log.e(TAG, "🚨 EMERGENCY! Memory: ${availMB}MB free / ${maxMB}MB max (${(percentAvailable * 100).toInt()}%)")
                    performEmergencyCleanup()

                    // Se emergência persistir por 3 checks consecutivos, acionar recovery
                    if (consecutiveCritical >= 3) {
                        Log.e(TAG, "Emergência de memória persistente ($consecutiveCritical leituras) - acionando recovery")
                        // Fires on every further emergency reading while the streak lasts, not
                        // once; with 10s checks that is every 10 seconds.
                        onMemoryEmergency?.invoke(percentAvailable)
                    }
                }

                percentAvailable < THRESHOLD_CRITICAL -> {
                    consecutiveCritical++
                    Log.w(TAG, "⚠️ CRITICAL! Memory: ${availMB}MB free / ${maxMB}MB max (${(percentAvailable * 100).toInt()}%)")
                    performCriticalCleanup()
                    onMemoryCritical?.invoke(percentAvailable)
                }

                percentAvailable < THRESHOLD_WARNING -> {
                    val now = System.currentTimeMillis()
                    // Only the log line is throttled to once a minute; cleanup and the
                    // onMemoryWarning callback still run on every warning reading.
                    if (now - lastWarningTime > 60_000) { // Evita spam de warnings
                        Log.w(TAG, "⚠️ WARNING: Memory: ${availMB}MB free / ${maxMB}MB max (${(percentAvailable * 100).toInt()}%)")
                        lastWarningTime = now
                    }
                    performWarningCleanup()
                    onMemoryWarning?.invoke(percentAvailable)
                    // A reading at or above 10% breaks the streak, so recovery needs consecutive
                    // low readings, not three scattered ones.
                    consecutiveCritical = 0
                }
                else -> {
                    consecutiveCritical = 0
                    // Log de rotina a cada 10 minutos
                    if (System.currentTimeMillis() % 600_000 < CHECK_INTERVAL_NORMAL_MS) {
                        Log.d(TAG, "✅ Memory OK: ${availMB}MB free / ${maxMB}MB max (${(percentAvailable * 100).toInt()}%)")
                    }
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error checking memory", e)
        }
    }

    /**
     * Limpeza em nível crítico.
     * Limpa o Coil MemoryCache (imagens de logos/capas) e força GC.
     */
    private fun performCriticalCleanup() {
        try {
            // Limpa cache de imagens do Coil (libera memória de logos/capas)
            Coil.imageLoader(context).memoryCache?.clear()
            Log.d(TAG, "Coil memory cache cleared")
            // GC, finalization, then GC again, so objects freed by finalizers are collected in the
            // second pass.
            System.gc()
            System.runFinalization()
            System.gc()
            Log.d(TAG, "Critical cleanup performed")
        } catch (e: Exception) {
            Log.e(TAG, "Error in critical cleanup", e)
        }
    }

    /**
     * Nivel EMERGENCY (< 5% heap livre).
     * Limpeza genérica de caches e GC forçado.
     */
    private fun performEmergencyCleanup() {
        try {
            Coil.imageLoader(context).memoryCache?.clear()

            System.gc()
            System.runFinalization()
            System.gc()

            Log.e(TAG, "🚨 Emergency cleanup performed. Recovery may be needed.")
        } catch (e: Exception) {
            Log.e(TAG, "Error in emergency cleanup", e)
        }
    }

    /**
     * Tratamento em nível de aviso: apenas registra, sem forçar GC.
     */
    private fun performWarningCleanup() {
        // Não força GC durante warning - deixa o JVM decidir quando é a melhor hora
        Log.d(TAG, "Warning de memória (sem GC forçado para não piscar o vídeo)")
    }

    /**
     * Retorna estatísticas de memória (para debugging/diagnóstico).
     */
    fun getDiagnostics(): String {
        val runtime = Runtime.getRuntime()
        val maxMemory = runtime.maxMemory()
        val totalMemory = runtime.totalMemory()
        val freeMemory = runtime.freeMemory()
        val availableMemory = maxMemory - totalMemory + freeMemory
        // Integer percent, truncated; 31.6% shows as 31.
        val percentAvailable = (availableMemory.toFloat() / maxMemory * 100).toInt()

        return buildString {
            appendLine("=== Memory Diagnostics ===")
            appendLine("Max: ${maxMemory / (1024 * 1024)}MB")
            appendLine("Total: ${totalMemory / (1024 * 1024)}MB")
            appendLine("Free: ${freeMemory / (1024 * 1024)}MB")
            appendLine("Available: ${availableMemory / (1024 * 1024)}MB")
            appendLine("Percent Free: $percentAvailable%")
            appendLine("Consecutive Critical: $consecutiveCritical")
            appendLine("Monitoring: ${monitorJob?.isActive == true}")
        }
    }
}
