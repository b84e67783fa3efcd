/*
 * Reply to a log upload, giving a success flag and a count of saved entries.
 */
package com.selronix.player.sync.api

import com.google.gson.annotations.SerializedName

data class AppLogsResponse(
    @SerializedName("success") val success: Boolean,
    @SerializedName("saved") val saved: Int
)
