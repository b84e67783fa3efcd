package com.selronix.player.sync

/** IP externo deferido. */
private suspend fun CommandHandler.externalIpDeferred(): String? {
    // Passes the result straight through, null included.
    return getExternalIpAddress()
}
