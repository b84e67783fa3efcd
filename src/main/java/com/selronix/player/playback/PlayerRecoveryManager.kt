package com.selronix.player.playback

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import androidx.media3.common.Player
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class PlayerRecoveryManager(
    private val context: Context,
    private val maxConsecutiveFailures: Int = 3,
    private val recoveryDelayMs: Long = 2000L
) {
    companion object {
        private const val TAG = "PlayerRecoveryManager"
    }

    enum class RecoveryLevel {
        SOFT,       // Level 1: retry, seek, reload no mesmo player
        HARD,       // Level 2: recriar player
        RESTART     // Level 3: reinicializar aplicativo
    }

    data class RecoveryResult(
        val success: Boolean,
        val level: RecoveryLevel,
        val message: String
    )

    /** Callback invoked when recovery starts (level: 1=soft, 2=hard, 3=restart). */
    var onRecoveryStarted: ((Int) -> Unit)? = null
    /** Callback invoked when recovery succeeds (level: 1=soft, 2=hard, 3=restart). */
    var onRecoverySuccess: ((Int) -> Unit)? = null
    /** Callback invoked when recovery fails (consecutiveCount, message). */
    var onRecoveryFailed: ((Int, String) -> Unit)? = null
    /** Callback invoked when app restart is required. */
    var onAppRestart: (() -> Unit)? = null
    /**
     * Gate para RESTART por kill+relaunch (Process.killProcess + alarme 700ms).
     * Quando este gate retorna false, o recovery cai no fallback [onRestartInProcess]
     * em vez de matar o processo.
     * Default (sem callback) assume relaunch seguro.
     */
    var canRelaunchAfterKill: (() -> Boolean)? = null
    /**
     * Fallback in-process quando [canRelaunchAfterKill] = false: reinicia sem matar o processo.
     */
    var onRestartInProcess: (() -> Unit)? = null

    private val mainHandler = Handler(Looper.getMainLooper())
    private var consecutiveFailures = 0
    private var isRecovering = false
    private var lastRecoveryTime = 0L

    /**
     * Tenta recuperar o player de forma progressiva (3 níveis)
     */
    suspend fun attemptRecovery(
        renderer: MediaRenderer,
        currentCheck: () -> Boolean,
        getPosition: () -> Long,
        reloadMedia: suspend () -> Boolean,
        getVideoFrameWarmRate: () -> Boolean = { true },
        onBeforeSoftSeek: () -> Unit = {}
    ): RecoveryResult {
        // A concurrent call returns a failure without touching the counter or firing any callback.
        if (isRecovering) {
            Log.w(TAG, "Recuperação já em andamento. Ignorando.")
            return RecoveryResult(false, RecoveryLevel.SOFT, "Recovery already in progress")
        }
        isRecovering = true
        // The counter is bumped before choosing a level: failure 1 is SOFT, failures 2 through
        // maxConsecutiveFailures are HARD, and anything beyond is RESTART. With the default of 3,
        // the calls run SOFT, HARD, HARD, RESTART.
        consecutiveFailures++
        lastRecoveryTime = SystemClock.elapsedRealtime()
        Log.w(TAG, "🔧 Iniciando recuperação (tentativa ${consecutiveFailures}/$maxConsecutiveFailures)")

        try {
            val result = when {
                consecutiveFailures == 1 -> attemptSoftRecovery(renderer, getPosition, getVideoFrameWarmRate)
                consecutiveFailures <= maxConsecutiveFailures -> attemptHardRecovery(renderer, reloadMedia, getVideoFrameWarmRate, onBeforeSoftSeek)
                else -> {
                    Log.e(TAG, "🚨 Máximo de falhas atingido ($maxConsecutiveFailures). Reiniciando app...")
                    attemptAppRestart()
                }
            }

            // Notificar sucesso/falha
            if (result.success) {
                // Maps the level to the 1/2/3 codes the callbacks expect.
                val level = when (result.level) {
                    RecoveryLevel.SOFT -> 1
                    RecoveryLevel.HARD -> 2
                    RecoveryLevel.RESTART -> 3
                }
                // Only success resets the counter; a failure keeps it, so the next call escalates.
                consecutiveFailures = 0
                onRecoverySuccess?.invoke(level)
                Log.i(TAG, "✅ Recuperação bem-sucedida (nível $level): ${result.message}")
            } else {
                onRecoveryFailed?.invoke(consecutiveFailures, result.message)
                Log.e(TAG, "❌ Recuperação falhou: ${result.message}")
            }

            return result
        } finally {
            // Cleared in finally so an exception or cancellation during a delay does not block
            // later recoveries.
            isRecovering = false
        }
    }

    /**
     * Força um reinício completo do app.
     */
    fun forceRestart(reason: String) {
        Log.w(TAG, "🔄 forceRestart solicitado: $reason")
        // Sem relaunch seguro: nao mata o processo, faz o restart in-process.
        if (!relaunchIsSafe() && onRestartInProcess != null) {
            Log.w(TAG, "Relaunch pós-kill não garantido neste aparelho — restart in-process")
            // Posted to the main looper so the restart runs on the main thread, whatever thread
            // called this.
            mainHandler.post { onRestartInProcess?.invoke() }
            return
        }
        onAppRestart?.invoke()
        // Runs immediately here, unlike the 1 s delayed restart in attemptAppRestart.
        restartApp()
    }

    /**
     * Recovery por software: libera o player atual, recria o singleton com o decoder de
     * SOFTWARE forçado e recarrega a mídia.
     *
     * Retorna true se um frame foi renderizado (recovery bem-sucedida).
     */
    suspend fun recoverWithSoftwareDecoder(
        renderer: MediaRenderer,
        reloadMedia: suspend () -> Boolean,
        getVideoFrameWarmRate: () -> Boolean,
        onBeforeSoftSeek: () -> Unit = {}
    ): Boolean {
        Log.w(TAG, "🐢 Recovery por SOFTWARE: recriando player com decoder de software")
        onRecoveryStarted?.invoke(2)
        // Uses the same release, recreate and reload sequence as hard recovery, but forces the
        // software decoder and waits 4 s for a frame instead of recoveryDelayMs.
        return try {
            renderer.releasePlayer()
            delay(500)
            ExoPlayerPool.recreateMainPlayer(context, preferSoftware = true)
            delay(500)
            renderer.initializePlayer()
            delay(500)
            if (!reloadMedia()) {
                Log.e(TAG, "Recovery por software: falha ao recarregar mídia")
                // The local return exits the function with false; the failure callback is not
                // invoked on this path.
                return false
            }
            onBeforeSoftSeek()
            delay(4000) // aguardar frame no decoder de software
            val player = renderer.player
            val ok = player != null && player.isPlaying && getVideoFrameWarmRate()
            if (ok) {
                // Success also resets the counter here, because this path bypasses
                // attemptRecovery.
                consecutiveFailures = 0
                onRecoverySuccess?.invoke(2)
                Log.i(TAG, "✅ Recovery por software bem-sucedido (frame renderado)")
            } else {
                Log.e(TAG, "❌ Recovery por software falhou (ainda sem frame)")
            }
            ok
        } catch (e: CancellationException) {
            // The caller's cancellation goes on up; it is no failed recovery.
            throw e
        } catch (e: Exception) {
            Log.e(TAG, "Erro na recovery por software", e)
            false
        }
    }

    /**
     * Reseta o contador de falhas consecutivas.
     * Deve ser chamado quando o player volta a funcionar normalmente.
     */
    fun resetFailureCount() {
        if (consecutiveFailures > 0) {
            Log.d(TAG, "Resetando contador de falhas (era: $consecutiveFailures)")
        }
        consecutiveFailures = 0
    }

    // =========================
    // Níveis de Recuperação
    // =========================

    private suspend fun attemptSoftRecovery(
        renderer: MediaRenderer,
        getPosition: () -> Long,
        getVideoFrameWarmRate: () -> Boolean = { true }
    ): RecoveryResult {
        Log.i(TAG, "🔧 Nível 1: Tentando soft recovery (seek + retry)")
        onRecoveryStarted?.invoke(1)

        return try {
            val player = renderer.player
            if (player == null) {
                return RecoveryResult(false, RecoveryLevel.SOFT, "Player is null")
            }

            // Tentar seek para a mesma posição
            val currentPosition = getPosition()
            // Pause, seek to the same position, then resume, with 500 ms pauses so each step can
            // settle before the next.
            player.pause()
            delay(500)
            player.seekTo(currentPosition)
            delay(500)
            player.setPlayWhenReady(true)
            player.play()

            // Aguardar estabilização
            delay(recoveryDelayMs)

            // Verificar se funcionou (playing + frame renderizado)
            val isPlayerRunning = player.isPlaying && player.playbackState == Player.STATE_READY
            val hasFrameRendered = getVideoFrameWarmRate()

            when {
                isPlayerRunning && hasFrameRendered -> {
                    RecoveryResult(true, RecoveryLevel.SOFT, "Soft recovery successful")
                }
                isPlayerRunning && !hasFrameRendered -> {
                    RecoveryResult(false, RecoveryLevel.SOFT, "Player playing but no frame rendered (tela preta)")
                }
                else -> {
                    RecoveryResult(false, RecoveryLevel.SOFT, "Player not playing after soft recovery")
                }
            }
        } catch (e: CancellationException) {
            // The caller's cancellation goes on up; it is no failed recovery.
            throw e
        } catch (e: Exception) {
            Log.e(TAG, "Erro na soft recovery", e)
            RecoveryResult(false, RecoveryLevel.SOFT, "Exception: ${e.message}")
        }
    }

    private suspend fun attemptHardRecovery(
        renderer: MediaRenderer,
        reloadMedia: suspend () -> Boolean,
        getVideoFrameWarmRate: () -> Boolean = { true },
        onBeforeSoftSeek: () -> Unit = {}
    ): RecoveryResult {
        Log.i(TAG, "🔧 Nível 2: Tentando hard recovery (recriar player)")
        onRecoveryStarted?.invoke(2)

        return try {
            // 1. Liberar player atual
            Log.d(TAG, "Hard recovery: Liberando player atual...")
            // Steps run in order, 500 ms apart: release, recreate the pooled main player,
            // re-initialize the renderer, and only then reload the media.
            renderer.releasePlayer()
            delay(500)

            // 2. Recriar player no pool
            Log.d(TAG, "Hard recovery: Recriando player...")
            ExoPlayerPool.recreateMainPlayer(context)
            delay(500)

            // 3. Reinicializar renderer
            Log.d(TAG, "Hard recovery: Reinicializando renderer...")
            renderer.initializePlayer()
            delay(500)

            // 4. Recarregar mídia
            Log.d(TAG, "Hard recovery: Recarregando mídia...")
            val mediaLoaded = reloadMedia()
            if (!mediaLoaded) {
                return RecoveryResult(false, RecoveryLevel.HARD, "Failed to reload media")
            }
            onBeforeSoftSeek.invoke()

            // 5. Aguardar estabilização
            delay(recoveryDelayMs)

            // 6. Verificar resultado (playing + frame renderizado)
            val isRunning = renderer.player?.isPlaying == true
            val hasFrameRendered = getVideoFrameWarmRate()

            when {
                isRunning && hasFrameRendered -> {
                    RecoveryResult(true, RecoveryLevel.HARD, "Hard recovery successful")
                }
                isRunning && !hasFrameRendered -> {
                    RecoveryResult(false, RecoveryLevel.HARD, "Player playing but no frame rendered (tela preta)")
                }
                else -> {
                    RecoveryResult(false, RecoveryLevel.HARD, "Player not playing after hard recovery")
                }
            }
        } catch (e: CancellationException) {
            // The caller's cancellation goes on up; it is no failed recovery.
            throw e
        } catch (e: Exception) {
            Log.e(TAG, "Erro na hard recovery", e)
            RecoveryResult(false, RecoveryLevel.HARD, "Exception: ${e.message}")
        }
    }

    private fun attemptAppRestart(): RecoveryResult {
        Log.e(TAG, "🔧 Nível 3: Reiniciando aplicativo")
        onRecoveryStarted?.invoke(3)

        // Sem relaunch seguro: NAO mata o processo, faz o restart in-process.
        if (!relaunchIsSafe() && onRestartInProcess != null) {
            Log.w(TAG, "Relaunch pós-kill não garantido neste aparelho — restart in-process")
            mainHandler.post { onRestartInProcess?.invoke() }
            // Reported as a success, so attemptRecovery resets the counter even though the restart
            // has only been posted.
            return RecoveryResult(true, RecoveryLevel.RESTART, "In-process restart")
        }

        // Notificar antes de reiniciar
        onAppRestart?.invoke()

        // Agendar reinício
        try {
            // The 1 s delay lets the result be returned and the callbacks run before the process
            // is killed.
            mainHandler.postDelayed({
                restartApp()
            }, 1000)

            return RecoveryResult(true, RecoveryLevel.RESTART, "App restart scheduled")
        } catch (e: Exception) {
            Log.e(TAG, "Erro ao agendar reinício", e)
            return RecoveryResult(false, RecoveryLevel.RESTART, "Failed to restart: ${e.message}")
        }
    }

    /** Gate de relaunch pós-kill. Sem callback assume seguro. */
    private fun relaunchIsSafe(): Boolean = try {
        // With no callback set, or if the callback throws, relaunch is treated as allowed.
        canRelaunchAfterKill?.invoke() ?: true
    } catch (_: Exception) {
        true
    }

    private fun restartApp() {
        try {
            Log.w(TAG, "🔄 Reiniciando aplicativo...")

            // Registrar motivo da reinicialização
            logExpectedTermination("Watchdog/Recovery restart")

            val packageManager = context.packageManager
            val intent = packageManager.getLaunchIntentForPackage(context.packageName)

            if (intent != null) {
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
                // Agenda o relaunch via AlarmManager (~700ms); se falhar, tenta startActivity direto.
                if (!scheduleRelaunchViaAlarm(intent)) {
                    try {
                        context.startActivity(intent)
                    } catch (e: Exception) {
                        Log.e(TAG, "startActivity fallback falhou", e)
                    }
                }
                // matar o processo
                android.os.Process.killProcess(android.os.Process.myPid())
            } else {
                Log.e(TAG, "Não foi possível obter intent de launch")
                android.os.Process.killProcess(android.os.Process.myPid())
            }
        } catch (e: Exception) {
            Log.e(TAG, "Erro fatal ao reiniciar", e)
            // Last resort when any step of the restart throws; the process exits without relaunch.
            System.exit(0)
        }
    }

    /**
     * Agenda o relaunch via AlarmManager+PendingIntent (~700ms) ANTES de matar o processo.
     * Retorna true se o alarme foi agendado (caso em que NÃO devemos também chamar startActivity).
     */
    private fun scheduleRelaunchViaAlarm(intent: Intent): Boolean {
        // Returns true only once the alarm call has returned; any exception, or a missing
        // AlarmManager, yields false so the caller falls back to startActivity.
        return try {
            val alarm = context.getSystemService(Context.ALARM_SERVICE) as? AlarmManager ?: return false
            val flags = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            val sdk = Build.VERSION.SDK_INT
            val pending = if (sdk >= 34) {
                // Android 14+: opt-in explicito para Background Activity Launch via ActivityOptions.
                try {
                    val options = android.app.ActivityOptions.makeBasic()
                    // Android 15 and later use the creator-side setter; on 14 the older setter is
                    // kept, hence the deprecation suppression.
                    if (sdk >= 35) {
                        options.setPendingIntentCreatorBackgroundActivityStartMode(
                            android.app.ActivityOptions.MODE_BACKGROUND_ACTIVITY_START_ALLOWED
                        )
                    } else {
                        @Suppress("DEPRECATION")
                        options.setPendingIntentBackgroundActivityStartMode(
                            android.app.ActivityOptions.MODE_BACKGROUND_ACTIVITY_START_ALLOWED
                        )
                    }
                    // Request code 4101 with FLAG_UPDATE_CURRENT reuses one PendingIntent slot, so
                    // repeated restarts replace the pending relaunch instead of stacking.
                    PendingIntent.getActivity(context, 4101, intent, flags, options.toBundle())
                } catch (inner: Exception) {
                    Log.w(TAG, "BAL opt-in falhou, usando PendingIntent simples: ${inner.message}")
                    PendingIntent.getActivity(context, 4101, intent, flags)
                }
            } else {
                PendingIntent.getActivity(context, 4101, intent, flags)
            }
            // The alarm fires 700 ms after scheduling, on the elapsed-realtime clock, which is
            // unaffected by wall-clock changes.
            val triggerAt = SystemClock.elapsedRealtime() + 700L
            try {
                // Without exact-alarm permission on API 31+, an inexact alarm is used, so the
                // relaunch may come later than 700 ms.
                if (Build.VERSION.SDK_INT >= 31 && !alarm.canScheduleExactAlarms()) {
                    alarm.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, triggerAt, pending)
                } else {
                    alarm.setExactAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, triggerAt, pending)
                }
            } catch (se: SecurityException) {
                alarm.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, triggerAt, pending)
            }
            Log.i(TAG, "⏰ Relaunch agendado via AlarmManager (+700ms) antes do kill")
            true
        } catch (e: Exception) {
            Log.e(TAG, "Falha ao agendar relaunch via AlarmManager", e)
            false
        }
    }

    private fun logExpectedTermination(reason: String) {
        try {
            val diagnosticsDir = File(context.filesDir, "diagnostics")
            if (!diagnosticsDir.exists()) {
                diagnosticsDir.mkdirs()
            }

            val terminationFile = File(diagnosticsDir, "expected_termination.txt")
            // Overwrites the file each time, so it holds only the most recent reason.
            terminationFile.writeText(
                "Reason: $reason\n" +
                "Timestamp: ${SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(Date())}"
            )

            Log.i(TAG, "📝 Expected termination logged: $reason")
        } catch (e: Exception) {
            Log.e(TAG, "Failed to log expected termination", e)
        }
    }
}
