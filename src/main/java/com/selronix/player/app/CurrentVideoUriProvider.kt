package com.selronix.player.app

/** Provides the URI string of the currently playing video. */
class CurrentVideoUriProvider(private val activity: PlayerActivity) : () -> String? {
    /**
     * Returns null when the renderer has no current video URI.
     */
    override fun invoke(): String? = activity.renderer.currentVideoUri?.toString()
}
