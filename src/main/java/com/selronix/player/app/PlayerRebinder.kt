package com.selronix.player.app

/** Rebinds the [com.selronix.player.playback.PlaybackWatchdog] to the current ExoPlayer instance. */
class PlayerRebinder(private val activity: PlayerActivity) : () -> Unit {
    override fun invoke() {
        val player = activity.renderer.player
        // With no current player there is nothing to rebind, so the watchdog keeps its previous
        // binding.
        if (player != null) {
            activity.playbackWatchdog.rebindPlayer(player)
        }
    }
}
