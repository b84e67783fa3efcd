package com.selronix.player.monitoring

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.hardware.display.DisplayManager
import android.os.Handler
import android.os.Looper
import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Detecta quando o display (TV/monitor) é desligado e religado, para o app entrar/sair do **standby**.
 *
 * Combina 3 sinais: DISPLAY_STATE (API) + SCREEN_OFF/ON (broadcast) + HDMI_AUDIO_PLUG. Um desligamento
 * só é confirmado se persistir por [offDebounceMs]; um ON dentro dessa janela cancela o desligamento.
 * Um poll periódico reconcilia o estado com o DisplayManager.
 *
 * Falhas internas são registradas em log e engolidas; nada lança.
 */
class DisplayStateMonitor(
    private val context: Context,
    private val offDebounceMs: Long = 10_000L,   // OFF precisa persistir 10s pra virar standby (anti-flap)
    private val pollIntervalMs: Long = 60_000L,
) {
    companion object {
        private const val TAG = "DisplayStateMonitor"
        // Broadcast do sistema (TV) anuncia mudança de saída áudio/HDMI — sinal heurístico de (des)conexão.
        private const val ACTION_HDMI_AUDIO_PLUG = "android.media.action.HDMI_AUDIO_PLUG"
        // Espera curta após start pra o sticky broadcast do HDMI não disparar standby espúrio ao abrir o app.
        private const val STICKY_IGNORE_WINDOW_MS = 3_000L
    }

    /** Sinais que podem indicar standby (usado pra wake-signal e logs). */
    enum class Signal { DISPLAY_STATE, SCREEN_BROADCAST, HDMI_PLUG }

    /**
     * Em standby? true sómente após OFF sustentado por [offDebounceMs].
     */
    @Volatile
    var isStandby: Boolean = false
        private set

    /** Chamado ao entrar em standby (TV desligada — confirmado após debounce). */
    var onStandby: (() -> Unit)? = null

    /** Chamado ao sair do standby (TV religada). */
    var onWake: (() -> Unit)? = null

    private val mainHandler = Handler(Looper.getMainLooper())
    private var displayManager: DisplayManager? = null
    private var displayListener: DisplayManager.DisplayListener? = null
    private var receiver: BroadcastReceiver? = null
    private var pollJob: Job? = null
    private var startedAtMs: Long = 0L
    /** Fonte do OFF pendente do debounce (ainda não confirmado como standby). */
    private var pendingOffSignal: Signal? = null
    /** Sinal que causou o standby atual; o poll só religa se foi DISPLAY_STATE. */
    private var standbyCause: Signal? = null

    /** Confirma o OFF depois que o debounce expira (nenhum ON cancelou). */
    private val confirmOffRunnable = Runnable { confirmOff() }

    /** Enter standby after debounce if no ON arrived. chamado na thread Main. */
    private fun confirmOff() {
        // A null pending signal means an ON or stop() cleared it after the runnable was queued, so
        // the late run does nothing.
        val sig = pendingOffSignal ?: return
        pendingOffSignal = null
        // Guards against double confirmation; onStandby runs at most once per standby period.
        if (isStandby) return
        isStandby = true
        standbyCause = sig
        Log.w(TAG, "📺 Display DESLIGADO confirmado ($sig) — entrando em standby")
        try { onStandby?.invoke() } catch (e: Exception) { Log.e(TAG, "onStandby falhou", e) }
    }

    /**
     * Any failure, a missing manager or a missing default display reads as STATE_UNKNOWN, which
     * neither branch treats as OFF or ON.
     */
    private fun currentDisplayState(): Int = try {
        displayManager?.getDisplay(android.view.Display.DEFAULT_DISPLAY)?.state
            ?: android.view.Display.STATE_UNKNOWN
    } catch (e: Exception) {
        android.view.Display.STATE_UNKNOWN
    }

    /** Signal OFF de qualquer fonte, arms the debounce. chamado na thread Main. */
    private fun signalOff(sig: Signal) {
        // All state changes go through the main handler so pendingOffSignal and standbyCause are
        // touched by one thread only, whether the caller is a broadcast, the listener or the poll.
        mainHandler.post {
            if (isStandby) return@post
            // Only the first OFF arms the timer; later OFFs from other sources neither restart nor
            // extend it, so the 10 s window counts from the earliest OFF.
            if (pendingOffSignal == null) {
                pendingOffSignal = sig
                Log.w(TAG, "📺 Sinal de display OFF ($sig) — confirmando em ${offDebounceMs}ms")
                mainHandler.postDelayed(confirmOffRunnable, offDebounceMs)
            }
        }
    }

    /**
     * Signal ON from any source → cancels the pending OFF debounce (or ends standby).
     * chamado na thread Main.
     */
    private fun signalOn(sig: Signal) {
        mainHandler.post {
            // OFF transiente — cancela o desligamento antes de confirmar.
            if (pendingOffSignal != null) {
                Log.i(TAG, "📺 Sinal de display ON ($sig) durante debounce — desligamento cancelado")
                // Removing the runnable matters: without it, an OFF followed by ON and then a
                // second OFF could confirm early, on the first timer.
                mainHandler.removeCallbacks(confirmOffRunnable)
                pendingOffSignal = null
            }
            // An ON while not in standby only clears the pending OFF; onWake fires just on a real
            // standby exit.
            if (!isStandby) return@post
            isStandby = false
            standbyCause = null
            Log.i(TAG, "📺 Display RELIGADO ($sig) — acordando do standby")
            try { onWake?.invoke() } catch (e: Exception) { Log.e(TAG, "onWake falhou", e) }
        }
    }

    /** Inicia os listeners e o poll periódico. */
    fun start(scope: CoroutineScope) {
        // Sets the start point for the HDMI ignore window; it is set before any receiver is
        // registered so the first broadcasts are measured against it.
        startedAtMs = android.os.SystemClock.elapsedRealtime()

        // 1) API de display.
        try {
            displayManager = context.getSystemService(Context.DISPLAY_SERVICE) as? DisplayManager
            displayManager?.let { dm ->
                val listener = object : DisplayManager.DisplayListener {
                    override fun onDisplayAdded(displayId: Int) {
                        if (displayId == android.view.Display.DEFAULT_DISPLAY) signalOn(Signal.DISPLAY_STATE)
                    }
                    override fun onDisplayChanged(displayId: Int) {
                        if (displayId != android.view.Display.DEFAULT_DISPLAY) return
                        // The state is read fresh instead of trusted from the event, and
                        // STATE_UNKNOWN or other states are ignored rather than treated as OFF.
                        when (currentDisplayState()) {
                            android.view.Display.STATE_OFF,
                            android.view.Display.STATE_DOZE,
                            android.view.Display.STATE_DOZE_SUSPEND -> signalOff(Signal.DISPLAY_STATE)
                            android.view.Display.STATE_ON -> signalOn(Signal.DISPLAY_STATE)
                            else -> {}
                        }
                    }
                    override fun onDisplayRemoved(displayId: Int) {
                        if (displayId == android.view.Display.DEFAULT_DISPLAY) signalOff(Signal.DISPLAY_STATE)
                    }
                }
                dm.registerDisplayListener(listener, mainHandler)
                displayListener = listener
            }
        } catch (e: Exception) {
            Log.w(TAG, "DisplayListener indisponível: ${e.message}")
        }

        // 2) Broadcasts SCREEN_OFF/ON + HDMI_AUDIO_PLUG. Disparam OFF após debounce; ON canceles
        // pending OFF / ends standby.
        try {
            val rec = object : BroadcastReceiver() {
                override fun onReceive(ctx: Context?, intent: Intent?) {
                    if (intent == null) return
                    when (intent.action) {
                        Intent.ACTION_SCREEN_ON -> signalOn(Signal.SCREEN_BROADCAST)
                        Intent.ACTION_SCREEN_OFF -> signalOff(Signal.SCREEN_BROADCAST)
                        ACTION_HDMI_AUDIO_PLUG -> {
                            if (!intent.hasExtra("state")) return
                            // Sticky broadcast pode chegar logo ao registrar — ignora janela inicial.
                            if (android.os.SystemClock.elapsedRealtime() - startedAtMs < STICKY_IGNORE_WINDOW_MS) return
                            // A missing extra was already rejected above; any state other than 0
                            // or 1 is ignored.
                            when (intent.getIntExtra("state", -1)) {
                                0 -> signalOff(Signal.HDMI_PLUG)
                                1 -> signalOn(Signal.HDMI_PLUG)
                            }
                        }
                    }
                }
            }
            val filter = IntentFilter().apply {
                addAction(Intent.ACTION_SCREEN_OFF)
                addAction(Intent.ACTION_SCREEN_ON)
                addAction(ACTION_HDMI_AUDIO_PLUG)
            }
            context.registerReceiver(rec, filter)
            receiver = rec
        } catch (e: Exception) {
            Log.w(TAG, "Broadcasts de display indisponíveis: ${e.message}")
        }

        // 3) Poll periódico: reconcilia standby ↔ DisplayManager.
        pollJob = scope.launch(Dispatchers.Main) {
            while (isActive) {
                // The delay comes first, so the first reconciliation happens one pollIntervalMs
                // after start, not right away.
                delay(pollIntervalMs)
                try {
                    val state = currentDisplayState()
                    val off = state == android.view.Display.STATE_OFF ||
                        state == android.view.Display.STATE_DOZE ||
                        state == android.view.Display.STATE_DOZE_SUSPEND
                    if (off) {
                        // Re-arms the debounce on each poll while off; signalOff ignores it if an
                        // OFF is already pending, so repeated polls never confirm sooner than
                        // offDebounceMs.
                        if (!isStandby) signalOff(Signal.DISPLAY_STATE)
                    } else if (state == android.view.Display.STATE_ON) {
                        // Só religa do standby causado por DISPLAY_STATE.
                        if (isStandby && standbyCause == Signal.DISPLAY_STATE) signalOn(Signal.DISPLAY_STATE)
                    }
                } catch (e: Exception) {
                    Log.w(TAG, "Poll de display falhou: ${e.message}")
                }
            }
        }

        Log.i(TAG, "📺 DisplayStateMonitor iniciado (debounce=${offDebounceMs}ms, poll=${pollIntervalMs}ms)")
    }

    fun stop() {
        // Cancels a pending confirmation so onStandby cannot fire after stop(); isStandby itself
        // keeps its last value.
        mainHandler.removeCallbacks(confirmOffRunnable)
        pendingOffSignal = null
        pollJob?.cancel()
        pollJob = null
        try {
            // Unregister errors are swallowed so stop() never throws, matching the class rule that
            // nothing escapes.
            displayListener?.let { displayManager?.unregisterDisplayListener(it) }
        } catch (_: Exception) {}
        displayListener = null
        try {
            receiver?.let { context.unregisterReceiver(it) }
        } catch (_: Exception) {}
        receiver = null
    }
}
