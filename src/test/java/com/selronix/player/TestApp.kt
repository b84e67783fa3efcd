package com.selronix.player

import android.content.Context
import app.device.MediaStorage
import org.robolectric.shadows.ShadowStatFs
import com.selronix.player.persistence.AppDatabase
import stubs.StandInServer
import java.io.File
import java.nio.file.Files

/** Each Robolectric test gets a new app folder: the app's singletons open theirs anew there. */
fun resetApp() {
    fun clear(owner: Class<*>, target: Any?, name: String) = owner.getDeclaredField(name).apply {
        isAccessible = true
        set(target, null)
    }
    AppDatabase::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }.let { (it.get(null) as AppDatabase?)?.close() }
    clear(AppDatabase::class.java, null, "INSTANCE")
    clear(AppDatabase::class.java, null, "downloadManager")
    clear(MediaStorage::class.java, MediaStorage, "rootDir")
}

/** Robolectric reports no free space unless told: give the media folder 1 GB free of 2 GB. */
fun freeSpace(context: Context) =
    ShadowStatFs.registerStats(MediaStorage.getMediaDir(context), 512 * 1024, 256 * 1024, 256 * 1024)

/** One stand-in server for the run, with the app's server settings pointed at it. */
object TestServer {
    val media: File = Files.createTempDirectory("standin-media").toFile()
    val server = StandInServer(media, mapOf("1234" to "st-1")).start()

    init {
        System.setProperty("playtv.api.url", server.apiUrl)
        System.setProperty("playtv.ws.url", server.wsUrl)
        System.setProperty("playtv.ping.target", server.apiUrl.substringAfter("//").substringBefore("/"))
    }

    fun url(name: String) = server.apiUrl.substringBefore("/applay") + "/media/$name"

    /** Puts [bytes] in the media folder under [name]. */
    fun file(name: String, bytes: ByteArray): File = File(media, name).apply { writeBytes(bytes) }
}
