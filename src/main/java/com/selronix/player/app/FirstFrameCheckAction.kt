package com.selronix.player.app

/** Checks whether the first video frame has been rendered. */
private class FirstFrameCheckAction(private val activity: PlayerActivity) : () -> Boolean {
    /**
     * Reads the watchdog's state at call time rather than caching it.
     */
    override fun invoke(): Boolean = activity.playbackWatchdog.hasRenderedFirstFrameNow()
}
