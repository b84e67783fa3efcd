package com.selronix.player.download

// Funções auxiliares
private suspend fun DownloadManager.gotSignal() {
    // Suspends until a value arrives on downloadSignal, consuming exactly one signal.
    downloadSignal.receive()
}
