package com.selronix.player.sync

// Classe de resultado de sincronização
data class SyncResult(
    val success: Boolean,
    val nextDelayMs: Long = 15 * 60 * 1000L,
    val errorMessage: String? = null
)
