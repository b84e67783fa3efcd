package com.selronix.player.app

/** Checks whether the first video frame has been rendered. */
class FirstFrameChecker(private val activity: PlayerActivity) : () -> Boolean {
    /**
     * Asks the watchdog at call time, so each invocation may differ.
     */
    override fun invoke(): Boolean = activity.playbackWatchdog.hasRenderedFirstFrameNow()
}
