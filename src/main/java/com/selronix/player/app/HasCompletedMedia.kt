/*
 * Reports true only when the DAO counts at least one completed media.
 */
package com.selronix.player.app

import com.selronix.player.persistence.AppDao

private class HasCompletedMedia(private val dao: AppDao) {
    suspend operator fun invoke(): Boolean = dao.countCompletedMedia() > 0
}
