package com.selronix.player.layout.playback

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Outline
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewOutlineProvider
import android.webkit.ConsoleMessage
import android.webkit.PermissionRequest
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.ImageView

import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.ProgressiveMediaSource
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView

import coil.Coil
import coil.request.ImageRequest

import com.selronix.player.R
import com.selronix.player.layout.models.AreaContent
import com.selronix.player.layout.models.LayoutArea
import com.selronix.player.playback.ExoPlayerPool

import app.device.HtmlUtils


/**
 * Player de uma área do layout: vídeo (ExoPlayer), imagem (Coil), HTML (WebView
 * obtida do pool) e fabric (cor de fundo ou imagem).
 */
class AreaPlayerView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    var area: LayoutArea? = null
        private set

    /** Chave desta área nos pools de player e de WebView. */
    var areaKey = "area_${System.nanoTime()}"
        private set

    private val playerView: PlayerView
    private val imageView: ImageView
    private var webView: WebView? = null

    /** Chave sob a qual esta view segurou uma WebView do pool. */
    private var poolKey: String? = null
    private var exoPlayer: ExoPlayer? = null
    private val handler = Handler(Looper.getMainLooper())

    // Playlist controlada pelo app
    private val contents = mutableListOf<AreaContent>()
    private var content: AreaContent? = null
    private var currentIndex = -1
    private var timeoutRunnable: Runnable? = null
    private var stopped = false

    // Watchdog de área em branco: sonda JS periódica na WebView.
    private var released = false
    private var probeRunnable: Runnable? = null
    private var blankAttempts = 0
    private var lastFrameCount: Long = -1      // contador de rAF visto no último probe

    // Última posição do vídeo vista por isVideoAdvancing()
    private var lastVideoPositionMs = -1L

    init {
        // Inflated without attaching (false), so the addView below adds it exactly once.
        playerView = LayoutInflater.from(context).inflate(R.layout.player_view, this, false) as PlayerView
        playerView.visibility = View.GONE
        // Keeps the last frame on screen across player resets, with black showing before the first
        // frame.
        playerView.setKeepContentOnPlayerReset(true)
        playerView.setShutterBackgroundColor(Color.BLACK)
        addView(playerView)
        imageView = ImageView(context)
        imageView.scaleType = ImageView.ScaleType.FIT_XY
        imageView.layoutParams = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT
        )
        imageView.visibility = View.GONE
        addView(imageView)
        lastFrameCount = -1L
    }

    /**
     * True se a rede ativa declara capacidade de INTERNET. Usado para decidir se
     * a URL remota de um wrapper HTML local pode ser carregada.
     */
    fun hasInternet(): Boolean {
        return try {
            val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE)
                as? ConnectivityManager ?: return false
            val active = cm.activeNetwork ?: return false
            val caps = cm.getNetworkCapabilities(active) ?: return false
            // Checks only the declared capability, not whether the network has been validated.
            caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        } catch (e: Exception) {
            false
        }
    }

    /** Indica se o vídeo visível avançou de posição desde a última chamada. */
    internal fun isVideoAdvancing(): Boolean {
        val player = exoPlayer ?: return false
        var advanced = false
        try {
            if (playerView.visibility == View.VISIBLE && player.isPlaying) {
                val position = player.currentPosition
                // The first reading after playback starts compares with -1 and so reports
                // advancing. The stored position only moves while the video is visible and
                // playing.
                advanced = position != lastVideoPositionMs
                lastVideoPositionMs = position
            }
        } catch (_: Exception) {}
        return advanced
    }

    /**
     * media_id do vídeo atualmente em exibição nesta área, ou null se o conteúdo
     * atual não é vídeo.
     */
    val currentVideoMediaId: String?
        get() = content?.let { if (it.isVideo) it.mediaId else null }

    /**
     * Aplica volume diretamente ao ExoPlayer desta área, independente do conteúdo
     * ativo. Retorna true se o volume mudou.
     */
    fun setAudioEnabled(enabled: Boolean): Boolean {
        val player = exoPlayer ?: return false
        val target = if (enabled) 1f else 0f
        val old = player.volume
        // This view only ever sets 0f or 1f, so exact comparison is enough to skip a no-op.
        if (old == target) return false
        player.volume = target
        Log.i(
            "AreaPlayerView",
            "🔊 Area $areaKey volume updated: ${if (enabled) "UNMUTED" else "MUTED"} (${old} -> $target)"
        )
        return true
    }

    fun setArea(layoutArea: LayoutArea) {
        this.area = layoutArea
        // Set before obtainWebView below, so a first lease is keyed by the area id rather than the
        // nanoTime default.
        areaKey = "area_${layoutArea.areaId}"
        released = false  // nova configuração: release() volta a valer
        contents.clear()
        contents.addAll(layoutArea.contents)

        // Garante uma WebView já na configuração se a área tiver conteúdo HTML.
        if (layoutArea.contents.any { it.isWeb }) {
            obtainWebView()
        }

        applyStyle(layoutArea)
        // Decided from the whole content list. An empty list is never a video playlist.
        videoPlaylist = contents.isNotEmpty() && contents.all { it.isVideo }
        reset()
    }

    fun updateArea(newArea: LayoutArea) {
        area = newArea
        applyStyle(newArea)
        // Só mexe no playback se a playlist realmente mudou.
        val newContents = newArea.contents
        // List equality compares element by element in order, so a reorder also counts as a
        // change.
        val unchanged = newContents == contents.toList()
        if (unchanged) {
            return
        }
        val wasPlaylist = videoPlaylist
        contents.clear()
        contents.addAll(newContents)
        // Playlist nativa: zera só a decisão, o player segue tocando até o próximo start.
        videoPlaylist = contents.isNotEmpty() && contents.all { it.isVideo }
        // While the list stays video-only, clearing playlistActive makes the next syncPlaylist
        // rebuild the player's sources from the new list.
        if (videoPlaylist || wasPlaylist) {
            playlistActive = false
            if (!videoPlaylist) {
                // Saindo da playlist nativa: para o vídeo e solta o listener dela aqui, pois
                // content = null esconde do showContent que havia vídeo tocando.
                playlistListener?.let { exoPlayer?.removeListener(it) }
                playlistListener = null
                exoPlayer?.stop()
                exoPlayer?.clearVideoSurface()
                playerDetached = true
                playerView.visibility = View.GONE
                currentUrl = null
                content = null
            }
        }
    }

    /** Zera o estado de exibição e do watchdog para a configuração atual. */
    fun reset() {
        content = null
        currentUrl = null
        playerDetached = false
        currentIndex = -1
        playlistActive = false
        cancelProbe()
        timeoutRunnable?.let { handler.removeCallbacks(it) }
        timeoutRunnable = null
        stopped = false
        blankAttempts = 0        // conteúdo novo → começa do zero o contador de detecções
        lastFrameCount = -1L     // rAF é do documento anterior: zera o comparador
    }

    /** Sem efeito nesta view. */
    fun setVideoRotation(degrees: Float) {
    }

    // ===================== estilo =====================

    private fun applyStyle(area: LayoutArea) {
        try {
            when (area.fit?.lowercase()) {
                "contain" -> {
                    imageView.scaleType = ImageView.ScaleType.FIT_CENTER
                    playerView.resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FIT
                }
                "cover" -> {
                    imageView.scaleType = ImageView.ScaleType.CENTER_CROP
                    playerView.resizeMode = AspectRatioFrameLayout.RESIZE_MODE_ZOOM
                }
                "fill" -> {
                    imageView.scaleType = ImageView.ScaleType.FIT_XY
                    playerView.resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FILL
                }
                else -> {
                    imageView.scaleType = ImageView.ScaleType.FIT_XY
                    playerView.resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FIT
                }
            }

            val bgColor = area.bgColor
            if (bgColor != null && Regex("^#[0-9a-fA-F]{6}$").matches(bgColor)) {
                // Opacity is a 0..100 percentage mapped onto 0..255: 50 gives 50*255/100 = 127,
                // and a missing value means fully opaque. Only #RRGGBB passes the regex, so alpha
                // never comes from the color string.
                val alpha = (area.bgOpacity ?: 100).coerceIn(0, 100) * 255 / 100
                val parsed = Color.parseColor(bgColor)
                setBackgroundColor(Color.argb(alpha, Color.red(parsed), Color.green(parsed), Color.blue(parsed)))
            } else {
                setBackgroundColor(Color.TRANSPARENT)
            }

            val cornerRadius = area.cornerRadius ?: 0
            if (cornerRadius > 0) {
                // Width of at least 1 keeps the scale below from dividing by zero. Example: radius
                // 20 on a 400-wide design area shown 1200 px wide gives a 60 px corner.
                val designWidth = area.position.width.coerceAtLeast(1)
                outlineProvider = object : ViewOutlineProvider() {
                    override fun getOutline(view: View, outline: Outline) {
                        // Raio definido na largura do layout, escalado para a largura real da view.
                        val radius = cornerRadius * (view.width.toFloat() / designWidth)
                        outline.setRoundRect(0, 0, view.width, view.height, radius)
                    }
                }
                clipToOutline = true
            } else if (clipToOutline) {
                // The default outline is put back only when clipping was on; a view that was never
                // clipped is left untouched.
                clipToOutline = false
                outlineProvider = ViewOutlineProvider.BACKGROUND
            }
        } catch (e: Exception) {
            Log.w("AreaPlayerView", "estilo da área ignorado: ${e.message}")
        }
    }

    // ===================== exoplayer direto =====================

    fun resume() {
        try { webView?.onResume() } catch (_: Exception) {}
        // After a resume the watchdog restarts at the normal 20 s interval.
        if (content?.isWeb == true && webView?.visibility == View.VISIBLE) {
            scheduleProbe()
        }
        // Sets playWhenReady regardless of which content is showing.
        try { exoPlayer?.playWhenReady = true } catch (_: Exception) {}
    }

    fun pause() {
        try { exoPlayer?.playWhenReady = false } catch (_: Exception) {}
        cancelProbe()
        // Only a visible WebView is paused, while resume calls onResume unconditionally.
        try { webView?.let { if (it.visibility == View.VISIBLE) it.onPause() } } catch (_: Exception) {}
    }

    /**
     * Sonda a página HTML visível: verifica se o body tem conteúdo e se o contador
     * de requestAnimationFrame avançou desde a última sonda. Sem resposta do JS em
     * 6s, página vazia ou rAF parado contam como área em branco.
     */
    private fun probeWebContent() {
        val wv = webView ?: return
        val current = content ?: return
        if (!current.isWeb || wv.visibility != View.VISIBLE) return
        var answered = false
        val timeout = Runnable {
            if (!answered) {
                Log.e("AreaPlayerView", "🚨 Área $areaKey: JS não respondeu ao probe — WebView travada")
                onBlankDetected("js_timeout")
            }
        }
        // The answered flag stops this timeout from reporting a blank once the JS callback or the
        // catch below has handled the probe.
        handler.postDelayed(timeout, 6_000L)
        try {
            wv.evaluateJavascript(PROBE_SCRIPT) { result ->
                answered = true
                handler.removeCallbacks(timeout)
                val value = (result ?: "null").replace("\"", "")
                if (!value.startsWith("ok")) {
                    Log.w("AreaPlayerView", "⚠️ Área $areaKey sem conteúdo renderizado: $value")
                    onBlankDetected("empty_body")
                    return@evaluateJavascript
                }
                // The callback gets the script result as a JSON string, so the quotes are stripped
                // first. "ok:1280x720:345" yields 345 frames. A tail that does not parse gives -1,
                // which never counts as stalled.
                val frames = value.substringAfterLast(':').toLongOrNull() ?: -1L
                // A stall needs two consecutive healthy readings with the same count.
                // lastFrameCount is -1 right after a load or a new show, so the first probe of a
                // document only sets the baseline.
                val stalled = frames >= 0L && lastFrameCount >= 0L && frames == lastFrameCount
                lastFrameCount = frames
                if (stalled) {
                    Log.w("AreaPlayerView", "⚠️ Área $areaKey: rAF congelado em $frames — compositor parado")
                    onBlankDetected("raf_stalled")
                } else {
                    if (blankAttempts > 0) {
                        Log.i("AreaPlayerView", "✅ Área $areaKey voltou a renderizar")
                    }
                    blankAttempts = 0
                    scheduleProbe()  // reagenda no ciclo saudável normal
                }
            }
        } catch (e: Exception) {
            answered = true
            handler.removeCallbacks(timeout)
            Log.e("AreaPlayerView", "Probe falhou na área $areaKey: ${e.message}")
            onBlankDetected("probe_exception")
        }
    }

    private fun scheduleProbe(fast: Boolean = false) {
        // Cancelling first keeps at most one probe queued per view.
        cancelProbe()
        // fast=true: primeira checagem logo após a página terminar de carregar.
        val interval = if (fast) 4_000L else 20_000L
        val r = Runnable { probeWebContent() }
        probeRunnable = r
        handler.postDelayed(r, interval)
    }

    private fun cancelProbe() {
        probeRunnable?.let { handler.removeCallbacks(it) }
        probeRunnable = null
    }

    /**
     * Tentativa de recuperação em escala:
     * 1) 1ª detecção → reload no documento atual
     * 2) 2ª consecutiva → recria a WebView da área
     * 3) 3ª consecutiva → registra telemetria, reexibe o conteúdo em 5s e escala
     *    o restart do processo pelo callback global (no máximo 1 a cada 30min).
     */
    private fun onBlankDetected(reason: String) {
        // blankAttempts counts consecutive detections for this area. A healthy probe, showWeb or
        // reset sets it back to 0, while totalBlankCount only grows.
        blankAttempts++
        totalBlankCount++
        val current = content
        Log.w("AreaPlayerView", "🩹 Área $areaKey em branco ($reason), tentativa $blankAttempts")
        when (blankAttempts) {
            1 -> {
                try { webView?.reload() } catch (_: Exception) {}
                scheduleProbe()   // checa se o reload resolveu
            }
            2 -> recreateWebView()
            else -> {
                Log.e("AreaPlayerView", "❌ Área $areaKey segue em branco após recriar a WebView")
                unrecoverableCount++
                try {
                    com.selronix.player.monitoring.RemoteLogger.log(
                        "warning", "layout",
                        "Área $areaKey sem renderizar HTML após 2 tentativas ($reason) — " +
                            "Chromium do processo inutilizável, restart necessário")
                } catch (_: Exception) {}
                // Resetting here lets a later detection start again from the reload step.
                blankAttempts = 0

                // Reshows the item captured on entry, not whatever content holds 5 s later.
                // release() drops this post through removeCallbacksAndMessages.
                if (current != null) {
                    handler.postDelayed({ showContent(current, 0) }, 5_000)
                }

                // Escala o restart do processo, no máximo 1 a cada 30min.
                val now = android.os.SystemClock.elapsedRealtime()
                // lastRestartMs lives in the companion, so the 30 min window (1_800_000 ms) is
                // shared by every area in the process. It starts at 0 against elapsedRealtime, so
                // the first escalation needs 30 min since boot.
                if (now - lastRestartMs >= 30 * 60_000L) {
                    lastRestartMs = now
                    try {
                        restartCallback?.invoke("area $areaKey sem renderizar ($reason)")
                    } catch (e: Exception) {
                        Log.e("AreaPlayerView", "Falha ao escalar restart: ${e.message}")
                    }
                }
            }
        }
    }

    /**
     * Descarta a WebView da área e pega uma nova do pool, reexibindo o conteúdo
     * HTML atual. A surface do player não é tocada.
     */
    private fun recreateWebView() {
        try {
            cancelProbe()
            timeoutRunnable?.let { handler.removeCallbacks(it) }
            timeoutRunnable = null

            // Removed only while it is still a child of this view.
            webView?.let { wv ->
                if (wv.parent === this) removeView(wv)
            }
            webView = null

            // Descarta a WebView comprometida em vez de devolvê-la ao pool.
            poolKey?.let { AreaWebViewPool.discard(it) }

            // Pega uma WebView nova e segura pro conteúdo atual.
            obtainWebView()
                ?: run {
                    Log.e("AreaPlayerView", "Não foi possível obter WebView nova para $areaKey")
                    return
                }
            Log.i("AreaPlayerView", "🔄 WebView da área $areaKey substituída por uma nova")

            // Re-renderiza o conteúdo HTML corrente na WebView nova.
            val current = content
            // Content that is no longer HTML is not reshown on the new WebView.
            if (current?.isWeb == true) showContent(current, 0)
        } catch (e: Exception) {
            Log.e("AreaPlayerView", "Falha ao recuperar WebView da área: ${e.message}", e)
        }
    }

    /**
     * Libera todos os recursos (player + webview). Idempotente: chamadas repetidas
     * não têm efeito.
     */
    fun release() {
        // setArea clears released again, so a view given a new area can be released once more.
        if (released) return
        released = true
        cancelProbe()
        timeoutRunnable?.let { handler.removeCallbacks(it) }
        timeoutRunnable = null
        // Clears every pending callback of this view's handler, including delayed reshows and
        // posted WebView recreations.
        handler.removeCallbacksAndMessages(null)
        playerView.player = null

        // O listener da playlist nativa sai junto com o player.
        playlistListener?.let { exoPlayer?.removeListener(it) }
        playlistListener = null

        exoPlayer?.stop()
        exoPlayer?.clearMediaItems()
        // The player goes back to the pool only after stop and clearMediaItems.
        ExoPlayerPool.releaseAreaPlayer(areaKey)
        exoPlayer = null

        // Devolve a WebView ao pool.
        try {
            webView?.let { if (it.parent === this) removeView(it) }
            webView = null
            // Here the WebView is recycled, while recreateWebView discards it instead.
            poolKey?.let { AreaWebViewPool.recycle(it) }
        } catch (e: Exception) {
            Log.e("AreaPlayerView", "Erro ao reciclar WebView da área $areaKey", e)
        }
    }

    // ===================== renderizacao por tipo =====================

    private fun obtainWebView(): WebView? {
        // A WebView is reused only while it is still a child of this view; otherwise a lease is
        // taken again.
        webView?.let { if (it.parent === this) return it }
        return try {
            // The first lease is keyed by areaKey. After that, the key returned by the pool is
            // kept, so later acquires and the final recycle or discard target the same pool entry.
            val key = poolKey ?: areaKey
            val lease = AreaWebViewPool.acquire(key, context)
            poolKey = lease.key
            val wv = lease.webView
            wv.layoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
            )
            wv.visibility = View.GONE
            // Clients are installed before addView, so callbacks set by a previous user of the
            // pooled WebView never reach this area.
            installWebClients(wv)
            addView(wv)
            webView = wv
            wv
        } catch (e: Exception) {
            Log.e("AreaPlayerView", "Falha ao obter WebView do pool para $areaKey: ${e.message}", e)
            null
        }
    }

    /**
     * Instala os clients da WebView obtida do pool, sobrescrevendo os que ela
     * trouxer de um uso anterior.
     */
    private fun installWebClients(wv: WebView) {
        try {
            wv.webViewClient = object : WebViewClient() {
                override fun onPageFinished(view: WebView?, url: String?) {
                    super.onPageFinished(view, url)
                    // A página em branco posta após uma falha não é conteúdo a sondar.
                    if (url == ABOUT_BLANK) return
                    onPageLoaded()
                    onPageReady(view)
                }
                override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                    super.onPageStarted(view, url, favicon)
                    timeoutRunnable?.let { handler.removeCallbacks(it) }
                    stopped = false
                    val r = Runnable { if (!stopped) onHtmlLoadFailed() }
                    timeoutRunnable = r
                    handler.postDelayed(r, 15_000) // timeout de carregamento da página
                }
                override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
                    super.onReceivedError(view, request, error)
                    // Subresource errors are ignored; only a failed main document clears the page
                    // and reports.
                    if (request?.isForMainFrame == true) {
                        Log.w("AreaPlayerView", "WebView main-frame error: ${error?.description}")
                        onHtmlLoadFailed(true)
                    }
                }
                // Renderer da WebView morreu: recria a WebView da área.
                override fun onRenderProcessGone(view: WebView?, detail: RenderProcessGoneDetail?): Boolean {
                    Log.e("AreaPlayerView", "🚨 WebView renderer da área morreu — recriando")
                    handler.post { recreateWebView() }
                    return true  // tratado: o app não é encerrado junto com o renderer
                }
                override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
                    val host = request?.url?.toString() ?: return false
                    // URLs containing these YouTube hosts stay inside the WebView (false);
                    // anything else gets the default handling.
                    return if (host.contains("youtube.com") || host.contains("youtube-nocookie.com") ||
                        host.contains("googlevideo.com")) false
                    else super.shouldOverrideUrlLoading(view, request)
                }
            }
            wv.webChromeClient = object : WebChromeClient() {
                override fun onConsoleMessage(msg: ConsoleMessage?): Boolean {
                    // Returning true marks every console message as handled; only those starting
                    // with "YT_" are logged.
                    val m = msg?.message() ?: return true
                    if (m.startsWith("YT_")) Log.w("AreaPlayerView", "YouTube: $m")
                    return true
                }
                // Câmera, microfone e afins não são dados a conteúdo web.
                override fun onPermissionRequest(req: PermissionRequest?) {
                    req?.deny()
                }
            }
        } catch (e: Exception) {
            Log.e("AreaPlayerView", "Erro ao instalar clients da WebView", e)
        }
    }

    private fun showContent(c: AreaContent, startPositionSeconds: Long) {
        // Parar vídeo ANTES de renderizar novo conteúdo
        val wasVideo = content?.isVideo == true
        val wasWeb = content?.isWeb == true
        val newContentIsVideo = c.isVideo
        val newContentIsWeb = c.isWeb

        // content is replaced only after the previous type has been read; the cleanup below
        // depends on that order.
        content = c

        if (wasVideo && !newContentIsVideo) {
            Log.d("AreaPlayerView", "🛑 Parando vídeo para liberar recursos")
            exoPlayer?.pause()
            exoPlayer?.stop()

            // Remove vídeo do playerView e limpa referências
            exoPlayer?.clearVideoSurface()
            playerDetached = true
            playerView.visibility = View.GONE
        }
        if (wasWeb && !newContentIsWeb) {
            Log.d("AreaPlayerView", "🧹 Limpando WebView para liberar RAM")
            // para a checagem antes de matar a página
            cancelProbe()
            // Loading about:blank frees the page, and onPageFinished ignores that URL, so no probe
            // is armed for it.
            webView?.loadUrl(ABOUT_BLANK)
            webView?.visibility = View.GONE
        }
        val newContentIsImage = c.isImage
        if (!newContentIsImage) {
            imageView.visibility = View.GONE
            imageView.setImageDrawable(null)
        }

        // Fade só quando a área pede fade, sem offset e havendo conteúdo anterior.
        val fadeArea = "fade".equals(area?.transition, ignoreCase = true) &&
                startPositionSeconds == 0L &&
                (wasVideo || wasWeb || imageView.drawable != null || currentIndex >= 0)

        // A start in the middle of an item never fades. currentIndex is -1 after reset and 0 once
        // something has been shown, so it marks a previous show.
        if (fadeArea) {
            animate().cancel()
            alpha = 0f
            animate().alpha(1f).setDuration(450).start()
        }
        currentIndex = 0

        when {
            c.isVideo -> showVideo(c, startPositionSeconds)
            c.isImage -> showImage(c)
            c.isWeb -> showWeb(c)
            c.isFabric -> showFabric(c)
        }
    }

    private fun showVideo(c: AreaContent, startPosSeconds: Long) {
        val url = c.url ?: return
        playerView.visibility = View.VISIBLE
        playVideoUrl(url, c.audio == true, startPosSeconds)
    }

    private fun playVideoUrl(url: String, audioEnabled: Boolean, startPosSeconds: Long) {
        val isFile = url.startsWith("/") || url.startsWith("file://")
        if (isFile) {
            val path = url.removePrefix("file://")
            val f = java.io.File(path)
            // Files that are missing or under 1024 bytes are refused before the player is touched.
            if (!f.exists() || f.length() < 1024L) {
                Log.e("AreaPlayerView", "⛔ Arquivo inválido/pequeno: $path")
                return
            }
        }

        // Reusa o player da área; senão pede um ao pool.
        if (exoPlayer == null) {
            exoPlayer = ExoPlayerPool.getAreaPlayer(areaKey, context)
            playerView.player = exoPlayer
        } else if (playerDetached) {
            // Player existe mas foi detachado, re-attach
            playerView.player = null
            playerView.player = exoPlayer
        }
        playerDetached = false

        val same = (url == currentUrl)
        if (same && exoPlayer != null) {
            exoPlayer?.volume = if (audioEnabled) 1f else 0f
            // For the same URL the source is kept. It restarts only when ended or not playing,
            // preparing again if stop() left it idle; 12 s becomes a seek to 12_000 ms.
            if (exoPlayer?.playbackState == Player.STATE_ENDED || exoPlayer?.isPlaying == false) {
                if (exoPlayer?.playbackState == Player.STATE_IDLE) exoPlayer?.prepare()
                exoPlayer?.seekTo(if (startPosSeconds > 0) startPosSeconds * 1000 else 0)
                exoPlayer?.playWhenReady = true
            }
            return
        }

        currentUrl = url
        exoPlayer?.apply {
            stop()
            clearMediaItems()

            val item = if (isFile) {
                val f = java.io.File(url.removePrefix("file://"))
                MediaItem.fromUri(Uri.fromFile(f))
            } else {
                MediaItem.fromUri(url)
            }

            if (isFile) {
                val factory = DefaultDataSource.Factory(context)
                val src = ProgressiveMediaSource.Factory(factory).createMediaSource(item)
                setMediaSource(src)
            } else {
                setMediaItem(item)
            }

            videoScalingMode = C.VIDEO_SCALING_MODE_SCALE_TO_FIT
            volume = if (audioEnabled) 1f else 0f
            // With a single item, REPEAT_MODE_ALL loops that video until another item replaces it.
            repeatMode = Player.REPEAT_MODE_ALL
            prepare()
            if (startPosSeconds > 0) seekTo(startPosSeconds * 1000)
            playWhenReady = true
        }
    }

    private fun showImage(c: AreaContent) {
        val url = c.url ?: return
        // Conteúdo tipado como IMAGE mas com URL de vídeo é tocado como VIDEO.
        if (isVideoUrl(url)) {
            Log.w("AreaPlayerView", "⚠️ Conteúdo IMAGE com URL de vídeo ($url) — tratando como VIDEO na área $areaKey")
            imageView.visibility = View.GONE
            showVideo(c, 0)
            return
        }

        imageView.visibility = View.VISIBLE
        try {
            val context = imageView.context
            val loader = Coil.imageLoader(context)
            val request = ImageRequest.Builder(context)
                .data(url)
                .target(imageView)
                .crossfade(true)
                .allowHardware(false)
                .listener(
                    onSuccess = { _, _ -> },
                    onError = { _, result ->
                        Log.e("AreaPlayerView", "❌ Falha ao renderizar imagem na área $areaKey: $url", result.throwable)
                        // Telemetria da falha de renderização.
                        try {
                            com.selronix.player.monitoring.RemoteLogger.log(
                                "error", "layout",
                                "Imagem nao renderizou na area $areaKey " +
                                    "(${result.throwable.javaClass.simpleName}): $url"
                            )
                        } catch (_: Exception) {}
                    },
                    onStart = { _ -> },
                    onCancel = { _ -> }
                )
                .build()
            loader.enqueue(request)
        } catch (e: Exception) {
            Log.e("AreaPlayerView", "Erro ao carregar imagem", e)
        }
    }

    private fun isVideoUrl(url: String): Boolean {
        // Only the extension before any query or fragment is read: "clip.MP4?x=1#t" gives "mp4". A
        // name without a dot gives "" and stays an image.
        val ext = url.substringBefore('?').substringBefore('#')
            .substringAfterLast('.', "").lowercase()
        return ext in VIDEO_EXTENSIONS
    }

    private fun showWeb(c: AreaContent) {
        var url = c.url ?: return
        val wv = obtainWebView() ?: run {
            Log.e("AreaPlayerView", "showWeb sem WebView disponível na área $areaKey")
            return
        }
        wv.onResume()
        wv.visibility = View.VISIBLE
        stopped = false

        // Zera o watchdog e arma o timeout de carregamento.
        cancelProbe()
        blankAttempts = 0
        lastFrameCount = -1L

        timeoutRunnable?.let { handler.removeCallbacks(it) }
        val r = Runnable { if (!stopped) onHtmlLoadFailed() }
        timeoutRunnable = r
        // This 10 s timeout is replaced by the 15 s one armed in onPageStarted when loading
        // begins. onPageLoaded sets stopped, so a late run does nothing.
        handler.postDelayed(r, 10_000)

        // Only local HTML is inspected for a YouTube iframe or a wrapper URL. The load timeout
        // armed above stays in place for the early return too.
        if (url.startsWith("/") || url.startsWith("file://")) {
            val path = url.removePrefix("file://")
            val htmlFile = java.io.File(path)

            val embedUrl = HtmlUtils.findYoutubeIframeUrl(htmlFile)
            if (embedUrl != null) {
                HtmlUtils.loadYoutubeEmbed(wv, embedUrl)
                return
            }

            // Wrapper local apontando para outra URL: URL remota só é usada com internet.
            HtmlUtils.extractWrapperUrl(htmlFile)?.let {
                // A wrapper target that is not http(s) is always used. A remote one is used only
                // when the network reports INTERNET; otherwise the local file itself loads.
                if (!(it.startsWith("http://") || it.startsWith("https://")) || hasInternet()) {
                    url = it
                }
            }
        }

        if (url.startsWith("/")) url = Uri.fromFile(java.io.File(url)).toString()

        if (HtmlUtils.isYoutubeEmbedUrl(url)) {
            HtmlUtils.loadYoutubeEmbed(wv, url)
        } else {
            wv.loadUrl(url)
        }
    }

    private fun showFabric(c: AreaContent) {
        val url = c.url
        // With a URL, fabric is drawn like an image. Otherwise the color goes on the ImageView
        // background with the drawable cleared, and a color that fails to parse is ignored.
        if (!url.isNullOrEmpty()) {
            showImage(c)
        } else {
            imageView.visibility = View.VISIBLE
            imageView.setImageDrawable(null)
            if (!c.backgroundColor.isNullOrEmpty()) {
                try { imageView.setBackgroundColor(Color.parseColor(c.backgroundColor)) } catch (_: Exception) {}
            }
        }
    }

    /** Página carregou: cancela o timeout, injeta o viewport e arma a primeira sonda. */
    private fun onPageLoaded() {
        // Both load timeouts check stopped, so any timeout still queued becomes a no-op.
        stopped = true
        timeoutRunnable?.let { handler.removeCallbacks(it) }
        timeoutRunnable = null
        injectViewportMeta(webView)
        // A new document restarts its rAF counter, so the previous count must not be compared with
        // it.
        lastFrameCount = -1L
        scheduleProbe(true)
    }

    private fun onPageReady(view: WebView?) {
    }

    private fun injectViewportMeta(wv: WebView?) {
        wv?.evaluateJavascript("""(function() {
    var viewport = document.querySelector('meta[name="viewport"]');
    if (!viewport) {
        viewport = document.createElement('meta');
        viewport.name = 'viewport';
        viewport.content = 'width=device-width, initial-scale=1.0, maximum-scale=1.0, user-scalable=no';
        if (document.head) document.head.appendChild(viewport);
    }
})();""", null)
    }

    private fun onHtmlLoadFailed(immediate: Boolean = false) {
        timeoutRunnable?.let { handler.removeCallbacks(it) }
        timeoutRunnable = null
        stopped = false

        // Só erros imediatos do main-frame limpam a página e geram telemetria.
        if (!immediate) return
        cancelProbe()
        // Posted to run after the error callback returns. It is skipped if the area is no longer
        // showing web content by then.
        handler.post {
            try {
                if (content?.isWeb == true) {
                    webView?.loadUrl(ABOUT_BLANK)
                }
            } catch (_: Exception) {}
        }
        val url = content?.url
        val err = content?.description ?: ""
        Log.w("AreaPlayerView", "⚠️ HTML da área $areaKey não carregou: $url")
        try {
            com.selronix.player.monitoring.RemoteLogger.log(
                "warning", "layout",
                "HTML nao carregou na area $areaKey ($err): $url"
            )
        } catch (_: Exception) {}
    }

    // ===================== sync playlist =====================

    private var currentUrl: String? = null  // URL do vídeo atual em playback
    private var playerDetached = false       // evita re-attach desnecessário

    /**
     * Playlist só de vídeos com o ExoPlayer reusado: um MediaSource por vídeo e o
     * REPEAT_MODE_ALL do media3 cuidando das transições. Ativa quando a área tem
     * conteúdos e todos são VIDEO; arquivos locais ausentes ou pequenos são pulados.
     */
    private var videoPlaylist = false
    // Playlist nativa já carregada e tocando (idempotente).
    private var playlistActive = false
    // Listener que mantém volume por mídia; removido a cada novo playlist/release
    private var playlistListener: androidx.media3.common.Player.Listener? = null

    private fun startVideoPlaylist() {
        val videos = contents.filter { it.isVideo && !it.url.isNullOrEmpty() }
        if (videos.isEmpty()) return
        // Set early. Each return below that leaves nothing playing puts it back to false.
        playlistActive = true
        playerView.visibility = View.VISIBLE
        imageView.visibility = View.GONE
        imageView.setImageDrawable(null)
        cancelProbe()
        webView?.visibility = View.GONE
        if (exoPlayer == null) {
            exoPlayer = ExoPlayerPool.getAreaPlayer(areaKey, context)
            playerView.player = exoPlayer
        }
        val player = exoPlayer ?: run { playlistActive = false; return }

        // The previous listener is removed first so listeners do not pile up on the pooled player
        // when the playlist is rebuilt.
        playlistListener?.let { player.removeListener(it) }
        playlistListener = null

        player.stop()
        player.clearMediaItems()

        val factory = DefaultDataSource.Factory(context)
        // Vídeos que entraram na playlist, na mesma ordem dos índices do player.
        val playable = mutableListOf<AreaContent>()
        // mapNotNull drops skipped files, and playable is filled only for entries that produce a
        // source. So index i in the player is index i in playable and in audioFlags.
        val mediaSources = videos.mapNotNull { video ->
            val url = video.url ?: return@mapNotNull null
            val mediaItem = if (url.startsWith("/") || url.startsWith("file://")) {
                val path = url.removePrefix("file://")
                val file = java.io.File(path)
                if (!file.exists() || file.length() < 1024L) {
                    Log.w("AreaPlayerView", "⛔ Playlist: arquivo inválido/pequeno, pulando: $path")
                    return@mapNotNull null
                }
                MediaItem.fromUri(Uri.fromFile(file))
            } else {
                MediaItem.fromUri(url)
            }
            playable.add(video)
            // Remote URLs also go through ProgressiveMediaSource here, while playVideoUrl hands
            // remote URLs to setMediaItem.
            ProgressiveMediaSource.Factory(factory).createMediaSource(mediaItem)
        }
        if (mediaSources.isEmpty()) {
            playlistActive = false
            Log.w("AreaPlayerView", "⛔ Playlist de vídeo vazia após validação na área $areaKey")
            return
        }

        // Áudio por item da playlist: o listener resolve pelo índice de mídia atual.
        val audioFlags = playable.map { it.audio == true }
        player.setMediaSources(mediaSources)
        player.videoScalingMode = C.VIDEO_SCALING_MODE_SCALE_TO_FIT
        player.repeatMode = Player.REPEAT_MODE_ALL
        player.volume = volumeFor(audioFlags, 0)
        content = playable.first()
        playlistListener = object : Player.Listener {
            override fun onMediaItemTransition(mediaItem: MediaItem?, reason: Int) {
                val i = player.currentMediaItemIndex
                player.volume = volumeFor(audioFlags, i)
                // Past the end of playable this yields null, and volumeFor falls back to muted.
                content = playable.getOrNull(i)  // conteúdo atual acompanha o índice do player
            }
        }.also { player.addListener(it) }
        player.prepare()
        player.playWhenReady = true
        Log.i("AreaPlayerView", "🎬 Playlist nativa iniciada: ${mediaSources.size} vídeos em loop (reuso de decoder, sem churn) na área $areaKey")
    }

    // ===================== sync playlist (agendamento por tempo) =====================

    /**
     * Ajusta a playlist ao relógio do agendamento: soma as durações, encontra o
     * item e o offset da posição e troca o conteúdo se mudou. Playlist só de
     * vídeos é delegada ao ExoPlayer nativo via [videoPlaylist].
     */
    fun syncPlaylist(positionSeconds: Long) {
        if (contents.isEmpty()) return

        // Playlist só de vídeos → o ExoPlayer toca em loop sozinho.
        if (videoPlaylist) {
            if (!playlistActive) startVideoPlaylist()
            return
        }

        // Soma durações
        var totalDuration = 0L
        for (c in contents) {
            // Integer division truncates each duration to whole seconds, so 1500 ms adds 1 s.
            totalDuration += c.durationMs / 1000L
        }
        // If every item is under one second, nothing can be placed on the clock.
        if (totalDuration == 0L) return

        // Normaliza posição dentro do ciclo
        val pos = positionSeconds % totalDuration

        // Encontra item atual e offset
        var accumulated = 0L
        var targetItem: AreaContent? = null
        var offsetInItem = 0L
        for (c in contents) {
            val dur = c.durationMs / 1000L
            // Example: durations of 10_000, 5_000 and 15_000 ms give 10, 5 and 15 s, a 30 s cycle.
            // Position 47 s maps to 17, which falls in the third item at offset 2 s. Items shorter
            // than 1000 ms count as 0 s and are never selected.
            if (pos >= accumulated && pos < accumulated + dur) {
                targetItem = c
                offsetInItem = pos - accumulated
                break
            }
            accumulated += dur
        }
        if (targetItem == null) return

        // Se o conteúdo mudou, troca já no offset correto
        val current = this.content
        if (targetItem != current) {
            showContent(targetItem, offsetInItem)
        }
    }

    companion object {
        private const val ABOUT_BLANK = "about:blank"

        /** Sonda de conteúdo: 'ok:<largura>x<altura>:<frames rAF>' ou 'blank:<motivo>'. */
        private const val PROBE_SCRIPT = """
            (function() {
                try {
                    if (!window.__ptvProbe) {
                        window.__ptvProbe = { frames: 0 };
                        var tick = function() {
                            window.__ptvProbe.frames++;
                            requestAnimationFrame(tick);
                        };
                        requestAnimationFrame(tick);
                    }
                    var b = document.body;
                    if (!b) return 'blank:nobody';
                    var w = b.scrollWidth, h = b.scrollHeight;
                    if (w <= 0 || h <= 0) return 'blank:zero';
                    if (!b.children || b.children.length === 0) {
                        var t = (b.innerText || '').trim();
                        if (t.length === 0) return 'blank:empty';
                    }
                    return 'ok:' + w + 'x' + h + ':' + window.__ptvProbe.frames;
                } catch (e) { return 'blank:err'; }
            })();
        """

        /** Extensões de vídeo: se bater, é vídeo mesmo com type=IMAGE. */
        private val VIDEO_EXTENSIONS = setOf("mp4", "webm", "mkv", "avi", "mov", "m4v", "3gp", "flv", "ts")

        /** Nº de áreas que seguiram em branco após reload e recriação da WebView. */
        @Volatile
        var unrecoverableCount = 0
            private set

        /** Callback chamado para escalar o restart do processo. */
        @Volatile
        var restartCallback: ((String) -> Unit)? = null

        /** Total de detecções de área em branco nesta sessão. */
        @Volatile
        var totalBlankCount = 0
            private set

        @Volatile
        private var lastRestartMs = 0L

        // Índice fora da lista cai em volume zero.
        private fun volumeFor(audioFlags: List<Boolean>, index: Int): Float =
            if (audioFlags.getOrElse(index) { false }) 1f else 0f
    }
}
