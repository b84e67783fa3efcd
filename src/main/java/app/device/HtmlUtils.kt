/*
 * Finds the URL that a small downloaded HTML page points to, either through an iframe src or a
 * window.location redirect, and finds YouTube embed URLs in HTML files. It also turns such an
 * embed URL into a self-contained player page shown in a WebView. The file readers look only at
 * the characters returned by a single read into a 50,000-character buffer. loadYoutubeEmbed chains
 * extractVideoId, parseQueryParams and buildPlayerHtml. The generated page tries the IFrame Player
 * API first and falls back to redirecting to the no-cookie embed URL. The object holds only
 * immutable regexes and a marker list, with no mutable state.
 */
package app.device

import android.util.Log
import android.webkit.WebView
import java.io.File

object HtmlUtils {

    val iframeSrcPattern = Regex("""<iframe\s+[^>]*src\s*=\s*["']([^"']+)["']""", RegexOption.IGNORE_CASE)
    /**
     * Group 1 is exactly 11 ID characters after /embed/, with no end boundary, so
     * "embed/abcdefghijkLMN" yields "abcdefghijk".
     */
    val youtubeIdPattern = Regex("""(?:youtube\.com/embed/|youtube-nocookie\.com/embed/)([a-zA-Z0-9_-]{11})""", RegexOption.IGNORE_CASE)
    val youtubeIframePattern = Regex("""<iframe[^>]*src\s*=\s*["']([^"']*(?:youtube\.com|youtube-nocookie\.com)/embed/[^"']+)["']""", RegexOption.IGNORE_CASE)
    /**
     * Only absolute http or https string literals assigned to window.location or
     * window.location.href are captured.
     */
    val locationRedirectPattern = Regex("""window\.location(?:\.href)?\s*=\s*["'](https?://[^"']+)["']""", RegexOption.IGNORE_CASE)

    /**
     * If any of these attribute strings appears, case-insensitively, the content counts as an RSS
     * file and not a wrapper.
     */
    val wrapperMarkers = listOf("name=\"rss-source\"", "name=\"rss-feed-id\"", "name=\"rss-version\"")

    fun extractWrapperUrl(file: File): String? {
        if (!file.exists()) return null
        return try {
            val buffer = CharArray(50000)
            val charsRead = file.reader().use { it.read(buffer) }
            if (charsRead <= 0) return null
            val content = String(buffer, 0, charsRead)
            // This is the size on disk in bytes, not the number of characters read, and both 4096
            // checks use it.
            val length = file.length()
            val hasSlideshow = content.contains("slideshow-container")
            // O src do iframe só é procurado em páginas com slideshow ou iframe; sem resultado, tenta o redirect
            val iframeMatch = if (hasSlideshow || content.contains("<iframe", ignoreCase = true)) iframeSrcPattern.find(content) else null

            // Branch order matters. The marker check runs first, so an RSS file with an iframe is
            // never a wrapper, and a small file with both an iframe and a redirect returns the
            // iframe src. A 3,000-byte slideshow page with no iframe match falls to the redirect
            // branch and returns null if no location literal is found.
            when {
                // Arquivo RSS legítimo — não é wrapper
                containsWrapperMarker(content, length) -> null

                // Wrapper com iframe (slideshow-container ou formato mínimo/iframe)
                (length < 4096 && iframeMatch != null) -> {
                    val url = iframeMatch.groups[1]?.value ?: return null
                    Log.i("HtmlUtils", "✅ Wrapper detectado (iframe, $length bytes). URL: $url")
                    url
                }

                // Wrapper com window.location redirect
                (length < 4096 && (content.contains("window.location", ignoreCase = true) || hasSlideshow)) -> {
                    // "return null" here leaves the whole function, not only the when branch.
                    val redirectMatch = locationRedirectPattern.find(content) ?: return null
                    val redirectUrl = redirectMatch.groups[1]?.value ?: return null
                    Log.i("HtmlUtils", "✅ Wrapper detectado (location redirect, $length bytes). URL: $redirectUrl")
                    redirectUrl
                }

                else -> null
            }
        } catch (e: Exception) {
            // Any read or parse failure is logged and reported as "no wrapper".
            Log.e("HtmlUtils", "Erro ao analisar HTML wrapper", e)
            null
        }
    }

    /**
     * Unlike extractWrapperUrl there is no size limit here. The src is HTML-decoded, so
     * "embed/ID?mute=0&amp;loop=1" becomes "embed/ID?mute=0&loop=1".
     */
    fun findYoutubeIframeUrl(file: File): String? {
        if (!file.exists()) return null
        return try {
            val buffer = CharArray(50000)
            val charsRead = file.reader().use { it.read(buffer) }
            if (charsRead <= 0) return null
            val content = String(buffer, 0, charsRead)
            youtubeIframePattern.find(content)?.groups?.get(1)?.value?.replace("&amp;", "&")
        } catch (e: Exception) {
            Log.e("HtmlUtils", "Erro ao procurar iframe YouTube no HTML", e)
            null
        }
    }

    fun extractVideoId(url: String): String? {
        val match = youtubeIdPattern.find(url)
        return match?.groupValues?.get(1)
    }

    /**
     * True when any marker appears anywhere in content.
     */
    fun containsWrapperMarker(content: String, length: Long): Boolean {
        return wrapperMarkers.any { content.contains(it, ignoreCase = true) }
    }

    fun isYoutubeEmbedUrl(url: String): Boolean {
        // This check is case-sensitive, unlike the IGNORE_CASE regexes, so "YouTube.com/embed/"
        // returns false here.
        return url.contains("youtube.com/embed/") || url.contains("youtube-nocookie.com/embed/")
    }

    /**
     * Carrega o vídeo do YouTube no WebView usando a API IFrame Player.
     */
    fun loadYoutubeEmbed(webView: WebView, embedUrl: String): Boolean {
        // Returns false without touching the WebView when no 11-character ID is found.
        val videoId = extractVideoId(embedUrl) ?: return false
        val params = parseQueryParams(embedUrl)
        val html = buildPlayerHtml(videoId, params)

        // The https base URL gives the page a real origin, which the script passes as origin and
        // widget_referrer.
        webView.loadDataWithBaseURL(
            "https://player.example/",
            html,
            "text/html",
            "UTF-8",
            null
        )
        // The label only feeds the log line, and only mute=0 counts as sound.
        val soundLabel = if (params["mute"]?.toIntOrNull() == 0) "som" else "mudo"
        Log.i("HtmlUtils", "🎬 YouTube carregado via IFrame API (videoId=$videoId, $soundLabel)")
        return true
    }

    /**
     * Later duplicate keys overwrite earlier ones, pieces without '=' are dropped, and values are
     * not percent-decoded. For example, "?a=1&b&c=x=y" gives a→1, c→x=y.
     */
    fun parseQueryParams(url: String): Map<String, String> {
        val result = mutableMapOf<String, String>()
        // Unescapes entities first, so "a=1&amp;b=2" splits into a=1 and b=2.
        val cleaned = url.replace("&amp;", "&")
        val queryStart = cleaned.indexOf('?')
        if (queryStart >= 0) {
            val query = cleaned.substring(queryStart + 1)
            query.split("&").forEach { pair ->
                val kv = pair.split("=", limit = 2)
                if (kv.size == 2) {
                    result[kv[0]] = kv[1]
                }
            }
        }
        return result
    }

    fun buildPlayerHtml(videoId: String, params: Map<String, String>): String {
        val wantSound = params["mute"]?.toIntOrNull() == 0
        // Loop defaults to true when loop is missing or not numeric, and only loop=0 or another
        // integer other than 1 turns it off.
        val wantLoop = params["loop"]?.toIntOrNull()?.let { it == 1 } ?: true
        val wantControls = params["controls"]?.toIntOrNull() == 1

        // The player always starts with mute:1 and, when sound is wanted, unmutes 800 ms after
        // onReady. Looping uses playlist=VID plus a seek to 0 on the ended state (0). A script
        // load error, a 6-second API timeout, a player error or an init exception all call
        // doFallback. The fallbackDone flag makes the redirect happen at most once.
        return """<!DOCTYPE html>
<html><head>
<meta charset="UTF-8">
<meta name="viewport" content="width=device-width,initial-scale=1,maximum-scale=1,user-scalable=no">
<style>
*{margin:0;padding:0;box-sizing:border-box}
html,body{width:100%;height:100%;overflow:hidden;background:#000}
#player-wrap{position:absolute;top:0;left:0;width:100%;height:100%;z-index:1}
#player{width:100%;height:100%}
#loader{position:absolute;top:0;left:0;width:100%;height:100%;z-index:2;
  display:flex;flex-direction:column;align-items:center;justify-content:center;
  background:#000;transition:opacity .4s ease}
#loader.hide{opacity:0;pointer-events:none}
.spinner{width:40px;height:40px;border:3px solid rgba(255,255,255,.15);
  border-top-color:#ff0000;border-radius:50%;
  animation:spin .8s linear infinite}
@keyframes spin{to{transform:rotate(360deg)}}
.loader-icon{width:36px;height:26px;margin-bottom:14px;opacity:.9}
.loader-text{color:rgba(255,255,255,.6);font-family:Arial,sans-serif;
  font-size:12px;margin-top:12px;letter-spacing:.5px}
</style>
</head><body>
<div id="loader">
  <svg class="loader-icon" viewBox="0 0 68 48" xmlns="http://www.w3.org/2000/svg">
    <path d="M66.5 7.7c-.8-2.9-2.5-5.4-5.4-6.2C55.8.1 34 0 34 0S12.2.1 6.9 1.6c-3 .7-4.6 3.2-5.4 6.1C.1 13 0 24 0 24s0 11 1.5 16.3c.8 2.9 2.5 5.4 5.4 6.2C12.2 47.9 34 48 34 48s21.8-.1 27.1-1.6c3-.7 4.6-3.2 5.4-6.1C68 35 68 24 68 24s0-11-1.5-16.3z" fill="#FF0000"/>
    <path d="M45 24L27 14v20" fill="#fff"/>
  </svg>
  <div class="spinner"></div>
  <div class="loader-text">Carregando</div>
</div>
<div id="player-wrap"><div id="player"></div></div>
<script>
var VID='${videoId}';
var WANT_SOUND=${wantSound};
var WANT_LOOP=${wantLoop};
var WANT_CONTROLS=${if (wantControls) 1 else 0};
var fallbackDone=false;

function hideLoader(){
  var l=document.getElementById('loader');
  if(l){l.classList.add('hide');setTimeout(function(){l.style.display='none'},500)}
}

var tag=document.createElement('script');
tag.src='https://www.youtube.com/iframe_api';
tag.onerror=function(){console.log('YT_API_LOAD_FAILED');hideLoader();doFallback()};
document.head.appendChild(tag);

var apiTimer=setTimeout(function(){
  console.log('YT_API_TIMEOUT');
  hideLoader();
  doFallback();
},6000);

function onYouTubeIframeAPIReady(){
  clearTimeout(apiTimer);
  try{
    new YT.Player('player',{
      videoId:VID,
      playerVars:{
        autoplay:1,
        mute:1,
        controls:WANT_CONTROLS,
        rel:0,
        fs:0,
        showinfo:0,
        modestbranding:1,
        playsinline:1,
        loop:WANT_LOOP?1:0,
        playlist:VID,
        enablejsapi:1,
        origin:window.location.origin,
        widget_referrer:window.location.origin
      },
      events:{
        onReady:function(e){
          console.log('YT_READY');
          hideLoader();
          e.target.playVideo();
          if(WANT_SOUND){
            setTimeout(function(){
              try{e.target.unMute();e.target.setVolume(100)}catch(x){}
            },800);
          }
        },
        onError:function(e){
          console.log('YT_ERROR:'+e.data);
          hideLoader();
          doFallback();
        },
        onStateChange:function(e){
          if(e.data===0&&WANT_LOOP){e.target.seekTo(0);e.target.playVideo()}
        }
      }
    });
  }catch(err){
    console.log('YT_INIT_ERROR:'+err);
    hideLoader();
    doFallback();
  }
}

function doFallback(){
  if(fallbackDone)return;
  fallbackDone=true;
  console.log('YT_FALLBACK:nocookie_redirect');
  window.location.href='https://www.youtube-nocookie.com/embed/'+VID+
    '?autoplay=1&mute='+(WANT_SOUND?0:1)+
    '&loop='+(WANT_LOOP?1:0)+'&playlist='+VID+
    '&controls='+WANT_CONTROLS+
    '&rel=0&modestbranding=1&playsinline=1&enablejsapi=1';
}
</script></body></html>"""
    }
}
