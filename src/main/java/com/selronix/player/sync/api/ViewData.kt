/*
 * Holds one media view record, with Gson mapping each field to a snake_case JSON key.
 */
package com.selronix.player.sync.api

import com.google.gson.annotations.SerializedName

data class ViewData(
    @SerializedName("media_id")        val mediaId: String,
    @SerializedName("view_datetime")   val viewDatetime: String,
    @SerializedName("media_duration")  val mediaDuration: Long
)
