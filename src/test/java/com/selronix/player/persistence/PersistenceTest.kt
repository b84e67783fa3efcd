/*
 * Robolectric tests of the Room DAO and AppPreferences, with each test starting from a fresh
 * database because resetApp closes and clears the singleton. They cover media rows and their
 * counts by status, the offline views' lifecycle (read, marked as synced, pruned) and the stored
 * token and station id.
 */
package com.selronix.player.persistence

import org.robolectric.RuntimeEnvironment
import app.device.AppPreferences
import app.device.StationSync
import com.selronix.player.resetApp
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import android.content.Context

@RunWith(RobolectricTestRunner::class)
class PersistenceTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private val dao = AppDatabase.getInstance(context)

    @After
    fun tearDown() = resetApp()

    /**
     * downloaded fills both the positional byte count and downloadedBytes; expected defaults to
     * 100.
     */
    private fun media(id: String, status: String, expected: Long = 100, downloaded: Long = 0) =
        MediaCache(id, "$id.mp4", "/m/$id.mp4", expected, downloaded, status, 0L, downloadedBytes = downloaded)

    @Test
    fun mediaRowsAreSavedReplacedAndCountedByStatus() = runBlocking {
        dao.saveMedia(media("1", "completed", downloaded = 100))
        dao.saveMedia(media("2", "pending", expected = 200, downloaded = 50))
        dao.saveMedia(media("3", "downloading", expected = 200, downloaded = 150))
        dao.saveMedia(media("4", "error"))
        dao.saveMedia(media("5", "failed_permanent").copy(checksum = "abc", retryCount = 3, isDynamicContent = true))
        dao.saveMedia(media("6", "pending_retry", expected = 0))

        // The row comes back equal in every field, extra ones included.
        assertEquals(media("5", "failed_permanent").copy(checksum = "abc", retryCount = 3, isDynamicContent = true), dao.getMedia("5"))
        assertEquals(1, dao.countCompletedMedia())
        // Pending counts pending, downloading and pending_retry (ids 2, 3 and 6); error counts
        // error and failed_permanent (ids 4 and 5).
        assertEquals(3, dao.countPendingMedia())
        assertEquals(2, dao.countErrorMedia())
        // 200 of 400 bytes of the pending rows that have a size
        assertEquals(0.5f, dao.getPendingDownloadProgress(), 0.001f)

        // Saving the same id again replaces the row, so it now counts as completed.
        dao.saveMedia(media("2", "completed", expected = 200, downloaded = 200))
        assertEquals(2, dao.countCompletedMedia())
        dao.deleteMedia("1")
        assertNull(dao.getMedia("1"))
        assertEquals(5, dao.getAllMedia().size)
        dao.deleteAllMedia()
        assertEquals(0, dao.getAllMedia().size)
        // With no rows the progress is 0, not a division by zero.
        assertEquals(0f, dao.getPendingDownloadProgress())
    }

    @Test
    fun offlineViewsAreReadMarkedAndPruned() = runBlocking {
        // Raw inserts set viewDateTime directly; the ids come out as 1 to 4 in insertion order.
        val db = AppDatabase.getDatabase(context).openHelper.writableDatabase
        listOf("2020-01-01 10:00:00", "2030-01-01 10:00:00", "2030-01-02 10:00:00", "2030-01-03 10:00:00").forEach {
            db.execSQL("INSERT INTO offline_views (mediaId, playlistId, viewDateTime, durationMs, synced) VALUES (?, ?, ?, ?, 0)", arrayOf("m", "p", it, 1000))
        }
        assertEquals(4, dao.countPendingViews())
        assertEquals(listOf(1L, 2L), dao.getUnsyncedViews(2).map { it.id })

        // Only the 2020 row lies before the cutoff; the fixed yyyy-MM-dd HH:mm:ss format sorts as
        // text in time order.
        assertEquals(1, dao.deleteOldViews("2025-01-01 00:00:00"))
        dao.markViewsAsSynced(listOf(2L))
        assertEquals(listOf(3L, 4L), dao.getUnsyncedViews(10).map { it.id })
        assertEquals(1, dao.deleteSyncedViews())
        // Drops the oldest pending view, id 3, and leaves 4.
        assertEquals(1, dao.deleteOldestPendingViews(1))
        assertEquals(listOf(4L), dao.getUnsyncedViews(10).map { it.id })
    }

    @Test
    fun appPreferencesKeepTokenAndStationId() = runBlocking {
        val prefs = AppPreferences(context)
        assertNull(prefs.getToken())
        // A value left in Room by an older version moves out of it on first read.
        dao.setPref(AppPrefs("auth_token", "old"))
        assertEquals("old", prefs.getToken())
        // Reading the old value also deletes it from Room.
        assertNull(dao.getPref("auth_token"))

        prefs.setToken("tok")
        prefs.setStationId("st-1")
        // New instances read the same stored values.
        assertEquals("tok", AppPreferences(context).getToken())
        assertEquals("st-1", AppPreferences(context).getStationId())
        // Setting the station id also updates StationSync.
        assertEquals("st-1", StationSync.currentStationId())

        // clearSession removes both the token and the station id.
        prefs.clearSession()
        assertNull(prefs.getToken())
        assertNull(prefs.getStationId())
    }
}
