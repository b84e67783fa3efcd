package com.selronix.player.sync

import org.json.JSONObject

/** Velocidade de download deferida. */
private suspend fun CommandHandler.speedDeferred(): JSONObject? {
    // Passes the result straight through, null included.
    return measureDownloadSpeed()
}
