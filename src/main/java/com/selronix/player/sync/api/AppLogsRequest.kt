/*
 * Request body that uploads a list of LogEntry items with the token and a nullable station id.
 */
package com.selronix.player.sync.api

import com.google.gson.annotations.SerializedName

data class AppLogsRequest(
    @SerializedName("token") val token: String,
    @SerializedName("station_id") val stationId: String?,
    @SerializedName("logs") val logs: List<LogEntry>
)
