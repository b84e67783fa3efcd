package com.selronix.player.util

import android.content.Context
import android.media.AudioManager
import android.speech.tts.TextToSpeech
import android.webkit.JavascriptInterface
import org.json.JSONObject
import java.util.Locale
import java.util.concurrent.CopyOnWriteArraySet

/**
 * The JavaScript bridge "AndroidTTS" of the player's WebViews: pages speak through the platform's
 * TextToSpeech. Speech follows the media volume and is silent while it is muted.
 */
class WebAppInterface(private val context: Context) : TextToSpeech.OnInitListener {
    /**
     * onInit arrives later; until then ready is false and speak throws.
     */
    private val tts = TextToSpeech(context, this)

    @Volatile
    private var ready = false

    init {
        // Each instance stays in live until shutdown, so refresh can reach it.
        live.add(this)
    }

    override fun onInit(status: Int) {
        ready = status == TextToSpeech.SUCCESS
        if (ready) tts.language = Locale("pt", "BR")
    }

    private fun muted(): Boolean =
        (context.getSystemService(Context.AUDIO_SERVICE) as AudioManager).getStreamVolume(AudioManager.STREAM_MUSIC) == 0

    @JavascriptInterface
    fun speak(text: String) {
        // A call before the engine is ready throws IllegalStateException back to the page.
        check(ready) { "TextToSpeech not ready" }
        // QUEUE_ADD waits for speech already going on; the nanoTime id keeps each utterance id
        // distinct.
        if (!muted()) tts.speak(text, TextToSpeech.QUEUE_ADD, null, "ptv_${System.nanoTime()}")
    }

    @JavascriptInterface
    fun isReady(): Boolean = ready

    @JavascriptInterface
    fun getDiagnostics(): String =
        JSONObject().put("ready", ready).put("muted", muted()).put("speaking", ready && tts.isSpeaking).toString()

    fun shutdown() {
        live.remove(this)
        tts.stop()
        tts.shutdown()
    }

    companion object {
        private val live = CopyOnWriteArraySet<WebAppInterface>()

        /** After a volume change: speech still going on stops when the volume is now muted. */
        fun refresh(context: Context) {
            // Each instance checks the music stream volume through its own context before its
            // speech is stopped.
            live.filter { it.muted() }.forEach { it.tts.stop() }
        }
    }
}
