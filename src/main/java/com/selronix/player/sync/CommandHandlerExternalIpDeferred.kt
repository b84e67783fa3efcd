package com.selronix.player.sync

/** IP externo deferido. */
internal suspend fun CommandHandler.externalIpDeferred(): String? {
    // Passes the result straight through, null included.
    return getExternalIpAddress()
}
