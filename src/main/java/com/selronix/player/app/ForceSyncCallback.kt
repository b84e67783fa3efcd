/*
 * Runs in a coroutine on the activity's lifecycleScope, so invoke returns at once; the coroutine
 * clears the sync guard before calling syncManifest, in that order.
 */
package com.selronix.player.app

import android.util.Log
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch

/**
 * WHAT: Forçar a sincronização com o servidor.
 */
class ForceSyncCallback(private val activity: PlayerActivity) : () -> Unit {

    override fun invoke() {
        activity.lifecycleScope.launch {
            Log.d("PlayerActivity", "Force sync requested via WebSocket command")
            activity.syncManager.invalidateSyncGuard()
            activity.syncManager.syncManifest()
        }
    }
}
