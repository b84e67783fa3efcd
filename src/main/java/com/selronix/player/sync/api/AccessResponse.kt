/*
 * Gson target for an access reply, with a nested AccessData object under the data key.
 */
package com.selronix.player.sync.api

import com.google.gson.annotations.SerializedName

/**
 * Every field is nullable, so any missing JSON key arrives as null and callers must check each one
 * before use.
 */
data class AccessResponse(
    @SerializedName("message") val message: String?,
    @SerializedName("station_id") val stationId: String?,
    @SerializedName("station_enabled") val stationEnabled: Boolean?,
    @SerializedName("payment_status") val paymentStatus: Boolean?,
    @SerializedName("expires") val expires: String?,
    @SerializedName("server_time_ms") val serverTimeMs: Long? = null,
    @SerializedName("data") val data: AccessData?
)
