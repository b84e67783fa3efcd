package com.selronix.player

import android.app.Application
import android.util.Log
import app.device.AppPreferences
import app.device.RemoteFlags
import com.selronix.player.monitoring.CrashReporter
import com.selronix.player.monitoring.RemoteLogger
import com.selronix.player.util.SslHelper
import kotlinx.coroutines.CoroutineExceptionHandler

/** Sets up, once per process, what every screen relies on: crash reports, remote log, TLS, flags. */
open class PlayTVApplication : Application() {

    override fun onCreate() {
        super.onCreate()
        SslHelper.setAppContext(this)
        RemoteFlags.loadFlags(this)
        CrashReporter.install(this)
        RemoteLogger.init(this, AppPreferences(this))
        RemoteLogger.start()
        // Exit reasons are reported last, once crash reporting and the remote log are both
        // running.
        CrashReporter.reportExitReasons(this)
    }

    companion object {
        /** For coroutines launched from the screens: a failure is logged, not a crash. */
        val exceptionHandler = CoroutineExceptionHandler { _, e ->
            Log.e("PlayTVApplication", "Falha em coroutine: ${e.message}", e)
            // Only the type and message go to the remote log; the stack trace stays in logcat.
            RemoteLogger.log("error", "app", "Falha em coroutine: ${e.javaClass.simpleName}: ${e.message}")
        }
    }
}
