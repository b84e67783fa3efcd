package com.selronix.player.sync

import org.json.JSONObject

/** Latência deferida. */
internal suspend fun CommandHandler.latencyDeferred(): JSONObject {
    // Passes the result straight through.
    return measureLatency()
}
