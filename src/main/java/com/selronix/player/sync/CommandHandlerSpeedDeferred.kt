package com.selronix.player.sync

import org.json.JSONObject

/** Velocidade de download deferida. */
internal suspend fun CommandHandler.speedDeferred(): JSONObject {
    // Passes the result straight through.
    return measureDownloadSpeed()
}
