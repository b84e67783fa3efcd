package com.selronix.player.app

import android.util.Log

/**
 * WHAT: Pausar a reprodução do scheduler, na thread principal.
 */
class PausePlaybackCallback(private val activity: PlayerActivity) : () -> Unit {
    override fun invoke() {
        // This may be called from a non-UI thread, so the scheduler is only touched on the main
        // thread.
        activity.runOnUiThread {
            try {
                activity.scheduler.pause()
            } catch (e: Exception) {
                Log.e("PlayerActivity", "Erro ao pausar", e)
            }
        }
    }
}
