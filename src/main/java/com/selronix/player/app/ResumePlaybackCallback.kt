/*
 * Resumes the scheduler on the main thread for a remote command; any Exception from resume is
 * logged, not rethrown, so invoke never fails.
 */
package com.selronix.player.app

import android.util.Log

class ResumePlaybackCallback(private val activity: PlayerActivity) : () -> Unit {
    override fun invoke() {
        activity.runOnUiThread {
            try {
                activity.scheduler.resume()
            } catch (e: Exception) {
                Log.e("PlayerActivity", "Erro ao retomar", e)
            }
        }
    }
}
