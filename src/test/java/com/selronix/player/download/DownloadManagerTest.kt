package com.selronix.player.download

import android.content.Context
import app.device.MediaStorage
import com.google.gson.Gson
import com.selronix.player.TestServer
import com.selronix.player.persistence.AppDatabase
import com.selronix.player.persistence.MediaCache
import com.selronix.player.freeSpace
import com.selronix.player.resetApp
import com.selronix.player.sync.api.MediaItem
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File
import java.security.MessageDigest
import kotlin.random.Random

@RunWith(RobolectricTestRunner::class)
class DownloadManagerTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private val server = TestServer
    private val dao = AppDatabase.getInstance(context)
    private val manager = AppDatabase.getDownloadManager(context).also { freeSpace(context) }

    @After
    fun tearDown() = resetApp()

    /**
     * Gives "sha256:" followed by lowercase hex, two digits per byte; Java's formatter prints a
     * negative byte unsigned, so -1 becomes "ff".
     */
    private fun sha256(bytes: ByteArray) =
        "sha256:" + MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

    /**
     * Gson builds the item from server-style JSON, so field names are used as the server sends
     * them. A null checksum leaves the key out. The extra text is pasted inside the object, so it
     * must start with a comma.
     */
    private fun item(id: String, name: String, bytes: ByteArray, checksum: String? = sha256(bytes), extra: String = "") =
        Gson().fromJson(
            """{"id":"$id","playlist_id":"1","station_id":"st-1","url":"${server.url(name)}","position":1,
               "file_size":${bytes.size}${checksum?.let { ",\"checksum\":\"$it\"" } ?: ""}$extra}""",
            MediaItem::class.java,
        )

    /**
     * 30,000 pseudo-random bytes; the same seed gives the same bytes, and different seeds give
     * different contents.
     */
    private fun video(seed: Int) = Random(seed).nextBytes(30_000)

    /**
     * Polls every 100 ms until the row exists with one of the given statuses; withTimeout throws
     * once timeoutMs passes.
     */
    private fun awaitStatus(id: String, vararg status: String, timeoutMs: Long = 20_000): MediaCache = runBlocking {
        withTimeout(timeoutMs) {
            while (true) {
                dao.getMedia(id)?.takeIf { it.status in status }?.let { return@withTimeout it }
                delay(100)
            }
            // Never reached, because the loop only ends through the return; this line gives the
            // block its MediaCache type.
            @Suppress("UNREACHABLE_CODE") error("unreachable")
        }
    }

    @Test
    fun manifestItemsAreDownloadedVerifiedAndCompleted() = runBlocking {
        val a = video(1).also { server.file("a1.mp4", it) }
        val b = video(2).also { server.file("b1.mp4", it) }
        val items = listOf(item("101", "a1.mp4", a), item("102", "b1.mp4", b))
        manager.processManifest(items)

        assertArrayEquals(a, File(awaitStatus("101", "completed").filePath).readBytes())
        assertArrayEquals(b, File(awaitStatus("102", "completed").filePath).readBytes())
        // Both items are already complete, so the minimum of 2 is met well within 1 s.
        assertTrue(manager.waitForMinimumDownloads(items, 2, 1_000))
        assertFalse(manager.needsUpdate(items[0]))
        // The progress counter is polled, because it can reach 2 after the rows are marked
        // completed.
        withTimeout(5_000) { while (manager.downloadProgress.value.totalCompleted != 2) delay(50) }
    }

    @Test
    fun aPartialTempFileIsResumedWithARangeRequest() {
        val served = video(3).also { server.file("c1.mp4", it) }
        // The part already on disk differs from the server's: only a resumed download ends with it.
        val partial = video(4).copyOf(10_000)
        // 10,000 local bytes plus the served bytes from 10,000 to 30,000. A fresh download would
        // give the served file and fail this checksum.
        val expected = partial + served.copyOfRange(10_000, served.size)
        // The manager resumes from a temp file named after the item id, here "103.mp4.tmp".
        File(MediaStorage.getMediaDir(context), "103.mp4.tmp").writeBytes(partial)

        manager.processManifest(listOf(item("103", "c1.mp4", served, checksum = sha256(expected))))

        assertArrayEquals(expected, File(awaitStatus("103", "completed").filePath).readBytes())
    }

    @Test
    fun badDownloadsAreRejectedAndRetried() {
        // An HTML error page saved as a video is not accepted.
        val page = ("<!DOCTYPE html><html>erro</html>" + " ".repeat(20_000)).toByteArray()
        server.file("page.mp4", page)
        // With no checksum, only the content check can reject this page.
        manager.processManifest(listOf(item("104", "page.mp4", page, checksum = null)))
        awaitStatus("104", "error")
        assertFalse(File(MediaStorage.getMediaDir(context), "104.mp4").exists())

        // A checksum mismatch fails, then is tried again after the backoff.
        val bytes = video(5).also { server.file("d1.mp4", it) }
        // A checksum of a single byte never matches, so the first attempt fails with retryCount 1;
        // the poll then waits up to 15 s for the retry to reach 2.
        manager.processManifest(listOf(item("105", "d1.mp4", bytes, checksum = sha256(byteArrayOf(1)))))
        assertEquals(1, awaitStatus("105", "error").retryCount)
        runBlocking { withTimeout(15_000) { while ((dao.getMedia("105")?.retryCount ?: 0) < 2) delay(100) } }

        // A file the server does not have waits, and is never made permanent; HTTP 400 is.
        manager.processManifest(listOf(item("106", "missing.mp4", bytes)))
        awaitStatus("106", "error")
        runBlocking { retryFailures() }
        // A network-level failure is moved to pending_retry by retryNetworkFailedDownloads.
        assertEquals("pending_retry", awaitStatus("106", "pending_retry").status)

        // A request the server calls bad (HTTP 400) is not tried again.
        val refusing = okhttp3.mockwebserver.MockWebServer().apply { enqueue(okhttp3.mockwebserver.MockResponse().setResponseCode(400)) }
        manager.processManifest(listOf(item("108", "x.mp4", bytes).copy(url = refusing.url("/x.mp4").toString())))
        awaitStatus("108", "failed_permanent")
        refusing.shutdown()

        // Without room on the disk the download does not start.
        org.robolectric.shadows.ShadowStatFs.registerStats(MediaStorage.getMediaDir(context), 100, 1, 1)
        manager.processManifest(listOf(item("109", "d1.mp4", bytes)))
        awaitStatus("109", "error")
        assertFalse(File(MediaStorage.getMediaDir(context), "109.mp4.tmp").exists())
    }

    private suspend fun retryFailures() = manager.retryNetworkFailedDownloads()

    @Test
    fun aLayoutItemDownloadsItsAreasAndSavesLocalUrls() {
        // The bytes begin with the first four bytes of the PNG signature, followed by random data.
        val image = video(6).also { server.file("l1.png", byteArrayOf(0x89.toByte(), 0x50, 0x4e, 0x47) + it) }
        val layout = """{"layouts":[{"layout_id":"7","name":"L","version":"1","priority":0,"active":true,
            "screen_config":{"resolution":"1920x1080","orientation":"landscape","formato":"H"},
            "sync_rules":{"master_area":"a","sync_start":true,"loop_layout":true,"total_duration":10},
            "areas":[{"area_id":"a","name":"A","position":{"x":0,"y":0,"width":960,"height":1080},"z_index":0,
            "contents":[{"type":"IMAGE","url":"${server.url("l1.png")}","duration":5}]}]}]}"""
        // module_id 101 marks a layout item, and layout_json carries the layout as a JSON-encoded
        // string.
        val item = item("107", "l1.png", image, checksum = null, extra = ",\"module_id\":101,\"layout_json\":${Gson().toJson(layout)}")
        manager.processManifest(listOf(item))

        val saved = File(awaitStatus("107", "completed").filePath).readText()
        val url = Regex("\"url\":\"(file://[^\"]+)\"").find(saved)!!.groupValues[1]
        assertTrue(File(url.removePrefix("file://")).exists())
    }

    @Test
    fun obsoleteMediaIsCleanedAndAnEmptyManifestClearsAll() = runBlocking {
        val dir = MediaStorage.getMediaDir(context)
        for (id in listOf("201", "202", "203")) {
            val file = File(dir, "$id.mp4").apply { writeBytes(byteArrayOf(1)) }
            dao.saveMedia(MediaCache(id, file.name, file.path, 1, 1, "completed", 0))
        }
        // 202 is in neither the kept list nor the map, so both its row and its file go; 203 stays
        // through its map entry.
        manager.cleanupObsoleteFiles(listOf("201"), mapOf("203" to "2999-01-01 00:00:00"))
        assertNull(dao.getMedia("202"))
        assertFalse(File(dir, "202.mp4").exists())
        assertEquals(setOf("201", "203"), dao.getAllMedia().map { it.mediaId }.toSet())

        // An empty list with an empty map removes every row and file.
        manager.cleanupObsoleteFiles(emptyList(), emptyMap())
        assertTrue(dao.getAllMedia().isEmpty())
        assertFalse(File(dir, "201.mp4").exists())
    }
}
