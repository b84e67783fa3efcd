package com.selronix.player.persistence

import androidx.room.Dao

/**
 * Every query runs off the main thread (AppDao_Impl switches to IO), so callers may use it from
 * any coroutine.
 */
@Dao
interface AppDao {
  suspend fun getMedia(mediaId: String): MediaCache?
  suspend fun getAllMedia(): List<MediaCache>
  suspend fun saveMedia(media: MediaCache)
  suspend fun deleteMedia(mediaId: String)
  suspend fun deleteAllMedia()

  /** Rows still to download: pending, pending_retry or downloading. */
  suspend fun countPendingMedia(): Int
  /**
   * Rows whose status is exactly completed.
   */
  suspend fun countCompletedMedia(): Int

  /** Rows that failed: error or failed_permanent. */
  suspend fun countErrorMedia(): Int

  /** Downloaded bytes over expected bytes of the pending rows, 0..1; 0 when none has a size. */
  suspend fun getPendingDownloadProgress(): Float

  suspend fun getManifest(): ManifestCache?
  suspend fun saveManifest(manifest: ManifestCache)

  suspend fun getPref(key: String): String?
  suspend fun setPref(pref: AppPrefs)
  /**
   * Deleting a key that is not stored changes nothing.
   */
  suspend fun deletePref(key: String)

  /** Stores one played item (proof of play) for ViewsSyncManager to send. */
  suspend fun insertView(view: OfflineView)
  /**
   * Oldest first by id, at most [limit] rows.
   */
  suspend fun getUnsyncedViews(limit: Int): List<OfflineView>
  suspend fun markViewsAsSynced(ids: List<Long>)
  /**
   * Returns the number of rows deleted.
   */
  suspend fun deleteSyncedViews(): Int

  /** Deletes views whose "yyyy-MM-dd HH:mm:ss" date sorts before the given one. */
  suspend fun deleteOldViews(before: String): Int
  suspend fun countPendingViews(): Int
  /**
   * Deletes up to [count] unsynced views with the lowest ids and returns how many went.
   */
  suspend fun deleteOldestPendingViews(count: Int): Int
}
