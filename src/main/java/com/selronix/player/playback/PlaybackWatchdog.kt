/*
 * Watches an ExoPlayer's playback health by polling it on the main dispatcher and firing callbacks
 * for long buffering, a black screen (ready and playing but no frame drawn yet) or a frozen
 * position. startMonitoring attaches a first-frame listener and starts the polling loop.
 * checkPlaybackHealth reads the player state and routes to the buffering timer, the black-screen
 * timer or the position-stall timer, all held in fields that resetState clears. onMediaChanged
 * sets whether the current item is checked and how long the black-screen window is, rebindPlayer
 * moves the listener to a new player, and stopMonitoring detaches everything.
 */
package com.selronix.player.playback

import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Watchdog inteligente que monitora a saúde da reprodução do player.
 * Adapta a janela de tela preta ao tamanho da mídia e não incomoda em imagens/áudio.
 */
class PlaybackWatchdog(
    private val checkIntervalMs: Long = 5000L,
    private val freezeThresholdMs: Long = 30000L,
    private val maxBufferingTimeMs: Long = 60000L
) {
    companion object {
        private const val TAG = "PlaybackWatchdog"
    }

    private var player: ExoPlayer? = null
    private var monitorJob: Job? = null
    private var isMonitoring = false

    /**
     * A value of -1 means no baseline position yet, so the next ready-and-playing check only
     * records one instead of comparing.
     */
    private var lastPosition: Long = -1L
    private var lastPositionChangeTime: Long = 0L
    private var isBuffering = false
    private var bufferingStartTime: Long = 0L
    /**
     * Zero means the black-screen timer is not running; it is set on the first qualifying check
     * and cleared by the first-frame listener.
     */
    private var readyStateStartTime: Long = 0L
    
    // ✅ Janela adaptativa para tela preta
    private val BLACK_SCREEN_BASE_THRESHOLD_MS = 6_000L
    private val BLACK_SCREEN_MAX_THRESHOLD_MS = 20_000L
    /**
     * Recomputed by onMediaChanged from the media size, between the base and max values above.
     */
    private var blackScreenThresholdMs: Long = BLACK_SCREEN_BASE_THRESHOLD_MS
    
    // ✅ Detecção de conteúdo por tipo de mídia (atualizado ao setar nova mídia)
    private var isVideoContent = true

    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Cleared only by resetState with its default argument, so pause, resume and routine resets
     * during checks keep the flag.
     */
    private var hasRenderedFirstFrame = false

    /**
     * Callbacks run from the polling coroutine on Dispatchers.Main.
     */
    var onFreezeDetected: (() -> Unit)? = null
    var onBufferingTimeout: (() -> Unit)? = null
    var onBlackScreenDetected: (() -> Unit)? = null
    var onHealthy: (() -> Unit)? = null

    fun startMonitoring(exoPlayer: ExoPlayer, scope: CoroutineScope) {
        // A second call while the job is alive is ignored, so at most one loop and one listener
        // exist per watchdog.
        if (isMonitoring && monitorJob?.isActive == true) {
            Log.d(TAG, "Watchdog já está monitorando. Ignorando chamada duplicada.")
            return
        }

        // Covers a job that ended with its scope while isMonitoring stayed true; stopping first
        // removes the old listener and clears state.
        if (isMonitoring) {
            Log.w(TAG, "Watchdog marcado como ativo mas o job morreu (scope cancelado). Re-armando.")
            stopMonitoring()
        }

        this.player = exoPlayer
        isMonitoring = true
        resetState()

        // ✅ Registra listener para saber exatamente quando o primeiro frame foi renderizado
        frameListener?.let { exoPlayer.removeListener(it) }
        // Clearing readyStateStartTime here stops a running black-screen timer as soon as a frame
        // appears.
        val listener = object : Player.Listener {
            override fun onRenderedFirstFrame() {
                hasRenderedFirstFrame = true
                readyStateStartTime = 0L // Tela preta resolvida
            }
        }
        frameListener = listener
        exoPlayer.addListener(listener)

        Log.i(TAG, "🐕 Watchdog iniciado - Check: ${checkIntervalMs}ms, Freeze threshold: ${freezeThresholdMs}ms")

        // The loop delays before each check, so the first check runs one interval after start, and
        // it exits once stopMonitoring sets isMonitoring to false or the job is cancelled.
        monitorJob = scope.launch(Dispatchers.Main) {
            while (isActive && isMonitoring) {
                delay(checkIntervalMs)
                checkPlaybackHealth()
            }
        }
    }

    fun stopMonitoring() {
        if (!isMonitoring) return

        isMonitoring = false
        monitorJob?.cancel()
        monitorJob = null
        // The listener is removed while player still points at the instance it was added to.
        frameListener?.let { player?.removeListener(it) }
        frameListener = null
        player = null
        resetState()

        Log.i(TAG, "🐕 Watchdog parado")
    }

    /**
     * Informa ao Watchdog o tipo de mídia que está sendo reproduzida.
     * Ajusta a janela de tela preta e evita falsos positivos em imagens/áudio.
     */
    fun onMediaChanged(mediaType: String = "video", sizeBytes: Long = 0L) {
        isVideoContent = mediaType == "video"
        // Integer division: 7 MB gives 0 extra seconds (6000 ms); 100 MB gives 100 / 8 = 12, so
        // 6000 + 12000 = 18000 ms; 200 MB gives 25, so 31000 ms, capped to 20000 ms.
        val sizeMb = if (sizeBytes > 0) sizeBytes / (1024 * 1024) else 0L
        blackScreenThresholdMs = (BLACK_SCREEN_BASE_THRESHOLD_MS + (sizeMb / 8) * 1000L)
            .coerceAtMost(BLACK_SCREEN_MAX_THRESHOLD_MS)
        resetState()
        Log.d(TAG, "Watchdog: Nova mídia ($mediaType, ${sizeBytes / 1024}KB), janela tela-preta=${blackScreenThresholdMs}ms")
    }

    /**
     * True only when the flag is set and the job is still running, unlike isMonitoring alone.
     */
    fun isActivelyMonitoring(): Boolean = isMonitoring && monitorJob?.isActive == true

    /**
     * Neither pause nor resume stops the loop; both only restart the timers and keep the
     * first-frame flag.
     */
    fun pause() {
        resetState(resetFirstFrame = false)
        Log.d(TAG, "Watchdog pausado temporariamente")
    }

    fun resume() {
        resetState(resetFirstFrame = false)
        Log.d(TAG, "Watchdog retomado")
    }

    private fun checkPlaybackHealth() {
        val currentPlayer = player ?: return
        
        // ✅ Só monitora conteúdo de vídeo (imagens/áudio não são verificados)
        if (!isVideoContent) return
        
        try {
            val currentTime = SystemClock.elapsedRealtime()
            val playbackState = currentPlayer.playbackState
            val playWhenReady = currentPlayer.playWhenReady
            val position = currentPlayer.currentPosition
            val duration = currentPlayer.duration

            Log.v(TAG, "Check: state=$playbackState, playWhenReady=$playWhenReady, pos=$position, duration=$duration")

            // Buffering returns early, so the freeze and black-screen timers do not advance while
            // it lasts.
            if (playbackState == Player.STATE_BUFFERING) {
                handleBufferingState(currentTime)
                return
            }

            // With the default 5000 ms interval and a 6000 ms window, the first check sets the
            // start time, the check at +5000 ms is under the window, and the one at +10000 ms
            // fires.
            if (playbackState == Player.STATE_READY && playWhenReady && !hasRenderedFirstFrame) {
                if (readyStateStartTime == 0L) {
                    readyStateStartTime = currentTime
                } else {
                    val blackScreenDuration = currentTime - readyStateStartTime
                    if (blackScreenDuration >= blackScreenThresholdMs) {
                        Log.e(TAG, "🚨 BLACK SCREEN DETECTED! STATE_READY for ${blackScreenDuration}ms but no frame rendered")
                        readyStateStartTime = 0L
                        (onBlackScreenDetected ?: onFreezeDetected)?.invoke()
                        return
                    }
                }
            }

            // Idle, ended or paused playback restarts all timers, so time spent there never counts
            // as a freeze.
            if (playbackState != Player.STATE_READY || !playWhenReady) {
                resetState(resetFirstFrame = false)
                return
            }

            isBuffering = false
            bufferingStartTime = 0L

            // Within 500 ms of the end counts as finishing, not stalling; unknown durations are
            // negative and skip this test.
            if (duration > 0 && position >= duration - 500) {
                resetState(resetFirstFrame = false)
                return
            }

            if (lastPosition < 0) {
                lastPosition = position
                lastPositionChangeTime = currentTime
                return
            }

            if (position != lastPosition) {
                lastPosition = position
                lastPositionChangeTime = currentTime
                onHealthy?.invoke()
            } else {
                val timeSinceMove = currentTime - lastPositionChangeTime
                // Measured from the last position change, so with 30000 ms and 5000 ms checks a
                // stuck position fires on the first check at least 30 s after it last moved.
                if (timeSinceMove >= freezeThresholdMs) {
                    Log.e(TAG, "🚨 FREEZE DETECTADO! Posição travada em $position por ${timeSinceMove}ms")
                    Log.e(TAG, "   Estado: playbackState=$playbackState, playWhenReady=$playWhenReady")
                    Log.e(TAG, "   Duration: $duration, IsPlaying: ${currentPlayer.isPlaying}")
                    // Resetting before the callback makes the next check take a fresh baseline
                    // instead of firing again immediately.
                    resetState(resetFirstFrame = false)
                    onFreezeDetected?.invoke()
                } else {
                    Log.w(TAG, "⚠️ Posição estagnada há ${timeSinceMove}ms (threshold: ${freezeThresholdMs}ms)")
                }
            }
        } catch (e: Exception) {
            // Any exception is only logged; the loop keeps running and tries again next interval.
            Log.e(TAG, "Erro ao verificar saúde do player", e)
        }
    }

    /**
     * Ignored when not monitoring or when given the same instance; otherwise the listener moves to
     * the new player and all state, first-frame flag included, resets.
     */
    fun rebindPlayer(exoPlayer: ExoPlayer) {
        if (!isMonitoring) return
        if (player === exoPlayer) return
        frameListener?.let { player?.removeListener(it) }
        
        val listener = object : Player.Listener {
            override fun onRenderedFirstFrame() {
                hasRenderedFirstFrame = true
                readyStateStartTime = 0L // Tela preta resolvida
            }
        }
        frameListener = listener
        
        player = exoPlayer
        exoPlayer.addListener(listener)
        resetState()
        Log.i(TAG, "🐕 Watchdog re-vinculado ao player atual")
    }

    fun hasRenderedFirstFrameNow(): Boolean = hasRenderedFirstFrame

    fun isMonitoringVideoContent(): Boolean = isVideoContent

    private fun handleBufferingState(currentTime: Long) {
        // The first buffering check only starts the timer, so a timeout needs at least two
        // consecutive buffering checks.
        if (!isBuffering) {
            isBuffering = true
            bufferingStartTime = currentTime
            Log.d(TAG, "Player entrou em buffering")
            return
        }

        val bufferingDuration = currentTime - bufferingStartTime

        if (bufferingDuration >= maxBufferingTimeMs) {
            Log.e(TAG, "🚨 BUFFERING TIMEOUT! Em buffering há ${bufferingDuration}ms")
            // Clearing the timer means the next buffering check starts a new full window rather
            // than firing every interval.
            isBuffering = false
            bufferingStartTime = 0L
            onBufferingTimeout?.invoke()
        } else {
            Log.d(TAG, "Buffering em progresso: ${bufferingDuration}ms / ${maxBufferingTimeMs}ms")
        }
    }

    private fun resetState(resetFirstFrame: Boolean = true) {
        lastPosition = -1L
        // The stall clock is restarted at the current time rather than zeroed.
        lastPositionChangeTime = SystemClock.elapsedRealtime()
        isBuffering = false
        bufferingStartTime = 0L
        readyStateStartTime = 0L
        if (resetFirstFrame) {
            hasRenderedFirstFrame = false
        }
    }

    /**
     * Holds the single listener currently added to player so it can be removed on stop or rebind.
     */
    private var frameListener: Player.Listener? = null
}
