/*
 * Parsed JSON reply: status is non-null, while message and synced_count may arrive as null.
 */
package com.selronix.player.sync.api

import com.google.gson.annotations.SerializedName

data class SyncViewsResponse(
    @SerializedName("status") val status: String,
    @SerializedName("message") val message: String?,
    @SerializedName("synced_count") val syncedCount: Int?
)
