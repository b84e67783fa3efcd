package com.selronix.player.sync.api

import com.google.gson.annotations.SerializedName as c_2

/**
 * Report of a single media download result sent to the server.
 */
data class DownloadReport(
    @c_2("media_id")
    val mediaId: String,

    @c_2("status")
    val status: String,

    @c_2("error_type")
    val errorType: String? = null,

    @c_2("error_message")
    val errorMessage: String? = null,

    @c_2("attempts")
    val attempts: Int = 1
)
