/*
 * Singleton function object whose invocation only writes a restart warning to the Android log and
 * the remote logger.
 */
package com.selronix.player.app

import android.util.Log
import com.selronix.player.monitoring.RemoteLogger

object AppRestartHandler : (() -> Unit) {
    override fun invoke() {
        Log.w("PlayerActivity", "🔄 App restart initiated by recovery manager")
        RemoteLogger.log(
            "warning", "recovery",
            "App REINICIADO pelo recovery (nível 3)"
        )
    }
}
