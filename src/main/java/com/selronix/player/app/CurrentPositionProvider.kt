package com.selronix.player.app

/** Provides the current playback position from the renderer. */
private class CurrentPositionProvider(private val activity: PlayerActivity) : () -> Long? {
    /**
     * Passes through null when the renderer reports no position.
     */
    override fun invoke(): Long? = activity.renderer.currentPosition
}
