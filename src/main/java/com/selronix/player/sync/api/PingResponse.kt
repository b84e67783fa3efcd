package com.selronix.player.sync.api

import com.google.gson.annotations.SerializedName as c_2

/**
 * Every field is nullable, so a reply missing any key still parses; serverTimeMs also defaults to
 * null when absent.
 */
data class PingResponse(
    @c_2("message")       val message: String?,
    @c_2("station_id")    val stationId: String?,
    @c_2("timestamp")     val timestamp: Long?,
    @c_2("next_ping")     val nextPing: Long?,
    @c_2("server_time_ms") val serverTimeMs: Long? = null,
    @c_2("data")          val data: PingData?
)
