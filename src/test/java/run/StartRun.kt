package run

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.Button
import android.widget.EditText
import com.selronix.player.PlayTVApplication
import com.selronix.player.R
import com.selronix.player.app.PlayerActivity
import com.selronix.player.freeSpace
import com.selronix.player.pointAppAt
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import stubs.StandInServer
import java.io.File
import java.time.Duration

/**
 * Runs the app the way its host does, against the stand-in server: starts the launcher activity
 * from the manifest, types the activation code into the login screen, follows each screen the app
 * opens, and saves a PNG of each. Not part of the tests: the README's start command runs it.
 *
 *   -Drun.media=DIR -Drun.code=1234 -Drun.seconds=120 -Drun.shots=target/screens -Drun.commands=FILE
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = PlayTVApplication::class, qualifiers = "w960dp-h540dp-land-television-xhdpi")
class StartRun {
    private val code = System.getProperty("run.code", "1234")
    private val shots = File(System.getProperty("run.shots", "target/screens")).apply { mkdirs() }
    private val server = StandInServer(File(System.getProperty("run.media", ".")), mapOf(code to "station-1")).start()

    @Test
    fun run() {
        pointAppAt(server)
        val context = RuntimeEnvironment.getApplication()
        // The host's disk and network: Robolectric reports no free space and no internet unless told.
        freeSpace(context)

        val launch = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        var screen = open(launch)
        val end = System.currentTimeMillis() + System.getProperty("run.seconds", "120").toLong() * 1000
        while (System.currentTimeMillis() < end) {
            // Both clocks advance each pass: idleFor runs 50 ms of queued main-looper work, and
            // the sleep lets real time pass for the server's threads and the deadline. One pass
            // takes about 100 ms of real time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(50)
            val activity = screen.get()
            finishPages(activity.window.decorView)
            // Commands wait until the player's WebSocket reports connected. The first goes 5 s
            // after that, then one every 5 s. The schedule is not reset if the connection drops.
            if (commands.isNotEmpty() && (activity as? PlayerActivity)?.wsManager?.isConnected == true) {
                if (nextCommandAt == 0L) nextCommandAt = System.currentTimeMillis() + 5_000
                if (System.currentTimeMillis() >= nextCommandAt) {
                    server.push(commands.removeAt(0))
                    nextCommandAt += 5_000
                }
            }
            // Each started activity is taken from Robolectric's queue here, so it is handled only
            // once.
            val next = shadowOf(activity).nextStartedActivityForResult
            when {
                // The home-screen request is answered as a user who declines it.
                next != null && next.requestCode == 7301 ->
                    shadowOf(activity).receiveResult(next.intent, Activity.RESULT_CANCELED, null)
                // Only this app's own screens are opened; intents for other packages are left
                // unanswered.
                next != null && next.intent.component?.packageName == context.packageName -> {
                    // A screen that did not finish stays created behind the new one, and only the
                    // newest screen is polled from here on.
                    if (activity.isFinishing) screen.pause().stop().destroy()
                    screen = open(next.intent)
                }
            }
        }
        shot(screen.get())
        println("RUN: $screens screens, pictures in ${shots.absolutePath}")
        screen.pause().stop().destroy()
        // A failure while shutting the server down does not fail the run.
        runCatching { server.close() }
    }

    private fun open(intent: Intent): ActivityController<out Activity> {
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(intent.component!!.className) as Class<out Activity>
        println("RUN: screen ${type.simpleName}")
        val controller = Robolectric.buildActivity(type, intent).setup()
        val activity = controller.get()
        screens++
        shot(activity)
        // The login screen: the code is typed and the button pressed, as a user would.
        activity.findViewById<EditText?>(R.id.codeInput)?.let {
            it.setText(code)
            activity.findViewById<Button>(R.id.loginButton).performClick()
        }
        // Polls up to 100 times (about 10 s of real time) for the overlay to show, clicks it once,
        // and does nothing if it never appears.
        activity.findViewById<Button?>(R.id.skipOverlayButton)?.let { skip ->
            repeat(100) { if (skip.isShown) return@let skip.performClick(); shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); Thread.sleep(50) }
        }
        return controller
    }

    /** -Drun.commands=FILE: its JSON lines, sent over the WebSocket 5 s apart once the player is up. */
    private val commands = System.getProperty("run.commands")?.let { File(it).readLines().filter(String::isNotBlank) }.orEmpty().toMutableList()
    private var nextCommandAt = 0L

    /** The host's part for web pages: Robolectric's WebView loads nothing, so each page loaded is reported finished. */
    private val pages = java.util.WeakHashMap<WebView, String>()

    private fun finishPages(view: View) {
        if (view is WebView) shadowOf(view).lastLoadedUrl?.let { url ->
            if (pages.put(view, url) !== url) shadowOf(view).webViewClient?.onPageFinished(view, url)
        }
        if (view is ViewGroup) (0 until view.childCount).forEach { finishPages(view.getChildAt(it)) }
    }

    private var screens = 0
    private var pictures = 0

    private fun shot(activity: Activity) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        val view = activity.window.decorView
        // createBitmap throws on a zero width or height, which a view gets before layout.
        val bitmap = Bitmap.createBitmap(view.width.coerceAtLeast(1), view.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        // Two-digit numbering keeps the pictures in the order taken, e.g. 01-LoginActivity.png.
        val file = File(shots, "%02d-%s.png".format(++pictures, activity.javaClass.simpleName))
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("RUN: picture ${file.path}")
    }
}
