package com.selronix.player.sync.api

import com.google.gson.annotations.SerializedName as c_2

/**
 * The message is nullable, so callers must handle its absence whatever the success value.
 */
data class DownloadStatusResponse(
    @c_2("success") val success: Boolean,
    @c_2("message") val message: String?
)
