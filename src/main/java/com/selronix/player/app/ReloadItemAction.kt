package com.selronix.player.app

/** Delegates a reload request to the scheduler. */
class ReloadItemAction(private val activity: PlayerActivity) {
    /**
     * Being an operator, callers can write reloadItemAction() inside a coroutine.
     */
    suspend operator fun invoke(): Boolean = activity.scheduler.reloadCurrentItem()
}
