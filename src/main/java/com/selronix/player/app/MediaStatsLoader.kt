/*
 * Runs three DAO reads in sequence on the IO dispatcher, then returns the completed count, the
 * pending count and a content flag as a Triple.
 */
package com.selronix.player.app

import com.selronix.player.persistence.AppDao
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Loads media statistics (completed count, pending count, has content) from the database. */
class MediaStatsLoader(private val dao: AppDao) {
    suspend operator fun invoke(): Triple<Int, Int, Boolean> {
        val completed = withContext(Dispatchers.IO) { dao.countCompletedMedia() }
        val pending = withContext(Dispatchers.IO) { dao.countPendingMedia() }
        val manifest = withContext(Dispatchers.IO) { dao.getManifest() }
        // True only if a manifest exists and its raw JSON lacks the exact substring for an empty
        // medias array.
        val hasContent = manifest != null && !manifest.json.contains("\"medias\":[]")
        return Triple(completed, pending, hasContent)
    }
}
