package com.selronix.player.app

/** Provides the current playback position from the renderer. */
class CurrentPositionProvider(private val activity: PlayerActivity) : () -> Long {
    override fun invoke(): Long = activity.renderer.currentPosition
}
