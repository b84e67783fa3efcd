package com.selronix.player.playback

import android.content.Context
import android.graphics.Color
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.ConsoleMessage
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.VideoSize
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.ProgressiveMediaSource
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView
import coil.Coil
import coil.request.ErrorResult
import coil.request.ImageRequest
import coil.request.SuccessResult
import com.selronix.player.R
import com.selronix.player.layout.models.Layout
import com.selronix.player.layout.playback.LayoutPlayerView
import com.selronix.player.monitoring.RemoteLogger
import com.selronix.player.util.WebAppInterface
import app.device.HtmlUtils
import java.io.File

/**
 * MediaRenderer - exibe vídeo, imagem, HTML, YouTube e layouts.
 *
 * Cuidados de memória:
 * - @Volatile na geração de renderização
 * - WebView resetada a cada 10 usos HTML (libera memória nativa)
 * - ExoPlayer obtido do pool compartilhado
 * - Handlers com remoção garantida
 * - ImageView sem referência a drawables antigos
 */
class MediaRenderer(
    private val context: Context,
    private val videoContainer: FrameLayout,
    private val imageView: ImageView,
    private var webView: WebView,  // var para permitir substituição após crash
    private val layoutPlayerView: LayoutPlayerView
) {
    private lateinit var playerView: PlayerView
    private var exoPlayer: ExoPlayer? = null
    private var currentPlayerListener: Player.Listener? = null
    /**
     * Display time in milliseconds, applied from onPageFinished.
     */
    private var currentHtmlDuration: Long = 0L
    private var webAppInterface: WebAppInterface? = null

    companion object {
        private const val TAG = "MediaRenderer"
        // true = PlayerView nova a cada vídeo
        private const val RECREATE_PLAYER_PER_VIDEO = true

        // ===== DIAGNÓSTICO: Contadores de reuse vs recreate =====
        @Volatile var playerReuses = 0
            private set
        @Volatile var playerRecreations = 0
            private set

        // ===== Flag runtime: permitir reuse de player entre vídeos diferentes =====
        // Quando a pipeline está limpa, reutiliza o mesmo ExoPlayer para um vídeo diferente.
        @Volatile var reuseVideoToVideo = true
    }

    // ===== CONTROLE DE INTERRUPÇÃO E GERAÇÃO (CRÍTICO) =====
    @Volatile
    private var renderGeneration = 0L  // ID único para cada renderização

    private val mainHandler = Handler(Looper.getMainLooper())

    // Handlers para agendar (pending - removidos no clear)
    private var pendingHtmlDurationRunnable: Runnable? = null
    private var pendingImageDurationRunnable: Runnable? = null

    // Handler para TIMEOUT (aguarda carregamento da WebView - removido no clear)
    private var htmlLoadTimeoutRunnable: Runnable? = null

    // Callbacks do HTML ativo (agendados após onPageFinished; limpos no clear)
    private var onHtmlCompletion: (() -> Unit)? = null
    private var onHtmlError: ((String) -> Unit)? = null
    /**
     * -1 means no HTML render has begun.
     */
    private var htmlGeneration = -1L  // Guarda qual renderização HTML está ativa

    // Última mídia de vídeo — para reload por tag
    private var lastMediaItem: MediaItem? = null
    private var lastMuteState: Boolean = false
    private var lastOnCompletion: (() -> Unit)? = null
    private var lastOnError: ((String) -> Unit)? = null

    // Contador de usos do WebView (reset após 10 usos para liberar memória nativa).
    // Só é incrementado em prepareForHtmlPlayback.
    private var htmlUsageCount = 0
    private val WEBVIEW_RECREATE_THRESHOLD = 10

    // Indica que o próximo showVideoInternal precisa reinicializar a pipeline de vídeo
    // (HTML, imagem ou layout usaram a tela desde o último vídeo).
    private var videoSurfaceDirty = true

    /**
     * PlayerView is created before any player exists. The player is attached later, in
     * initializePlayer.
     */
    init {
        recreatePlayerView()
        setupWebView()
    }

    // ─────────────────────────────────────────────────────────────────────
    // HELPERS
    // ─────────────────────────────────────────────────────────────────────

    private fun beginRender(): Long {
        // ===== LIMPEZA AGRESSIVA DE HANDLERS =====
        pendingHtmlDurationRunnable?.let { mainHandler.removeCallbacks(it) }
        pendingHtmlDurationRunnable = null
        pendingImageDurationRunnable?.let { mainHandler.removeCallbacks(it) }
        pendingImageDurationRunnable = null
        htmlLoadTimeoutRunnable?.let { mainHandler.removeCallbacks(it) }
        htmlLoadTimeoutRunnable = null
        // Every deferred callback (timers, player, image and WebView listeners) captures this
        // value and runs only while it is still current. The tracked runnables are removed first.
        // Untracked posts, such as the 3000 ms and 400 ms hides, are only dropped by clear() or
        // release() and otherwise become no-ops through the generation check.
        renderGeneration++
        return renderGeneration
    }

    private fun handleHtmlLoadError() {
        // The timeout runnable acts as a one-shot token shared by the timeout, main-frame errors
        // and onPageFinished. Whichever clears it first wins. An error arriving after the page
        // loaded is ignored.
        htmlLoadTimeoutRunnable?.let {
            mainHandler.removeCallbacks(it)
            htmlLoadTimeoutRunnable = null

            val cb = onHtmlError
            val comp = onHtmlCompletion
            // Both callbacks are cleared before either is invoked, so a callback that starts the
            // next item cannot see this render's callbacks again.
            onHtmlCompletion = null
            onHtmlError = null

            // The error callback takes priority. Without one, completion is called instead, so the
            // playlist still advances when a page fails to load.
            if (cb != null) cb("HTML não carregou")
            else comp?.invoke()
        }
    }

    /**
     * Chamado em onPageFinished do WebViewClient.
     * A completion só é agendada quando a página terminou de carregar.
     */
    private fun handleHtmlPageLoaded() {
        // ✅ Injeta meta viewport para suporte responsivo
        injectViewportMetaTag()

        // ✅ INJETAR POLYFILL DE WEB SPEECH API PARA ÁUDIO
        injectSpeechPolyfill()

        // Only the newest HTML render may react to a page load. Another show call bumps
        // renderGeneration without touching htmlGeneration. A late onPageFinished from an older
        // page, or one from the about:blank loads used to hide the WebView, then returns here
        // without scheduling anything. Both scripts above still run on every finished page.
        val gen = htmlGeneration
        if (gen != renderGeneration) {
            return  // renderização descartada
        }

        // ✅ Esconder vídeo/imagem antigos (WebView vai cobrir a tela)
        videoContainer.visibility = View.GONE
        imageView.visibility = View.GONE

        // Cancela o timeout
        htmlLoadTimeoutRunnable?.let {
            mainHandler.removeCallbacks(it)
            htmlLoadTimeoutRunnable = null

            // ✅ Agora agenda a completion (não esconde WebView)
            val completionCallback = onHtmlCompletion
            if (completionCallback != null) {
                val runnable = Runnable {
                    if (gen == renderGeneration) {
                        completionCallback()
                        onHtmlCompletion = null
                    }
                }
                pendingHtmlDurationRunnable = runnable
                // The display time counts from page load, not from showHtml. For example, a page
                // that takes 2000 ms to load with durationMs 15000 ends about 17000 ms after
                // showHtml was called.
                mainHandler.postDelayed(runnable, currentHtmlDuration)
            }
        }
    }

    /**
     * Esconde imageView e WebView após o primeiro frame do vídeo ter
     * sido exibido.
     */
    private fun hideOverlaysAfterVideoFirstFrame() {
        imageView.visibility = View.GONE
        // The page is unloaded only when it is on screen. about:blank stops its scripts and media
        // while the video plays.
        if (webView.visibility == View.VISIBLE) {
            webView.visibility = View.GONE
            webView.loadUrl("about:blank")
        }
    }

    /**
     * Roda a ação apenas se a geração atual ainda for a mesma.
     * Impede completions atrasados de avançarem após uma nova renderização.
     */
    private fun ifCurrent(gen: Long, action: () -> Unit) {
        if (gen == renderGeneration) action()
    }

    private fun injectSpeechPolyfill() {
        val script = """
        (function() {
            // Verifica se AndroidTTS está disponível
            if (typeof AndroidTTS === 'undefined') {
                console.error('❌ AndroidTTS não está disponível!');
                return;
            }
            
            console.log('🔊 Polyfill TTS: AndroidTTS detectado, configurando...');
            console.log('📊 Diagnóstico TTS: ' + AndroidTTS.getDiagnostics());
            
            // Função auxiliar para enviar texto ao TTS com retry
            function sendToAndroidTTS(text, retryCount) {
                retryCount = retryCount || 0;
                
                if (!text || text.trim() === '') {
                    console.warn('⚠️ Texto vazio, ignorando');
                    return;
                }
                
                // Verificar se TTS está pronto
                var isReady = false;
                try {
                    isReady = AndroidTTS.isReady();
                } catch(e) {
                    console.warn('⚠️ Erro ao verificar isReady: ' + e);
                }
                
                console.log('📱 Enviando áudio para AndroidTTS: ' + text + ' (ready=' + isReady + ', retry=' + retryCount + ')');
                
                try {
                    AndroidTTS.speak(text);
                } catch(e) {
                    console.error('❌ Erro ao chamar AndroidTTS.speak: ' + e);
                    
                    // Retry após delay se TTS não estiver pronto
                    if (retryCount < 3) {
                        console.log('⏳ Agendando retry em 500ms...');
                        setTimeout(function() {
                            sendToAndroidTTS(text, retryCount + 1);
                        }, 500);
                    }
                }
            }
            
            // Criar objeto speechSynthesis fake se não existir ou sobrescrever
            window.speechSynthesis = window.speechSynthesis || {};
            
            // Sobrescrever o método speak SEMPRE (para garantir que use AndroidTTS)
            window.speechSynthesis.speak = function(utterance) {
                var text = '';
                if (typeof utterance === 'string') {
                    text = utterance;
                } else if (utterance && utterance.text) {
                    text = utterance.text;
                } else if (utterance) {
                    text = String(utterance);
                }
                
                if (text && text.trim() !== '') {
                    sendToAndroidTTS(text.trim());
                    
                    // Disparar callbacks se existirem
                    if (utterance && typeof utterance.onstart === 'function') {
                        try { utterance.onstart({ type: 'start' }); } catch(e) {}
                    }
                    if (utterance && typeof utterance.onend === 'function') {
                        // Estimativa de duração: ~80ms por caractere
                        var estimatedDuration = Math.max(1000, text.length * 80);
                        setTimeout(function() {
                            try { utterance.onend({ type: 'end' }); } catch(e) {}
                        }, estimatedDuration);
                    }
                }
            };
            
            window.speechSynthesis.cancel = function() {
                console.log('🔇 TTS: cancel');
            };
            
            window.speechSynthesis.pause = function() {};
            window.speechSynthesis.resume = function() {};
            window.speechSynthesis.pending = false;
            window.speechSynthesis.speaking = false;
            window.speechSynthesis.paused = false;
            window.speechSynthesis.getVoices = function() { 
                return [{
                    name: 'Android TTS',
                    lang: 'pt-BR',
                    localService: true,
                    default: true
                }]; 
            };
            window.speechSynthesis.onvoiceschanged = window.speechSynthesis.onvoiceschanged || null;
            
            // SpeechSynthesisUtterance polyfill
            window.SpeechSynthesisUtterance = function(text) {
                this.text = text || '';
                this.lang = 'pt-BR';
                this.voice = null;
                this.volume = 1;
                this.rate = 1;
                this.pitch = 1;
                this.onstart = null;
                this.onend = null;
                this.onerror = null;
                this.onpause = null;
                this.onresume = null;
                this.onmark = null;
                this.onboundary = null;
            };
            
            console.log('✅ Polyfill TTS instalado com sucesso!');
            
            // Disparar evento voiceschanged para páginas que esperam por isso
            if (window.speechSynthesis.onvoiceschanged) {
                setTimeout(function() {
                    window.speechSynthesis.onvoiceschanged();
                }, 100);
            }
        })();
    """.trimIndent()

        // Runs on every finished page. Speech then goes through AndroidTTS, and onend fires after
        // an estimate of max(1000, length × 80) ms. For example, 30 characters give 2400 ms and 5
        // characters give 1000 ms. A failed speak is retried up to 3 times, 500 ms apart.
        webView.evaluateJavascript(script, null)
        Log.d(TAG, "Polyfill de Web Speech API injetado")
    }

    /**
     * Injeta meta tag viewport no HTML
     */
    private fun injectViewportMetaTag() {
        val viewportScript = """
        (function() {
            var viewport = document.querySelector('meta[name="viewport"]');
            if (!viewport) {
                viewport = document.createElement('meta');
                viewport.name = 'viewport';
                viewport.content = 'width=device-width, initial-scale=1.0, maximum-scale=1.0, user-scalable=no';
                if (document.head) {
                    document.head.appendChild(viewport);
                }
            }
        })();
    """.trimIndent()

        // A viewport tag is added only when the page has none and has a head element.
        webView.evaluateJavascript(viewportScript, null)
        Log.d(TAG, "Viewport meta tag verificada/injetada")
    }

    /**
     * Verifica se arquivo está pronto para playback
     */
    private fun isFileReadyForPlayback(mediaItem: MediaItem): Boolean {
        // Without a local configuration, the mediaId is parsed as the URI.
        val uri = mediaItem.localConfiguration?.uri ?: Uri.parse(mediaItem.mediaId)
        // A URI counts as local when its scheme is "file" or its path is absolute; anything else
        // skips the checks. For example, an https URI returns true without touching the disk.
        if (uri.scheme != "file" && uri.path?.startsWith("/") != true) {
            return true  // Não é local, assumir ok
        }

        val file = File(uri.path!!)

        // Verificar se existe
        if (!file.exists()) {
            Log.e(TAG, "File does not exist: ${file.absolutePath}")
            return false
        }

        // Rejeitar arquivos temporários/downloads incompletos
        if (file.name.endsWith(".tmp") || file.name.endsWith(".download")) {
            Log.e(TAG, "Attempted to play temp file: ${file.name}")
            return false
        }

        // Verificar tamanho mínimo
        val minSize = when (file.extension.lowercase()) {
            in listOf("mp4", "mkv", "webm", "avi") -> 10 * 1024  // 10KB mínimo para vídeo
            else -> 10  // 10 bytes para outros tipos
        }

        if (file.length() < minSize) {
            Log.e(TAG, "File too small (${file.length()} bytes): ${file.name}")
            return false
        }

        return true
    }

    private fun isNetworkAvailable(): Boolean {
        return try {
            val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
                ?: return false
            val network = connectivityManager.activeNetwork ?: return false
            val capabilities = connectivityManager.getNetworkCapabilities(network) ?: return false

            val hasInternet = capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            val isValidated = capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)

            // Both capabilities are required. A network that is connected but not validated counts
            // as unavailable.
            hasInternet && isValidated
        } catch (e: Exception) {
            Log.e(TAG, "Erro ao verificar conectividade", e)
            false
        }
    }

    /**
     * Pausa o player de vídeo ANTES de carregar/trocar em outros tipos de mídia.
     * Remove o listener para evitar que onPlaybackStateChanged fire completion tardio.
     * Mantém o player vivo no pool para reuso posterior.
     */
    private fun pauseAndDetachVideo() {
        // Pausa o ExoPlayer
        try {
            // The player stays prepared for reuse. Removing the listener keeps a late STATE_ENDED
            // or error from completing the item that replaced the video.
            exoPlayer?.playWhenReady = false
            // Remove listener antigo para não disparar completion fantasma
            currentPlayerListener?.let { exoPlayer?.removeListener(it) }
        } catch (_: Exception) {}

        currentPlayerListener = null
    }

    /**
     * Prepara a WebView para exibir um HTML:
     * 1. Nova geração de renderização (identifica qual HTML está ativo)
     * 2. Pausa o ExoPlayer
     * 3. Esconde o layout player
     * 4. Reseta o WebView a cada N usos (libera memória nativa acumulada)
     * 5. Mostra a WebView
     * 6. Agenda o timeout de carregamento; o completion é agendado em onPageFinished
     */
    private fun prepareForHtmlPlayback(
        durationMs: Long,
        onCompletion: () -> Unit,
        onError: ((String) -> Unit)? = null,
    ) {
        // Cria um novo ID único para essa renderização ANTES de tudo
        val gen = beginRender()
        // This must be set before any load starts, so that onPageFinished for this page passes the
        // generation check.
        htmlGeneration = gen
        // ===== O próximo vídeo precisa reinicializar a pipeline =====
        videoSurfaceDirty = true

        // Pausa o vídeo
        try {
            exoPlayer?.playWhenReady = false
        } catch (_: Exception) {}

        // Esconde o layout player se estiver ativo
        layoutPlayerView.clearLayout()
        layoutPlayerView.visibility = View.GONE

        // ===== OTIMIZAÇÃO: Reseta WebView a cada N usos para liberar memória nativa =====
        htmlUsageCount++
        if (htmlUsageCount >= WEBVIEW_RECREATE_THRESHOLD) {
            htmlUsageCount = 0
            Log.i(TAG, "Resetting WebView to free accumulated memory ($WEBVIEW_RECREATE_THRESHOLD uses)")

            webView.apply {
                stopLoading()
                loadUrl("about:blank")
                clearHistory()
                clearCache(true)
            }

            // Reconfigura settings
            setupWebView()
        }

        // Prepara para HTML
        webView.visibility = View.VISIBLE

        // Salva o completion e error para chamar DEPOIS que a página carregar completamente
        onHtmlCompletion = onCompletion
        onHtmlError = onError
        currentHtmlDuration = durationMs

        // Salva a geração em um val local para o closure do runnable
        val htmlGenLocal = htmlGeneration

        // Handler para TIMEOUT: se a WebView NÃO carregar em 10 segundos, erro ou completou
        htmlLoadTimeoutRunnable = Runnable {
            if (htmlGenLocal == renderGeneration) {
                handleHtmlLoadError()
            }
        }
        // The page must report onPageFinished or a main-frame error within 10000 ms. Otherwise
        // handleHtmlLoadError ends the item with an error, or with completion when no error
        // callback was given.
        mainHandler.postDelayed(htmlLoadTimeoutRunnable!!, 10000)
    }

    private fun recoverFromWebViewCrash() {
        try {
            val old = webView
            val parent = old.parent as? ViewGroup
            val index = parent?.indexOfChild(old) ?: -1
            val params = old.layoutParams
            val viewId = old.id
            val wasVisible = old.visibility == View.VISIBLE

            // Invalida qualquer completion/timeout pendente do HTML que morreu; com a WebView
            // escondida, o item em tela (imagem, vídeo) não é dela e segue com a sua completion.
            if (wasVisible) {
                pendingHtmlDurationRunnable?.let { mainHandler.removeCallbacks(it) }
                pendingHtmlDurationRunnable = null
                htmlLoadTimeoutRunnable?.let { mainHandler.removeCallbacks(it) }
                htmlLoadTimeoutRunnable = null
                renderGeneration++
            }

            // The stale HTML completion is always dropped. It is invoked below only when this page
            // was on screen, so the playlist moves on instead of waiting for a page that will
            // never finish.
            val pendingItemCompletion = onHtmlCompletion
            onHtmlCompletion = null

            parent?.removeView(old)
            try {
                old.destroy()
            } catch (_: Exception) {}

            // The replacement keeps the old id and is inserted at the same child index with the
            // same layout params, so it keeps its stacking order. Without a parent it is created
            // but never attached.
            val fresh = WebView(context).apply {
                id = viewId
                visibility = View.GONE
            }
            if (parent != null && index >= 0) parent.addView(fresh, index, params)
            webView = fresh
            // The new WebView needs the settings, clients and "AndroidTTS" interface applied
            // again; none carry over from the destroyed one.
            setupWebView()

            Log.i(TAG, "WebView substituída após morte do renderer")

            // Se estava exibindo este HTML, destrava a playlist avançando o item
            if (wasVisible) pendingItemCompletion?.invoke()
        } catch (e: Exception) {
            Log.e(TAG, "Falha ao recuperar WebView pós-crash: ${e.message}", e)
        }
    }

    /**
     * Recria a [PlayerView] completamente, com uma nova TextureView.
     * A view antiga é desassociada do player e removida do container.
     */
    private fun recreatePlayerView() {
        // ===== LIMPEZA AGRESSIVA DA VIEW ANTIGA =====
        if (::playerView.isInitialized) {
            try {
                // The old view is detached from the player before removal, so the player no longer
                // renders into it.
                playerView.player = null  // Desassocia player ANTES de remover
                videoContainer.removeView(playerView)  // Remove do hierarchy
            } catch (e: Exception) {
                Log.w(TAG, "Erro ao remover PlayerView anterior: ${e.message}")
            }
        }

        // Cria NOVA PlayerView
        val newPlayerView = LayoutInflater.from(context).inflate(
            R.layout.player_view,
            videoContainer,
            false,
        ) as PlayerView

        // Aplica configurações
        newPlayerView.setKeepContentOnPlayerReset(false)  // ❌ NÃO mostra último frame ao desassociar player
        newPlayerView.setShutterBackgroundColor(Color.BLACK)
        newPlayerView.setUseController(false)
        newPlayerView.resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FIT

        videoContainer.addView(newPlayerView)
        playerView = newPlayerView
        // During construction the init block runs before this property's initializer, so the first
        // PlayerView is never passed to the callback. Only later recreations reach it.
        onPlayerViewCreated?.invoke(newPlayerView)
        Log.d(TAG, "PlayerView recriada (TextureView nova)")
    }

    var onPlayerViewCreated: ((PlayerView) -> Unit)? = null

    private fun setupWebView() {
        try {
            // ===== LIMPEZA: Fecha a interface TTS anterior antes de criar uma nova =====
            webAppInterface?.shutdown()

            // Cria nova interface JavaScript para TTS
            webAppInterface = WebAppInterface(context.applicationContext)
            // The interface name must match the identifier the TTS polyfill checks for. The
            // platform exposes an interface only to pages loaded after it is added, so this has to
            // run before the next loadUrl.
            webView.addJavascriptInterface(webAppInterface!!, "AndroidTTS")

            webView.settings.apply {
                javaScriptEnabled = true
                domStorageEnabled = true
                allowFileAccess = true
                allowContentAccess = true
                // Uma página local não lê outros arquivos nem outras origens por script.
                allowFileAccessFromFileURLs = false
                allowUniversalAccessFromFileURLs = false
                // Pages may start media without a user gesture.
                mediaPlaybackRequiresUserGesture = false
                mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
                cacheMode = WebSettings.LOAD_DEFAULT
                setSupportZoom(false)
                builtInZoomControls = false
                loadWithOverviewMode = true
            }

            // WebViewClient com callback de onPageFinished para separar carregamento inicial do término
            webView.webViewClient = object : WebViewClient() {
                override fun onPageFinished(view: WebView?, url: String?) {
                    super.onPageFinished(view, url)
                    // ✅ Página terminou de carregar: agora sim, injeta polyfill e agenda completion
                    handleHtmlPageLoaded()
                }
                override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
                    super.onReceivedError(view, request, error)
                    // ✅ Se é main frame e erro: chama error callback
                    if (request?.isForMainFrame == true) {
                        Log.w(TAG, "WebView main-frame error: ${error?.description}")
                        handleHtmlLoadError()
                    }
                }

                // Chamado quando o processo do renderer da WebView morre. Retornando
                // true, o app não cai junto: a WebView é recriada e o item travado
                // é avançado, mantendo a playlist rodando.
                override fun onRenderProcessGone(view: WebView?, detail: RenderProcessGoneDetail?): Boolean {
                    Log.e(TAG, "🚨 WebView renderer morreu — substituindo WebView e avançando item")
                    try { RemoteLogger.log("warning", "playback", "WebView renderer morreu (RAM?) - recuperado sem derrubar o app") } catch (_: Exception) {}
                    // The replacement is deferred to the next main-loop turn, so the view is not
                    // removed and destroyed while its own client callback is still running.
                    mainHandler.post { recoverFromWebViewCrash() }
                    // Returning true tells the platform the crash was handled, so the app process
                    // is not killed along with the renderer.
                    return true
                }

                override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
                    val url = request?.url?.toString() ?: return false
                    // Returning false keeps navigation to these hosts inside the WebView.
                    if (url.contains("youtube.com") || url.contains("youtube-nocookie.com") || url.contains("googlevideo.com")) {
                        return false
                    }
                    return super.shouldOverrideUrlLoading(view, request)
                }
            }

            // WebChromeClient que repassa o console da página ao log
            webView.webChromeClient = object : WebChromeClient() {
                override fun onConsoleMessage(consoleMessage: ConsoleMessage?): Boolean {
                    Log.d(TAG, "WebView Console: ${consoleMessage?.message()}")
                    // Returning true marks the console message as handled after logging it.
                    return true
                }
            }

            // Fundo transparente para a WebView não cobrir vídeo/imagem abaixo
            webView.setBackgroundColor(Color.TRANSPARENT)

            // Hardware acceleration no Android 9+, software nas versões anteriores
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                webView.setLayerType(
                    View.LAYER_TYPE_HARDWARE,
                    null,
                )
            } else {
                webView.setLayerType(
                    View.LAYER_TYPE_SOFTWARE,
                    null,
                )
            }
        } catch (_: Exception) {}
    }

    /**
     * Inicializa o ExoPlayer e a PlayerView se ainda não existirem.
     */
    fun initializePlayer() {
        if (exoPlayer == null) {
            try {
                // Each player taken from the pool gets a new PlayerView, so no TextureView from
                // the previous video is reused.
                recreatePlayerView()

                // Pega ExoPlayer do pool global
                exoPlayer = ExoPlayerPool.getMainPlayer(context).also { player ->
                    playerView.player = player
                    onPlayerCreated?.invoke(player)
                }

                Log.d(TAG, "ExoPlayer obtido do pool + PlayerView nova")
            } catch (e: Exception) {
                Log.e(TAG, "Error initializing ExoPlayer: ${e.message}", e)
            }
        }
    }

    var onPlayerCreated: ((ExoPlayer) -> Unit)? = null

    // --- Public API ---

    val player: ExoPlayer? get() = exoPlayer

    val isPlaying: Boolean get() = exoPlayer?.isPlaying == true

    /**
     * Reports idle when no player is held.
     */
    val playbackState: Int get() = exoPlayer?.playbackState ?: Player.STATE_IDLE

    val currentPosition: Long get() = exoPlayer?.currentPosition ?: 0L

    val duration: Long get() = exoPlayer?.duration ?: 0L

    /**
     * Retorna a surface de vídeo interna da PlayerView quando o container está visível
     */
    val videoSurfaceView: View? get() {
        try {
            // Null whenever video is not the visible content, even though the PlayerView exists.
            if (!::playerView.isInitialized || videoContainer.visibility != View.VISIBLE) return null
            return playerView.videoSurfaceView
        } catch (_: Exception) { return null }
    }

    // --- Lifecycle ---

    fun pause() {
        // try/catch: o ExoPlayer pode já ter sido liberado
        try {
            exoPlayer?.playWhenReady = false
            exoPlayer?.pause()
        } catch (e: Exception) {
            Log.w(TAG, "Erro ao pausar player: ${e.message}")
        }

        // Pausa layout se ativo
        try {
            layoutPlayerView.pausePlayback()
        } catch (e: Exception) {
            Log.w(TAG, "Erro ao pausar layout: ${e.message}")
        }

        try {
            // Only a visible WebView is paused, while resume() always calls onResume.
            if (webView.visibility == View.VISIBLE) {
                webView.onPause()
            }
        } catch (_: Exception) {}
    }

    fun release() {
        // ===== LIMPEZA AGRESSIVA DE HANDLERS =====
        mainHandler.removeCallbacksAndMessages(null)
        renderGeneration++
        htmlLoadTimeoutRunnable = null
        onHtmlCompletion = null
        onHtmlError = null
        pendingHtmlDurationRunnable = null
        pendingImageDurationRunnable = null

        // The player goes back to the pool before the WebView is destroyed.
        releasePlayer()

        // Destroy WebView como última ação para liberar recursos nativos
        try {
            webView.apply {
                stopLoading()
                loadUrl("about:blank")
                clearHistory()
                clearCache(true)
                removeAllViews()

                // Remove WebView do parent ANTES de destroy
                (parent as? ViewGroup)?.removeView(this)
                destroy()
            }
            Log.d(TAG, "WebView destroyed successfully")
        } catch (e: Exception) {
            Log.e(TAG, "Error destroying WebView", e)
        }

        // Shutdown TTS para liberar recursos de áudio
        webAppInterface?.shutdown()
        webAppInterface = null
    }

    fun releasePlayer() {
        // ===== LIMPEZA AGRESSIVA DO PLAYER =====
        exoPlayer?.let { player ->
            // Remove o listener atual
            currentPlayerListener?.let { player.removeListener(it) }
        }

        currentPlayerListener = null

        // Desassocia do playerView para permitir GC da TextureView
        playerView.player = null

        // Devolve o player ao pool global (não destrói aqui)
        ExoPlayerPool.releaseMainPlayer()
        exoPlayer = null
        // Clearing the URI and marking the pipeline dirty makes the next showVideo load from
        // scratch.
        currentVideoUri = null
        videoSurfaceDirty = true
    }

    // --- Canonical API ---

    /**
     * Stop all playback and clear all UI elements.
     */
    fun clear() {
        // ===== LIMPEZA AGRESSIVA DE HANDLERS PRIMEIRO =====
        mainHandler.removeCallbacksAndMessages(null)
        renderGeneration++

        // htmlLoadTimeoutRunnable → removido no mainHandler.removeCallbacksAndMessages
        htmlLoadTimeoutRunnable = null
        onHtmlCompletion = null
        onHtmlError = null
        // pendingHtmlDurationRunnable e pendingImageDurationRunnable → removidos
        pendingHtmlDurationRunnable = null
        pendingImageDurationRunnable = null

        // Stay alive — just pause and clear media surface
        exoPlayer?.pause()
        exoPlayer?.stop()
        exoPlayer?.clearVideoSurface()
        exoPlayer?.clearMediaItems()
        // Forgetting the URI also rules out the same-video replay shortcut.
        currentVideoUri = null
        videoSurfaceDirty = true

        // Remove o listener do player se houver
        exoPlayer?.let { player ->
            currentPlayerListener?.let { player.removeListener(it) }
        }
        currentPlayerListener = null

        videoContainer.visibility = View.GONE
        imageView.setImageDrawable(null)
        imageView.visibility = View.GONE
        webView.stopLoading()
        webView.loadUrl("about:blank")
        webView.visibility = View.GONE

        // Esconde layouts também
        layoutPlayerView.clearLayout()
        layoutPlayerView.visibility = View.GONE
    }

    /**
     * Resume playback after pause.
     */
    fun resume() {
        try { webView.onResume() } catch (_: Exception) {}  // ✅ Libera a WebView pausada

        // Retoma layout se ativo
        try { layoutPlayerView.resumeLayout() } catch (e: Exception) {
            Log.w(TAG, "Erro ao retomar layout: ${e.message}")
        }

        // Só retoma vídeo se o container de vídeo estiver visível
        // (senão seria áudio zumbi de um vídeo escondido)
        try {
            // Video resumes only when its container is visible, so a hidden, paused video stays
            // silent.
            if (videoContainer.visibility == View.VISIBLE) {
                exoPlayer?.playWhenReady = true
                exoPlayer?.play()
            }
        } catch (e: Exception) {
            Log.w(TAG, "Erro ao retomar player: ${e.message}")
        }
    }

    /**
     * Show HTML file.
     * onCompletion é chamado APENAS quando a página termina de carregar E o tempo de exibição termina.
     * onError é chamado se o arquivo estiver ausente/vazio ou se a página não carregar.
     */
    fun showHtml(file: File, durationMs: Long, onCompletion: () -> Unit, onError: ((String) -> Unit)? = null) {
        // Valida arquivo HTML antes de exibir
        if (!file.exists() || file.length() < 10) {
            if (onError != null) {
                onError("Arquivo HTML ausente ou vazio")
            } else {
                onCompletion()
            }
            return
        }

        // Callbacks and the timeout must exist before any loadUrl below, so the first load events
        // already find them.
        prepareForHtmlPlayback(durationMs, onCompletion, onError)

        // Se o arquivo contém um iframe do YouTube, carrega o embed diretamente
        HtmlUtils.findYoutubeIframeUrl(file)?.let { url ->
            HtmlUtils.loadYoutubeEmbed(webView, url)
            return
        }

        // Detecta se é um wrapper HTML com URL remota
        val wrapperUrl = HtmlUtils.extractWrapperUrl(file)

        if (wrapperUrl != null) {
            if (wrapperUrl.startsWith("http://") || wrapperUrl.startsWith("https://")) {
                // Remote wrapper URLs load only on a validated connection. Offline, the local
                // wrapper file is shown instead, so the item still plays.
                if (isNetworkAvailable()) {
                    if (HtmlUtils.isYoutubeEmbedUrl(wrapperUrl)) {
                        HtmlUtils.loadYoutubeEmbed(webView, wrapperUrl)
                    } else {
                        Log.i(TAG, "🔗 Wrapper detectado em showHtml. Carregando URL remota: $wrapperUrl")
                        webView.loadUrl(wrapperUrl)
                    }
                } else {
                    // ✅ FALLBACK: URL remota extraída, mas SEM INTERNET
                    // Carrega o arquivo local mesmo
                    Log.w(TAG, "⚠️ Sem internet. Usando arquivo local ao invés de URL remota extraída do wrapper")
                    webView.loadUrl(Uri.fromFile(file).toString())
                }
            } else {
                // URL local no wrapper - carrega a URL local
                Log.i(TAG, "🔗 Wrapper detectado em showHtml. Carregando URL local extraída: $wrapperUrl")
                webView.loadUrl(wrapperUrl)
            }
        } else {
            // Não é wrapper: carrega o arquivo local normalmente
            webView.loadUrl(Uri.fromFile(file).toString())
        }
    }

    /**
     * Show image file for specified duration, then call onCompletion.
     * onError é chamado se o arquivo não puder ser decodificado
     * (corrompido, formato inválido) — evita ficar preso na tela preta.
     */
    fun showImage(file: File, durationMs: Long, onCompletion: () -> Unit, onError: ((String) -> Unit)? = null) {
        showImageInternal(file, durationMs, onCompletion, onError)
    }

    /**
     * Show video file (fullscreen) with callback on completion.
     */
    fun showVideo(file: File, muted: Boolean, onCompletion: () -> Unit, onError: (String) -> Unit, startMs: Long = 0L) {
        val mediaItem = MediaItem.fromUri(Uri.fromFile(file))
        showVideoInternal(mediaItem, muted, onCompletion, onError, startMs)
    }

    /**
     * Exibe um layout no LayoutPlayerView.
     * Pausa o vídeo fullscreen e inicia o LayoutPlayerView.
     *
     * @param layout Layout a ser exibido
     * @param onCompletion Callback quando layout termina
     */
    fun showLayout(layout: Layout, onCompletion: () -> Unit) {
        // Pending timers are cancelled and the generation advances. The layout's completion is
        // handed to the LayoutPlayerView as is, without a generation check.
        beginRender()

        // ===== CRÍTICO: Pausa o áudio do player ANTES de carregar o layout =====
        // Se não fizer isso, o áudio do vídeo continua tocando em paralelo aos vídeos do layout
        pauseAndDetachVideo()
        videoSurfaceDirty = true

        // Esconde outros containers
        videoContainer.visibility = View.GONE
        imageView.visibility = View.GONE
        webView.visibility = View.GONE
        webView.loadUrl("about:blank")

        // Mostra LayoutPlayerView e inicia layout
        layoutPlayerView.visibility = View.VISIBLE
        layoutPlayerView.playLayout(layout, onCompletion)
    }

    /**
     * Mostra vídeo do YouTube via WebView e chama onCompletion após delayMs.
     */
    fun showYouTube(url: String, delayMs: Long, onCompletion: () -> Unit) {
        // The completion counts from this call, not from page load, and no load timeout is set.
        // htmlGeneration is left behind the new generation, so onPageFinished for this URL returns
        // early and cannot schedule a second completion.
        val gen = beginRender()

        pauseAndDetachVideo()
        videoSurfaceDirty = true
        videoContainer.visibility = View.GONE
        imageView.visibility = View.GONE
        layoutPlayerView.clearLayout()
        layoutPlayerView.visibility = View.GONE

        webView.visibility = View.VISIBLE
        if (HtmlUtils.isYoutubeEmbedUrl(url)) {
            HtmlUtils.loadYoutubeEmbed(webView, url)
        } else {
            webView.loadUrl(url)
        }

        val runnable = Runnable {
            if (gen == renderGeneration) onCompletion()
        }
        pendingHtmlDurationRunnable = runnable
        mainHandler.postDelayed(runnable, delayMs)
    }

    /**
     * Atualiza o áudio de uma mídia no layout em exibição.
     *
     * @param mediaId Identificador da mídia de áudio
     * @param enabled true para ativar áudio, false para desativar
     * @return false se o layout não estiver visível; senão o resultado do LayoutPlayerView
     */
    fun updateLayoutAreaAudio(mediaId: String, enabled: Boolean): Boolean {
        // Returns false without calling the layout when no layout is on screen.
        if (layoutPlayerView.visibility != View.VISIBLE) return false
        return layoutPlayerView.setAudioForMedia(mediaId, enabled)
    }

    /**
     * Troca o layout em exibição sem teardown completo (hot-swap).
     *
     * @return false se o layout não estiver visível; senão o resultado do hot-swap
     */
    fun updateLayoutInPlace(layout: Layout): Boolean {
        // Returns false without attempting the swap when no layout is on screen.
        if (layoutPlayerView.visibility != View.VISIBLE) return false
        return layoutPlayerView.hotSwapLayout(layout)
    }

    /**
     * Atualiza o volume do player em tempo real sem reiniciar a mídia.
     * Só aplica se houver player e o container de vídeo estiver visível.
     */
    fun updateVolume(muted: Boolean): Boolean {
        // Se não houver player ou o container de vídeo estiver escondido, não mexe (evita áudio fantasma)
        val player = exoPlayer ?: return false
        if (videoContainer.visibility != View.VISIBLE) return false

        val targetVolume = if (muted) 0.0f else 1.0f
        val currentVolume = player.volume

        // An unchanged volume returns false and leaves lastMuteState as it was.
        if (targetVolume == currentVolume) return false

        player.volume = targetVolume
        // A reload reuses this mute state.
        lastMuteState = muted
        Log.i(TAG, "🔊 Volume updated in real-time: ${if (muted) "MUTED" else "UNMUTED"} ($currentVolume -> $targetVolume)")
        return true
    }

    // --- Internal implementation ---

    var currentVideoUri: Uri? = null  // Track URI to detect replay
        private set

    /**
     * Core internal video loader.
     * onCompletion disparado uma única vez quando o vídeo termina (STATE_ENDED).
     */
    private fun showVideoInternal(
        mediaItem: MediaItem,
        mute: Boolean,
        onCompletion: () -> Unit,
        onError: (String) -> Unit,
        startMs: Long = 0L
    ) {
        // Verify file is ready for playback
        if (!isFileReadyForPlayback(mediaItem)) {
            onError("File not ready for playback")
            return
        }

        val gen = beginRender()
        // Salva parâmetros para reload por tag
        lastMediaItem = mediaItem
        lastMuteState = mute
        lastOnCompletion = onCompletion
        lastOnError = onError

        // Limpa layout player se estiver ativo
        layoutPlayerView.clearLayout()
        layoutPlayerView.visibility = View.GONE

        // The container is shown at once, but the image and WebView stay on top until the first
        // frame is drawn or the 3000 ms fallback runs. This avoids a black gap between items.
        videoContainer.visibility = View.VISIBLE

        try {
            // Check if this is a replay of the SAME video URI + media state ready
            val uri = mediaItem.localConfiguration?.uri ?: Uri.parse(mediaItem.mediaId)
            val player = exoPlayer
            // Replay needs the same URI, a player that is not idle and still holds an item, and a
            // pipeline no other content has used since. Only then is the loaded media replayed by
            // seeking instead of loading it again.
            val isReplayOfSameVideo = player != null
                && player.playbackState != Player.STATE_IDLE
                && player.mediaItemCount > 0
            // A dirty pipeline (other content used the screen, or the file was replaced) is
            // loaded again below instead of replayed.
            if (currentVideoUri == uri && isReplayOfSameVideo && !videoSurfaceDirty) {
                // Same video: just replay from start, do NOT recreate surface
                Log.d(TAG, "Replay detected (same URI). Skipping heavy cleanup.")

                // Remove listener anterior para evitar acúmulo
                currentPlayerListener?.let { player.removeListener(it) }

                val listener = object : Player.Listener {
                    override fun onPlaybackStateChanged(playbackState: Int) {
                        if (playbackState == Player.STATE_ENDED) {
                            // The listener removes itself before completing, so STATE_ENDED can
                            // fire the completion only once.
                            player.removeListener(this)
                            // Só dispara completion se ainda estamos na mesma geração
                            ifCurrent(gen) { onCompletion() }
                        }
                    }

                    override fun onPlayerError(error: PlaybackException) {
                        player.removeListener(this)
                        ifCurrent(gen) { onError("ExoPlayer error: ${error.message}") }
                    }

                    override fun onRenderedFirstFrame() {
                        if (gen == renderGeneration) hideOverlaysAfterVideoFirstFrame()
                    }
                }
                currentPlayerListener = listener
                player.addListener(listener)

                player.volume = if (mute) 0f else 1f
                // A non-positive startMs restarts from 0.
                player.seekTo(if (startMs > 0) startMs else 0L)
                player.playWhenReady = true

                // Fallback: esconde overlays mesmo se onRenderedFirstFrame não disparar
                mainHandler.postDelayed({
                    if (gen == renderGeneration) hideOverlaysAfterVideoFirstFrame()
                }, 3000)
                return
            }

            // ===== NEW VIDEO =====
            currentVideoUri = uri

            // Reuso do player entre vídeos diferentes quando a pipeline está limpa
            val reusePlayer = reuseVideoToVideo && !videoSurfaceDirty && exoPlayer != null &&
                               playerView.player === exoPlayer && exoPlayer!!.playbackState != Player.STATE_IDLE
            // Reuse across different videos needs the runtime flag, a clean pipeline, the player
            // still attached to the current PlayerView, and a non-idle state. After clear() the
            // player is idle, so the next video always takes the release-and-reinit path.
            if (reusePlayer) {
                // Limpa listener anterior pra evitar acúmulo
                currentPlayerListener?.let { exoPlayer!!.removeListener(it) }
                currentPlayerListener = null
                playerReuses++
                Log.d(TAG, "♻️ Player reutilizado vídeo→vídeo (reuses=$playerReuses recreates=$playerRecreations)")
            } else {
                // Libera o player atual e obtém um do pool com PlayerView nova
                releasePlayer()
                initializePlayer()
                // initializePlayer catches its own failures, so a null player here is the only
                // sign that the pool or view setup failed.
                if (exoPlayer == null) {
                    onError("Player not initialized after init")
                    return
                }
                playerRecreations++
            }
            val videoPlayer = exoPlayer!!
            // This is the only place the dirty flag is cleared. Any HTML, image, layout, YouTube,
            // reload or player release sets it again, so the next video reloads fully.
            videoSurfaceDirty = false

            // ===== FIT MODE ATIVADO =====
            playerView.resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FIT
            videoPlayer.videoScalingMode = C.VIDEO_SCALING_MODE_SCALE_TO_FIT

            // Define o MediaItem usando o factory explícito se for arquivo local
            val path = uri.path
            // Local paths use an explicit progressive source over DefaultDataSource. Any other URI
            // is handed to the player's own media source factory.
            if (uri.scheme == "file" || path?.startsWith("/") == true) {
                val dataSourceFactory = DefaultDataSource.Factory(context)
                val mediaSource = ProgressiveMediaSource.Factory(dataSourceFactory)
                    .createMediaSource(mediaItem)
                videoPlayer.setMediaSource(mediaSource)
            } else {
                videoPlayer.setMediaItem(mediaItem)
            }

            videoPlayer.volume = if (mute) 0f else 1f
            videoPlayer.repeatMode = Player.REPEAT_MODE_OFF

            // prepare() + playWhenReady uma vez só
            videoPlayer.prepare()
            // The seek follows prepare(). With startMs of 0 or less, playback starts at the
            // beginning.
            if (startMs > 0) videoPlayer.seekTo(startMs)
            videoPlayer.playWhenReady = true

            // Cria listener específico para esta renderização
            val listener = object : Player.Listener {
                override fun onPlaybackStateChanged(playbackState: Int) {
                    if (playbackState == Player.STATE_ENDED) {
                        videoPlayer.removeListener(this)
                        ifCurrent(gen) { onCompletion() }
                    }
                }

                override fun onPlayerError(error: PlaybackException) {
                    videoPlayer.removeListener(this)
                    ifCurrent(gen) { onError("ExoPlayer error: ${error.message}") }
                }

                override fun onRenderedFirstFrame() {
                    // Vídeo já desenhou — agora sim podemos esconder a imagem
                    // e a WebView que estavam cobrindo a tela.
                    if (gen == renderGeneration) hideOverlaysAfterVideoFirstFrame()
                }

                // FIT is applied again whenever the video reports a new size.
                override fun onVideoSizeChanged(videoSize: VideoSize) {
                    // Re-aplica o modo FIT caso o tamanho mude
                    playerView.resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FIT
                    videoPlayer.videoScalingMode = C.VIDEO_SCALING_MODE_SCALE_TO_FIT
                    Log.d(TAG, "Video size changed to ${videoSize.width}x${videoSize.height}. Re-applying FIT mode.")
                }
            }

            currentPlayerListener = listener
            videoPlayer.addListener(listener)

            // Fallback: esconde overlays mesmo se onRenderedFirstFrame não disparar
            mainHandler.postDelayed({
                if (gen == renderGeneration) hideOverlaysAfterVideoFirstFrame()
            }, 3000)

        } catch (e: Exception) {
            Log.e(TAG, "Video setup failed", e)

            // The error callback runs even though beginRender already cancelled the previous
            // item's timers.
            onError("Video setup failed: ${e.message}")
        }
    }

    /**
     * Recarrega do zero a última mídia de vídeo carregada.
     * Essencial para quando o vídeo foi substituído fisicamente no disco.
     *
     * @return true se havia mídia anterior para recarregar
     */
    fun reloadCurrentMedia(onCompletion: () -> Unit, onError: (String) -> Unit): Boolean {
        val item = lastMediaItem
        if (item == null) {
            Log.w(TAG, "No media item to reload")
            return false
        }
        Log.i(TAG, "🔄 Reloading current media...")

        // Prefere os callbacks da última reprodução, para preservar a lógica da playlist
        val finalOnCompletion = lastOnCompletion ?: onCompletion
        val finalOnError = lastOnError ?: onError

        // Marca a surface como suja: o conteúdo (ou o arquivo) trocou, então
        // showVideoInternal tem que reinicializar a pipeline inteira.
        videoSurfaceDirty = true

        try {
            // The flag is set again when the reloaded video ends. The next showVideo of the same
            // item then reloads it fully instead of seeking to the start.
            val wrappedOnCompletion: () -> Unit = {
                videoSurfaceDirty = true
                finalOnCompletion()
            }
            showVideoInternal(item, lastMuteState, wrappedOnCompletion, finalOnError)
            return true
        } catch (e: Exception) {
            Log.e(TAG, "Error reloading media", e)
            onError("Reload failed: ${e.message}")
            return false
        }
    }

    private fun showImageInternal(
        data: Any,
        durationMs: Long,
        onCompletion: () -> Unit,
        onError: ((String) -> Unit)? = null,
    ) {
        val gen = beginRender()
        // Imagem ocupa a tela: o próximo vídeo precisa reinicializar a pipeline
        videoSurfaceDirty = true
        try {
            // The player is only paused. The video container stays visible under the image until
            // 400 ms after decoding, so the image appears over the last frame.
            exoPlayer?.playWhenReady = false
        } catch (_: Exception) {}

        webView.visibility = View.GONE
        webView.loadUrl("about:blank")

        // Esconde o layout player se estiver ativo
        layoutPlayerView.clearLayout()
        layoutPlayerView.visibility = View.GONE

        imageView.visibility = View.VISIBLE

        val imageLoader = Coil.imageLoader(imageView.context)
        val request = ImageRequest.Builder(imageView.context)
            .data(data)
            .target(imageView)
            .crossfade(true)
            .listener(object : ImageRequest.Listener {
                override fun onError(request: ImageRequest, result: ErrorResult) {
                    ifCurrent(gen) {
                        // On a decode failure the container is hidden at once, since no image will
                        // cover it.
                        videoContainer.visibility = View.GONE
                        if (onError != null) {
                            onError("Imagem não decodificou: ${result.throwable.message}")
                        } else {
                            onCompletion()
                        }
                    }
                }

                override fun onStart(request: ImageRequest) {}
                override fun onCancel(request: ImageRequest) {}

                override fun onSuccess(request: ImageRequest, result: SuccessResult) {
                    ifCurrent(gen) {
                        // Esconde o container de vídeo 400ms após a imagem aparecer
                        mainHandler.postDelayed({
                            ifCurrent(gen) { videoContainer.visibility = View.GONE }
                        }, 400)

                        val runnable = Runnable {
                            ifCurrent(gen) {
                                onCompletion()
                            }
                        }
                        pendingImageDurationRunnable = runnable
                        // Display time counts from successful decode. For example, durationMs
                        // 10000 ends about 10 s after the image appears, not after this call.
                        mainHandler.postDelayed(runnable, durationMs)
                    }
                }
            })
            .build()

        // Loading is asynchronous. Every listener callback is checked against the generation, so a
        // late decode cannot restart a timer for a replaced item.
        imageLoader.enqueue(request)
    }

}
