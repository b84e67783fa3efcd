/*
 * Reruns network-dependent work in order once connectivity returns: retry failed downloads, sync
 * the manifest, reconnect the WebSocket if needed, send a heartbeat, sync views.
 */
package com.selronix.player.app

import android.util.Log

class RestoreAfterNetworkAction(private val activity: PlayerActivity) {
    suspend fun run() {
        try {
            activity.downloadManager.retryNetworkFailedDownloads()
            activity.syncManager.syncManifest()

            // The WebSocket manager may not be set up yet; reconnect only when it exists
            val wsManager = activity.wsManager
            if (wsManager != null && !wsManager.isConnected) {
                Log.d("PlayerActivity", "Reconnecting WebSocket after network restore...")
                wsManager.connect()
            }

            activity.heartbeatManager.sendHeartbeat()
            activity.viewsSyncManager.syncViews()
        } catch (e: Exception) {
            Log.e("PlayerActivity", "Error restoring after network", e)
        }
    }
}
