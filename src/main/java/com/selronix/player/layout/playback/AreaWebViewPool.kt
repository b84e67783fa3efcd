package com.selronix.player.layout.playback

import android.content.Context
import android.content.MutableContextWrapper
import android.os.SystemClock
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import com.selronix.player.util.WebAppInterface

/**
 * 🛡️ Pool global de WebViews para Layouts.
 *
 *  - Uma WebView por chave de área, reutilizada entre layouts (acquire/recycle).
 *  - Limite de [MAX_POOL] (8) WebViews vivas; ao atingir o teto, despeja por LRU
 *    a menos recentemente usada que não esteja em uso. Se todas estiverem em uso,
 *    cria além do teto.
 *  - [recycle] reseta o documento (about:blank), pausa e desanexa do pai sem destruir a WebView.
 *  - [discard] destrói uma WebView e a remove do pool.
 *  - [releaseAll] destrói todas as WebViews do pool.
 */
object AreaWebViewPool {

    private const val TAG = "AreaWebViewPool"
    /** Limite de WebViews vivas no pool. */
    private const val MAX_POOL = 8

    /**
     * Se true, WebViews usam LAYER_TYPE_HARDWARE; senão LAYER_TYPE_NONE.
     */
    @Volatile private var useHardwareLayer: Boolean = false

    class PooledWebView(
        val webView: WebView,
        val jsInterface: WebAppInterface?,
        val ctxWrapper: MutableContextWrapper,
        var lastUsedMs: Long,
        var inUse: Boolean
    )

    class PoolLease(val key: String, val webView: WebView)

    /**
     * The map is in access order, so every pool[key] read moves that entry to the end. Eviction
     * does not rely on this order, because it picks the smallest lastUsedMs.
     */
    private val pool = LinkedHashMap<String, PooledWebView>(8, 0.75f, true)
    private var appContext: Context? = null
    @Volatile private var createdCount = 0
    @Volatile private var reuseCount = 0
    @Volatile private var destroyedCount = 0
    @Volatile private var evictedCount = 0

    /**
     * 📊 Contadores de diagnóstico: total de WebViews criadas e de reusos.
     */
    fun getCreatedCount(): Int = createdCount
    fun getReuseCount(): Int = reuseCount

    /** Número de WebViews atualmente vivas no pool (não o total criado). */
    fun getPoolSize(): Int = synchronized(this) { pool.size }

    /**
     * Obtém uma WebView pronta para uso (criada ou reutilizada).
     *
     * [preferredKey] = chave por área. Se já estiver em uso, tenta sufixos "#1".."#8".
     */
    @Synchronized
    fun acquire(preferredKey: String, context: Context): PoolLease {
        if (appContext == null) appContext = context.applicationContext

        var key = preferredKey
        var dup = 0
        // Detecta colisão com uma chave já em uso
        while (pool[key]?.inUse == true && dup < MAX_POOL) {
            key = preferredKey + "#${++dup}"
            Log.w(TAG, "Chave de área duplicada — usando $key")
        }

        val existing = pool[key]
        if (existing != null) {
            // A View can have only one parent, so the reused WebView is removed from its old
            // container before the caller adds it.
            detachFromParent(existing.webView)
            // Points the wrapper at the caller's context again, since recycle left it on the
            // application context.
            existing.ctxWrapper.setBaseContext(context)
            existing.inUse = true
            existing.lastUsedMs = SystemClock.elapsedRealtime()
            reuseCount++
            applyLayerType(existing.webView)
            return PoolLease(key, existing.webView)
        }

        // Nova WebView — respeita o teto do pool
        while (pool.size >= MAX_POOL) {
            val victim = pool.entries
                .filter { !it.value.inUse }
                .minByOrNull { it.value.lastUsedMs }?.key
            if (victim != null) {
                val old = pool.remove(victim)
                if (old != null) {
                    Log.w(TAG, "♻️ Despejando WebView do pool (LRU): $victim")
                    destroyView(old)
                    evictedCount++
                }
            } else {
                // Todas em uso → permite uma a mais que o teto.
                Log.w(TAG, "Pool no teto ($MAX_POOL) e todas em uso — criando além do teto")
                // Once every entry is leased, the pool grows past MAX_POOL. It shrinks again only
                // through later evictions, discard or releaseAll.
                break
            }
        }

        // The wrapper lets recycle and destroyView swap the base context later, so an idle WebView
        // does not hold on to the caller's context.
        val contextWrapper = MutableContextWrapper(context)
        val wv = WebView(contextWrapper)
        val jsInterface: WebAppInterface? = configureWebView(wv, context)

        val pooled = PooledWebView(wv, jsInterface, contextWrapper, SystemClock.elapsedRealtime(), inUse = true)
        pool[key] = pooled
        createdCount++
        Log.i(TAG, "🆕 WebView de área criada: $key (vivas=${pool.size}, criadas=$createdCount)")
        return PoolLease(key, wv)
    }

    /**
     * Configura base da WebView para layouts: JS liberado, cache default, sem zoom,
     * fundo transparente. Registra a interface AndroidTTS.
     */
    fun configureWebView(wv: WebView, context: Context): WebAppInterface? {
        // This stays null if anything fails before the interface is created. The WebView is then
        // pooled without it.
        var jsInterface: WebAppInterface? = null
        try {
            wv.apply {
                layoutParams = ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
                )
                // New WebViews start hidden, so the caller has to make them visible.
                visibility = View.GONE
            }

            jsInterface = WebAppInterface(context.applicationContext)
            wv.addJavascriptInterface(jsInterface, "AndroidTTS")

            wv.settings.apply {
                javaScriptEnabled = true
                domStorageEnabled = true
                allowFileAccess = true
                allowContentAccess = true
                // Uma página local não lê outros arquivos nem outras origens por script.
                allowFileAccessFromFileURLs = false
                allowUniversalAccessFromFileURLs = false
                mediaPlaybackRequiresUserGesture = false
                mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
                cacheMode = WebSettings.LOAD_DEFAULT
                setSupportZoom(false)
                builtInZoomControls = false
                loadWithOverviewMode = true
                useWideViewPort = true
            }

            wv.setBackgroundColor(0x00000000)
            applyLayerType(wv)
        } catch (e: Exception) {
            Log.e(TAG, "Erro na configuração base da WebView: ${e.message}", e)
        }
        return jsInterface
    }

    /**
     * Reads useHardwareLayer on every call, so reused WebViews pick up the current value. Failures
     * are ignored.
     */
    fun applyLayerType(wv: WebView) {
        try {
            wv.setLayerType(if (useHardwareLayer) View.LAYER_TYPE_HARDWARE else View.LAYER_TYPE_NONE, null)
        } catch (_: Exception) {}
    }

    fun detachFromParent(wv: WebView) {
        try { (wv.parent as? ViewGroup)?.removeView(wv) } catch (e: Exception) {
            Log.w(TAG, "Falha ao destacar WebView do pai: ${e.message}")
        }
    }

    /**
     * Recicla a WebView para reuso: reseta o documento (about:blank), pausa,
     * oculta e desanexa do pai, sem destruir a WebView.
     */
    @Synchronized
    fun recycle(areaKey: String) {
        val pooled = pool[areaKey] ?: return
        try {
            // Cancela qualquer carregamento em curso e reseta o documento.
            pooled.webView.stopLoading()
            // Replacing the client stops the old one from being kept alive by the pooled WebView.
            pooled.webView.webViewClient = WebViewClient() // libera referência ao player anterior
            pooled.webView.webChromeClient = null
            pooled.webView.loadUrl("about:blank")
            // Pausa timers/JS, mantendo a WebView para reuso futuro.
            pooled.webView.onPause()
            pooled.webView.visibility = View.GONE
        } catch (e: Exception) {
            Log.w(TAG, "Falha ao reciclar $areaKey: ${e.message}")
        }
        // This runs outside the try, so the WebView is detached even when the reset above throws.
        detachFromParent(pooled.webView)
        // Moves the wrapper back to the application context. After releaseAll, appContext is null
        // and the old base context is kept.
        appContext?.let { pooled.ctxWrapper.setBaseContext(it) } // desacopla da Activity
        // Marks the entry as idle, so it can be evicted or handed out again under the same key.
        pooled.inUse = false
        pooled.lastUsedMs = SystemClock.elapsedRealtime()
    }

    fun getDiscardedCount(): Int = discardedCount
    @Volatile private var discardedCount = 0

    /**
     * 🗑️ Descarta a WebView deste pool: destrói em vez de reciclar —
     * o próximo acquire com a mesma chave cria uma nova.
     */
    @Synchronized
    fun discard(areaKey: String) {
        // The entry is removed before it is destroyed, so a failed destroy still leaves the key
        // free for a fresh WebView.
        val pooled = pool.remove(areaKey)
        if (pooled != null) {
            Log.w(TAG, "🗑️ Descartando WebView inutilizável: $areaKey")
            destroyView(pooled)
            discardedCount++
        }
    }

    /**
     * Libera TODAS as WebViews de área.
     */
    @Synchronized
    fun releaseAll() {
        if (pool.isEmpty()) return
        Log.i(TAG, "🧹 Liberando ${pool.size} WebViews de área")
        for (pooled in pool.values) destroyView(pooled)
        pool.clear()
        // This is cleared so that the next acquire records the application context again.
        appContext = null
    }

    /**
     * Callers hold the pool lock. The WebView is detached before destroy().
     */
    fun destroyView(pooled: PooledWebView) {
        detachFromParent(pooled.webView)
        try { pooled.jsInterface?.shutdown() } catch (_: Exception) {}
        try {
            pooled.webView.stopLoading()
            pooled.webView.webChromeClient = null
            pooled.webView.loadUrl("about:blank")
            pooled.webView.removeAllViews()
            pooled.webView.destroy()
            // This counts only destroys that did not throw.
            destroyedCount++
        } catch (e: Exception) {
            Log.e(TAG, "Erro ao destruir WebView do pool: ${e.message}")
        }
        appContext?.let { pooled.ctxWrapper.setBaseContext(it) }
    }
}
