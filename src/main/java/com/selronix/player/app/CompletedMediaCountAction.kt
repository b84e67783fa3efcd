/*
 * Suspending wrapper that returns the DAO's completed media count unchanged.
 */
package com.selronix.player.app

import com.selronix.player.persistence.AppDao

private class CompletedMediaCountAction(private val dao: AppDao) {
    suspend operator fun invoke(): Int = dao.countCompletedMedia()
}
