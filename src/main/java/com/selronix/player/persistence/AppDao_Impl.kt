/*
 * Implements AppDao with plain SQLite calls on the Room database's writable handle. Every call
 * goes through db, which moves the work onto the IO dispatcher, and reads go through query, which
 * closes the cursor when done. Cursor helpers turn rows into MediaCache and OfflineView. Saves use
 * insert-or-replace, so a row with the same primary key is overwritten. Counting queries return 0
 * when no row comes back.
 */
package com.selronix.player.persistence

import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import androidx.room.RoomDatabase
import androidx.sqlite.db.SupportSQLiteDatabase
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Hand-written in place of Room's generated DAO (no annotation processor runs), against the tables
 * that AppDatabase_Impl creates. Values always go in as bind arguments.
 */
class AppDao_Impl(private val database: RoomDatabase) : AppDao {

  /**
   * A new IO dispatch is made on every call, and the writable database is fetched each time, even
   * for reads.
   */
  private suspend fun <T> db(block: (SupportSQLiteDatabase) -> T): T =
    withContext(Dispatchers.IO) { block(database.openHelper.writableDatabase) }

  /**
   * use closes the cursor after read returns or throws, so read must copy out everything it needs.
   */
  private suspend fun <T> query(sql: String, vararg args: Any?, read: (Cursor) -> T): T =
    db { it.query(sql, args).use(read) }

  /**
   * The list is sized from the cursor's row count. moveToNext starts before the first row, so
   * every row is read, and a cursor with no rows gives an empty list.
   */
  private fun <T> Cursor.rows(read: (Cursor) -> T): List<T> {
    val out = ArrayList<T>(count)
    while (moveToNext()) out.add(read(this))
    return out
  }

  /**
   * This returns 0 when the cursor has no rows.
   */
  private fun Cursor.firstInt(): Int = if (moveToFirst()) getInt(0) else 0

  /**
   * A SQL NULL becomes a Kotlin null. A column name that is not in the result throws.
   */
  private fun Cursor.str(column: String): String? =
    getColumnIndexOrThrow(column).let { if (isNull(it)) null else getString(it) }

  private fun Cursor.long(column: String): Long = getLong(getColumnIndexOrThrow(column))

  /**
   * The !! fields must hold text. A NULL in mediaId, fileName, filePath or status throws while
   * reading. Booleans are stored as 0/1, and retryCount is narrowed from long to int.
   */
  private fun Cursor.toMedia() = MediaCache(
    mediaId = str("mediaId")!!,
    fileName = str("fileName")!!,
    filePath = str("filePath")!!,
    expectedSize = long("expectedSize"),
    actualSize = long("actualSize"),
    status = str("status")!!,
    lastAccessed = long("lastAccessed"),
    checksum = str("checksum"),
    layoutVersion = str("layoutVersion"),
    contentUpdatedAt = str("contentUpdatedAt"),
    isDynamicContent = long("isDynamicContent") != 0L,
    serverUrl = str("serverUrl"),
    serverUpdatedAt = str("serverUpdatedAt"),
    retryCount = long("retryCount").toInt(),
    downloadedBytes = long("downloadedBytes"),
    lastDownloadTime = long("lastDownloadTime"),
  )

  /**
   * Rows are read the same way as media. mediaId and viewDateTime must not be NULL.
   */
  private fun Cursor.toView() = OfflineView(
    id = long("id"),
    mediaId = str("mediaId")!!,
    playlistId = str("playlistId"),
    viewDateTime = str("viewDateTime")!!,
    durationMs = long("durationMs"),
    synced = long("synced") != 0L,
  )

  /**
   * With CONFLICT_REPLACE, a row whose key already exists is replaced as a whole.
   */
  private suspend fun replace(table: String, values: ContentValues) {
    db { it.insert(table, SQLiteDatabase.CONFLICT_REPLACE, values) }
  }

  override suspend fun getMedia(mediaId: String): MediaCache? =
    query("SELECT * FROM media_cache WHERE mediaId = ?", mediaId) { if (it.moveToFirst()) it.toMedia() else null }

  override suspend fun getAllMedia(): List<MediaCache> =
    query("SELECT * FROM media_cache") { c -> c.rows { it.toMedia() } }

  /**
   * Every column is written on each save, so fields the caller leaves at defaults overwrite the
   * stored values.
   */
  override suspend fun saveMedia(media: MediaCache) = replace("media_cache", ContentValues().apply {
    put("mediaId", media.mediaId)
    put("fileName", media.fileName)
    put("filePath", media.filePath)
    put("expectedSize", media.expectedSize)
    put("actualSize", media.actualSize)
    put("status", media.status)
    put("lastAccessed", media.lastAccessed)
    put("checksum", media.checksum)
    put("layoutVersion", media.layoutVersion)
    put("contentUpdatedAt", media.contentUpdatedAt)
    put("isDynamicContent", if (media.isDynamicContent) 1 else 0)
    put("serverUrl", media.serverUrl)
    put("serverUpdatedAt", media.serverUpdatedAt)
    put("retryCount", media.retryCount)
    put("downloadedBytes", media.downloadedBytes)
    put("lastDownloadTime", media.lastDownloadTime)
  })

  override suspend fun deleteMedia(mediaId: String) {
    db { it.delete("media_cache", "mediaId = ?", arrayOf(mediaId)) }
  }

  override suspend fun deleteAllMedia() {
    db { it.delete("media_cache", null, null) }
  }

  /**
   * A row in any of the three listed states is counted.
   */
  override suspend fun countPendingMedia(): Int =
    query("SELECT COUNT(*) FROM media_cache WHERE status IN (?, ?, ?)", "pending", "pending_retry", "downloading") { it.firstInt() }

  override suspend fun countCompletedMedia(): Int =
    query("SELECT COUNT(*) FROM media_cache WHERE status = ?", "completed") { it.firstInt() }

  override suspend fun countErrorMedia(): Int =
    query("SELECT COUNT(*) FROM media_cache WHERE status IN (?, ?)", "error", "failed_permanent") { it.firstInt() }

  /**
   * Only rows with a known size count toward progress. For example, 300 downloaded bytes of 1000
   * expected gives 0.3. With no matching rows, the sums are NULL, read as 0, and the result is 0.
   * Ratios above 1 are clamped to 1.
   */
  override suspend fun getPendingDownloadProgress(): Float = query(
    "SELECT SUM(downloadedBytes), SUM(expectedSize) FROM media_cache WHERE status IN (?, ?, ?) AND expectedSize > 0",
    "pending", "pending_retry", "downloading",
  ) { c ->
    if (!c.moveToFirst() || c.getLong(1) <= 0L) 0f
    else (c.getLong(0).toFloat() / c.getLong(1).toFloat()).coerceIn(0f, 1f)
  }

  /**
   * Only the row with id 1 is read.
   */
  override suspend fun getManifest(): ManifestCache? =
    query("SELECT * FROM manifest_cache WHERE id = ?", 1) { c ->
      if (c.moveToFirst()) ManifestCache(c.long("id").toInt(), c.str("json")!!, c.str("version")!!, c.long("timestamp")) else null
    }

  override suspend fun saveManifest(manifest: ManifestCache) = replace("manifest_cache", ContentValues().apply {
    put("id", manifest.id)
    put("json", manifest.json)
    put("version", manifest.version)
    put("timestamp", manifest.timestamp)
  })

  /**
   * key is an SQLite keyword, hence the backticks.
   */
  override suspend fun getPref(key: String): String? =
    query("SELECT value FROM app_prefs WHERE `key` = ?", key) { if (it.moveToFirst()) it.getString(0) else null }

  override suspend fun setPref(pref: AppPrefs) = replace("app_prefs", ContentValues().apply {
    put("key", pref.key)
    put("value", pref.value)
  })

  override suspend fun deletePref(key: String) {
    db { it.delete("app_prefs", "`key` = ?", arrayOf(key)) }
  }

  /**
   * view.id is not written, so the row's id comes from the table. CONFLICT_ABORT makes a
   * conflicting insert fail instead of replacing a row.
   */
  override suspend fun insertView(view: OfflineView) {
    db {
      it.insert("offline_views", SQLiteDatabase.CONFLICT_ABORT, ContentValues().apply {
        put("mediaId", view.mediaId)
        put("playlistId", view.playlistId)
        put("viewDateTime", view.viewDateTime)
        put("durationMs", view.durationMs)
        put("synced", if (view.synced) 1 else 0)
      })
    }
  }

  /**
   * Rows come out in ascending id order, at most limit per call.
   */
  override suspend fun getUnsyncedViews(limit: Int): List<OfflineView> =
    query("SELECT * FROM offline_views WHERE synced = 0 ORDER BY id LIMIT ?", limit) { c -> c.rows { it.toView() } }

  override suspend fun markViewsAsSynced(ids: List<Long>) {
    // An empty list returns early, because IN () is not valid SQL.
    if (ids.isEmpty()) return
    // There is one placeholder per id, so ids 3, 5 and 9 give "?,?,?".
    val marks = ids.joinToString(",") { "?" }
    db { it.execSQL("UPDATE offline_views SET synced = 1 WHERE id IN ($marks)", ids.toTypedArray()) }
  }

  override suspend fun deleteSyncedViews(): Int =
    db { it.delete("offline_views", "synced = 1", null) }

  /**
   * The comparison is on text. A zero-padded fixed-width date-time sorts in the same order as
   * time.
   */
  override suspend fun deleteOldViews(before: String): Int =
    db { it.delete("offline_views", "viewDateTime < ?", arrayOf(before)) }

  override suspend fun countPendingViews(): Int =
    query("SELECT COUNT(*) FROM offline_views WHERE synced = 0") { it.firstInt() }

  override suspend fun deleteOldestPendingViews(count: Int): Int = db {
    // The rows to delete are the count unsynced rows with the lowest ids. The method returns how
    // many rows were deleted.
    it.delete("offline_views", "id IN (SELECT id FROM offline_views WHERE synced = 0 ORDER BY id LIMIT ?)", arrayOf(count))
  }

  companion object {
    /** No type converters are needed: every column is a plain SQLite type. */
    @JvmStatic
    fun getRequiredConverters(): List<Class<*>> = emptyList()
  }
}
