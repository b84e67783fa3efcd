package com.selronix.player.sync.api

import com.google.gson.annotations.SerializedName

/**
 * Report of a single media download result sent to the server.
 */
data class DownloadReport(
    @SerializedName("media_id")
    val mediaId: String,

    @SerializedName("status")
    val status: String,

    @SerializedName("error_type")
    val errorType: String? = null,

    @SerializedName("error_message")
    val errorMessage: String? = null,

    @SerializedName("attempts")
    val attempts: Int = 1
)
