package com.selronix.player.app

/**
 * WHAT: Informa se o scheduler está pausado.
 */
class IsPausedQuery(private val activity: PlayerActivity) : () -> Boolean {
    /**
     * This reads the scheduler on the caller's thread, unlike the pause and resume callbacks.
     */
    override fun invoke(): Boolean = activity.scheduler.isPaused()
}
