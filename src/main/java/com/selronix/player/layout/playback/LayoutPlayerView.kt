package com.selronix.player.layout.playback

import sync.PlaybackSync
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.AttributeSet
import android.util.Log
import android.view.View
import android.widget.FrameLayout
import com.selronix.player.layout.models.Layout
import com.selronix.player.playback.ExoPlayerPool

/**
 * View que gerencia a reprodução de um layout (múltiplas áreas posicionadas)
 */
class LayoutPlayerView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    private val areaViews = mutableListOf<AreaPlayerView>()
    private val handler = Handler(Looper.getMainLooper())
    private var durationSeconds: Long = 0
    /** Timestamp em que o playback do layout começou */
    private var playbackStartMs: Long = 0
    private var onEnded: (() -> Unit)? = null
    /** Reprodução pausada. */
    private var paused = false
    private var pausedAtMs: Long = 0

    /**
     * Inicia a reprodução do layout
     */
    fun playLayout(layout: Layout, onEnded: () -> Unit) {
        // Limpeza total de estados e grafos visuais antes de iniciar novo layout
        clearLayout()

        this.onEnded = onEnded
        durationSeconds = layout.syncRules.totalDuration
        
        // Fallback to 10 seconds if duration is 0 or less
        if (durationSeconds <= 0) {
            durationSeconds = 10L
        }

        // Configurações de Dimensão (Container)
        val parent = parent as? View
        // An unmeasured parent (width or height 0) falls back to the display size.
        var containerWidth = if (parent != null && parent.width > 0) parent.width else resources.displayMetrics.widthPixels
        var containerHeight = if (parent != null && parent.height > 0) parent.height else resources.displayMetrics.heightPixels

        // Parse resolution
        val (resW, resH) = parseResolution(layout.screenConfig.resolution)
        val formato = layout.screenConfig.formato
        val isRotated = layout.screenConfig.isRotatedLayout()

        // Se o container não está medido (0x0) e é uma tela rotacionada, invertemos as métricas do display
        if ((parent == null || parent.width == 0) && isRotated) {
            val temp = containerWidth
            containerWidth = containerHeight
            containerHeight = temp
        }

        // Rotação do vídeo conforme o formato da tela
        val videoRotation = when (formato?.uppercase()) {
            "VERTICAL_RIGHT", "VD" -> 90f
            "VERTICAL_LEFT", "VE", "VERTICAL", "V", "VE" -> 270f
            else -> 0f
        }

        // Verificar se o layout excede o limite de decoders simultâneos
        val maxVideos = ExoPlayerPool.getMaxSimultaneousVideoAreas(context)
        val layoutVideoAreas = layout.areas.filter { area ->
            area.contents.any { it.isVideo }
        }
        // This only logs a warning. Every area is still created, including the ones beyond the
        // decoder limit.
        if (layoutVideoAreas.size > maxVideos) {
            Log.w("LayoutPlayerView", "⚠️ Layout tem ${layoutVideoAreas.size} áreas com vídeo, mas o dispositivo suporta apenas $maxVideos decoders simultâneos. Áreas excedentes podem ter falha de reprodução.")
        }

        // This maps layout coordinates to container pixels. For example, a 1920x1080 layout in a
        // 1280x720 container gives 0.667 on both axes, so x=960 lands at 640.
        val scaleX = containerWidth.toFloat() / resW
        val scaleY = containerHeight.toFloat() / resH

        Log.d("LayoutPlayerView", "▶️ Iniciando layout: ${layout.name} | Formato: $formato | Resolução: ${layout.screenConfig.resolution} | Duração: ${durationSeconds}s")
        Log.d("LayoutPlayerView", "📦 Container: ${containerWidth}x${containerHeight} | Video Rotation: $videoRotation")
        Log.d("LayoutPlayerView", "📊 Áreas total: ${layout.areas.size} | Áreas com vídeo: ${layoutVideoAreas.size} | Max decoders: $maxVideos")
        Log.d("LayoutPlayerView", "📊 Escala Final -> X: $scaleX | Y: $scaleY")


        // Cria AreaPlayerView para cada área do layout ordenadas por z-index
        layout.areas.sortedBy { it.zIndex }.forEach { area ->
            val areaView = AreaPlayerView(context).apply {
                setArea(area)
                setVideoRotation(videoRotation)
            }
            
            // toInt() truncates, so edges can be one pixel short of the exact scaled value.
            val areaLeft = (area.position.x * scaleX).toInt()
            val areaTop = (area.position.y * scaleY).toInt()
            val areaWidth = (area.position.width * scaleX).toInt()
            val areaHeight = (area.position.height * scaleY).toInt()

            val layoutParams = LayoutParams(
                areaWidth,
                areaHeight
            ).apply {
                leftMargin = areaLeft
                topMargin = areaTop
            }

            addView(areaView, layoutParams)
            areaViews.add(areaView)
        }
        
        // Iniciar ticker de sincronização
        active = true
        paused = false
        playbackStartMs = SystemClock.elapsedRealtime()
        ticker.run()
    }

    /**
     * Pausa a reprodução do layout e dos players das áreas.
     */
    fun pausePlayback() {
        // Areas are paused even when the layout is inactive or already paused. Only the timer
        // state is guarded.
        if (active && !paused) {
            paused = true
            pausedAtMs = SystemClock.elapsedRealtime()
            handler.removeCallbacks(ticker)
        }
        areaViews.forEach {
            try {
                it.pause()
            } catch (e: Exception) {
            }
        }
    }

    /**
     * Retoma a reprodução.
     * Ajusta playbackStartMs para compensar o tempo de pausa.
     */
    fun resumeLayout() {
        areaViews.forEach {
            try {
                it.resume()
            } catch (e: Exception) {
            }
        }
        if (!active || !paused) return
        paused = false
        // This shifts the start time by the length of the pause. For example, pausing at 12s for
        // 5s adds 5000 ms, so the tick resumes at 12s.
        playbackStartMs += SystemClock.elapsedRealtime() - pausedAtMs
        // The ticker is removed before posting, so only one chain of ticks runs.
        handler.removeCallbacks(ticker)
        handler.post(ticker)
    }

    /**
     * Para a reprodução e limpa todas as áreas
     * Limpa também propriedades de transformação (rotation, etc)
     */
    fun clearLayout() {
        // 🛡️ Evitar limpeza redundante se já estiver vazio e sem transformações
        if (!active && areaViews.isEmpty() && childCount == 0 && rotation == 0f) {
            return
        }

        // Clearing active first stops any tick that is already queued from doing work.
        active = false
        paused = false
        handler.removeCallbacks(ticker)

        // Liberar todas as áreas
        if (areaViews.isNotEmpty()) {
            areaViews.forEach {
                try {
                    it.release()
                } catch (e: Exception) {
                    Log.e("LayoutPlayerView", "Erro ao liberar área: ${e.message}")
                }
            }
            areaViews.clear()
        }
        
        // Remove todos os views (segurança)
        if (childCount > 0) {
            removeAllViews()
        }

        // 🛡️ RESET DE TRANSFORMAÇÕES: Garantir que a view volte ao estado neutro
        rotation = 0f
        translationX = 0f
        translationY = 0f
        scaleX = 1f
        scaleY = 1f
        pivotX = 0f
        pivotY = 0f

        // 🛡️ RESET DE DIMENSÕES: Resetar parâmetros de layout para MATCH_PARENT
        val lp = layoutParams
        if (lp is LayoutParams) {
            lp.width = LayoutParams.MATCH_PARENT
            lp.height = LayoutParams.MATCH_PARENT
            layoutParams = lp
        } else {
            layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
        }
        
        requestLayout()
    }

    private var active = false

    private val ticker = object : Runnable {
        override fun run() {
            if (!active || paused) return
            val now = SystemClock.elapsedRealtime()
            // This is whole seconds, rounded down. At 200 ms per tick, each second is seen about
            // five times.
            val currentSec = (now - playbackStartMs) / 1000L

            if (currentSec >= durationSeconds) {
                Log.d("LayoutPlayerView", "⏱️ Layout ended after ${currentSec}s (duration: ${durationSeconds}s)")
                // The layout is cleared before onEnded, so the callback can start a new layout on
                // this view. No further tick is posted.
                clearLayout()
                onEnded?.invoke()
                return
            }

            // Sincroniza playlist de cada área player
            areaViews.forEach { it.syncPlaylist(currentSec) }

            // Sinaliza progresso se alguma área está avançando
            var isAdvancing = false
            areaViews.forEach { if (it.isVideoAdvancing()) isAdvancing = true }
            // Progress is reported only while at least one area's video is advancing.
            if (isAdvancing) PlaybackSync.reportPlaybackProgress()

            handler.postDelayed(this, 200L) // 200ms interval
        }
    }

    /**
     * Returns true if any area showing this media actually changed its audio state.
     */
    fun setAudioForMedia(mediaId: String, enabled: Boolean): Boolean {
        var changed = false
        areaViews.forEach { areaView ->
            if (areaView.currentVideoMediaId == mediaId) {
                if (areaView.setAudioEnabled(enabled)) {
                    Log.i("LayoutPlayerView", "🔊 Layout area audio updated for media $mediaId: ${if (enabled) "ON" else "OFF"}")
                    changed = true
                }
            }
        }
        return changed
    }

    // ── Hot-swap de layout ─────────────────────────────────────────────────
    /**
     * Hot-swap de layout: atualiza conteúdo das áreas sem reconstruir a hierarquia de views.
     *
     * Retorna TRUE se o swap foi possível (estrutura compatível).
     * Retorna FALSE se a estrutura mudou (número de áreas ou geometria) → chamador deve fazer full update.
     *
     * Condição: o layout atual deve estar ativo, ter o mesmo número de áreas E cada área
     * precisa ter a mesma posição na tela. Se estiver OK, só atualiza os players/mídia
     * internamente.
     */
    fun hotSwapLayout(layout: Layout): Boolean {
        if (!active || areaViews.isEmpty()) return false

        val incomingAreas = layout.areas
        if (incomingAreas.size != areaViews.size) return false  // número de áreas mudou → full update

        // Indexa áreas novas por areaId para lookup rápido
        val incomingMap = incomingAreas.associateBy { "area_${it.areaId}" }

        // Verifica compatibilidade de posição de cada área
        areaViews.forEach { av ->
            val newArea = incomingMap[av.areaKey] ?: return false  // área nova não existe na lista atual → full update

            // Compara posição e tamanho da área atual com os da nova área
            val currentPosition = av.area?.position
            val newPosition = newArea.position
            val sameGeometry = currentPosition != null &&
                currentPosition.x == newPosition.x &&
                currentPosition.y == newPosition.y &&
                currentPosition.width == newPosition.width &&
                currentPosition.height == newPosition.height

            // Every area is checked before any is updated, so a mismatch leaves the current layout
            // untouched.
            if (!sameGeometry) return false // geometria mudou → full update
        }

        // Todas as geometrias são idênticas — hot-swap seguro
        areaViews.forEach { av ->
            val newArea = incomingMap[av.areaKey] ?: return@forEach
            av.updateArea(newArea)
        }

        // Atualiza a duração do layout
        var newDuration = layout.syncRules.totalDuration
        // playbackStartMs is not reset. If the new duration is shorter than the time already
        // elapsed, the next tick ends the layout.
        if (newDuration <= 0L) newDuration = 10L
        durationSeconds = newDuration

        Log.i("LayoutPlayerView", "🔀 Hot-swap aplicado: conteúdos atualizados em tempo real (ciclo ${durationSeconds}s)")
        return true
    }

    // ── Helpers ────────────────────────────────────────────────────────────
    fun parseResolution(resolution: String): Pair<Int, Int> {
        // The format is "WxH" with a lowercase x, for example "1080x1920" gives (1080, 1920). Any
        // parse failure falls back to 1920x1080.
        return try {
            val parts = resolution.split("x")
            Pair(parts[0].toInt(), parts[1].toInt())
        } catch (e: Exception) {
            Pair(1920, 1080)
        }
    }
}
