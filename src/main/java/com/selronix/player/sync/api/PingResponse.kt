/*
 * Holds the reply to ping.php as Gson maps it from snake_case JSON keys; every field is nullable,
 * so a missing key leaves that value null.
 */
package com.selronix.player.sync.api

import com.google.gson.annotations.SerializedName

data class PingResponse(
    @SerializedName("message")       val message: String?,
    @SerializedName("station_id")    val stationId: String?,
    @SerializedName("timestamp")     val timestamp: Long?,
    @SerializedName("next_ping")     val nextPing: Long?,
    @SerializedName("server_time_ms") val serverTimeMs: Long? = null,
    @SerializedName("data")          val data: PingData?
)
