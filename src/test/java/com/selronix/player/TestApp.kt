package com.selronix.player

import android.content.Context
import app.device.MediaStorage
import org.robolectric.shadows.ShadowStatFs
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.Shadows.shadowOf
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import com.selronix.player.persistence.AppDatabase
import stubs.StandInServer
import java.io.File
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import java.nio.file.Files

/**
 * Controllers from start(), torn down in resetApp.
 */
private val started = ArrayList<org.robolectric.android.controller.ActivityController<*>>()

/** Starts [type] as the host does (with [intent] when given); resetApp ends it. */
fun <T : android.app.Activity> start(type: Class<T>, intent: android.content.Intent? = null): T =
    org.robolectric.Robolectric.buildActivity(type, intent).setup().also { started.add(it) }.get()

/** Each Robolectric test gets a new app folder: the app's singletons open theirs anew there. */
fun resetApp() {
    // runCatching so one controller already destroyed does not stop the rest.
    started.forEach { runCatching { it.pause().stop().destroy() } }
    started.clear()
    fun clear(owner: Class<*>, target: Any?, name: String) = owner.getDeclaredField(name).apply {
        isAccessible = true
        set(target, null)
    }
    // The old database is closed before its reference is dropped, so it is not left open.
    AppDatabase::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }.let { (it.get(null) as AppDatabase?)?.close() }
    clear(AppDatabase::class.java, null, "INSTANCE")
    clear(AppDatabase::class.java, null, "downloadManager")
    // MediaStorage is an object, so its instance is the target of the field.
    clear(MediaStorage::class.java, MediaStorage, "rootDir")
}

/**
 * Runs [block] off the main thread while the main looper keeps running, for code that hands work
 * to Dispatchers.Main and waits for it.
 */
fun <T> whileLooping(block: suspend () -> T): T {
    // On IO, so the main looper pumped below can run the work the block waits for.
    val result = kotlinx.coroutines.GlobalScope.async(kotlinx.coroutines.Dispatchers.IO) { block() }
    while (!result.isCompleted) {
        // Each pass moves the main looper 20 ms on.
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20))
        Thread.sleep(10)
    }
    // The result is already complete; await rethrows a failure of the block.
    return runBlocking { result.await() }
}

/** Polls [check] until it holds, for work the app does in its own coroutines. */
fun waitFor(timeoutMs: Long = 20_000, check: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (!check()) {
        if (System.currentTimeMillis() > end) throw AssertionError("timed out")
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20))
        Thread.sleep(20)
    }
}

/**
 * Robolectric reports no free space and a network without internet unless told: give the storage
 * root (and so the media folder in it) 1 GB free of 2 GB, and the active network Wi-Fi with internet.
 */
fun freeSpace(context: Context) {
    // With 4096-byte blocks, 524288 blocks is 2 GB and 262144 free is 1 GB.
    ShadowStatFs.registerStats(MediaStorage.resolveRoot(context), 512 * 1024, 256 * 1024, 256 * 1024)
    val cm = context.getSystemService(ConnectivityManager::class.java)
    shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, ShadowNetworkCapabilities.newInstance().apply {
        shadowOf(this).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(this).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
    })
}

/** Points the app's server settings (system properties) at [server] on this machine. */
fun pointAppAt(server: StandInServer) {
    // base is the server's scheme, host and port; the ping target drops the scheme.
    val base = server.apiUrl.substringBefore("/applay")
    System.setProperty("playtv.api.url", server.apiUrl)
    System.setProperty("playtv.ws.url", server.wsUrl)
    System.setProperty("playtv.ping.target", base.substringAfter("//"))
    System.setProperty("playtv.latency.host", "localhost")
    System.setProperty("playtv.ip.services", "$base/ip")
    System.setProperty("playtv.speed.urls", "$base/speed")
}

/** One stand-in server for the run, with the app's server settings pointed at it. */
object TestServer {
    val media: File = Files.createTempDirectory("standin-media").toFile()
    /**
     * Activation code "1234" belongs to station "st-1".
     */
    val server = StandInServer(media, mapOf("1234" to "st-1")).start()

    init {
        pointAppAt(server)
    }

    fun url(name: String) = server.apiUrl.substringBefore("/applay") + "/media/$name"

    /** Puts [bytes] in the media folder under [name]. */
    fun file(name: String, bytes: ByteArray): File = File(media, name).apply { writeBytes(bytes) }
}

/** The app as it starts, with its server settings pointed at the stand-in first. */
class TestApplication : PlayTVApplication() {
    override fun onCreate() {
        // Touching TestServer runs its init, so the properties are set before super.onCreate reads
        // them.
        TestServer
        super.onCreate()
    }
}
