package com.selronix.player.app

/** Reloads the current media item via the scheduler. */
private class ReloadCurrentItemSuspend(private val activity: PlayerActivity) {
    /**
     * Suspends until the scheduler finishes reloading and returns its result.
     */
    suspend fun invoke(): Boolean = activity.scheduler.reloadCurrentItem()
}
