/*
 * Forwards text, view count, optional video name and viewer payload to the activity's playback
 * event handler.
 */
package com.selronix.player.app

import android.util.Log

class WebSocketOverlayCallback(private val activity: PlayerActivity) : (String, Long, String?, String?) -> Unit {
    override fun invoke(text: String, viewsCount: Long, videoName: String?, viewerPayload: String?) {
        // Runs on the UI thread whatever thread invokes it; errors there are only logged.
        activity.runOnUiThread {
            try {
                activity.postPlaybackEvent(text, viewsCount, videoName, viewerPayload)
            } catch (e: Exception) {
                Log.e("PlayerActivity", "Erro mostrando overlay: ${e.message}", e)
            }
        }
    }
}
