package com.selronix.player.sync

import org.json.JSONObject

/** Latência deferida. */
private suspend fun CommandHandler.latencyDeferred(): JSONObject? {
    // Passes the result straight through, null included.
    return measureLatency()
}
