package com.selronix.player.sync.api

import com.google.gson.annotations.SerializedName as c_2

/**
 * Only errorType and errorMessage are required; the media, layout and URL context fields are
 * optional and default to null.
 */
data class ReportErrorRequest(
    @c_2("media_id")      val mediaId: String? = null,
    @c_2("layout_id")     val layoutId: String? = null,
    @c_2("url")           val url: String? = null,
    @c_2("error_type")    val errorType: String,
    @c_2("error_message") val errorMessage: String,
    @c_2("extra")         val extra: Map<String, Any?>? = null
)
