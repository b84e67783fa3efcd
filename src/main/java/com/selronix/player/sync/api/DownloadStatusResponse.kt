/*
 * Reply body with a success flag and optional message text.
 */
package com.selronix.player.sync.api

import com.google.gson.annotations.SerializedName

data class DownloadStatusResponse(
    @SerializedName("success") val success: Boolean,
    @SerializedName("message") val message: String?
)
