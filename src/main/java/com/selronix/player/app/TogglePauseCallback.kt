/*
 * Posted via runOnUiThread, so the caller does not wait for the toggle; any Exception from
 * togglePause is logged rather than passed on to the caller.
 */
package com.selronix.player.app

import android.util.Log

/**
 * WHAT: Alterna pause/play.
 */
class TogglePauseCallback(private val activity: PlayerActivity) : () -> Unit {
    override fun invoke() {
        activity.runOnUiThread {
            try {
                activity.scheduler.togglePause()
            } catch (e: Exception) {
                Log.e("PlayerActivity", "Erro ao alternar pause", e)
            }
        }
    }
}
