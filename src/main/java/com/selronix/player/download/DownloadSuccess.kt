/*
 * Downloads the given item via downloadItem, then returns true whenever that call completes.
 */
package com.selronix.player.download

import com.selronix.player.sync.api.MediaItem

/**
 * Baixa um item
 */
internal suspend fun DownloadManager.downloadSuccess(item: MediaItem): Boolean {
    downloadItem(item)

    return true
}
