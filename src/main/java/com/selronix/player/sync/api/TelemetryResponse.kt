/*
 * Parsed reply in which every field is nullable, so code reading station_enabled, payment_status,
 * server_time_ms, data or flags must handle their absence.
 */
package com.selronix.player.sync.api

import com.google.gson.annotations.SerializedName

data class TelemetryResponse(
    @SerializedName("message") val message: String?,
    @SerializedName("station_enabled") val stationEnabled: Boolean?,
    @SerializedName("payment_status") val paymentStatus: Boolean?,
    @SerializedName("server_time_ms") val serverTimeMs: Long? = null,
    @SerializedName("data") val data: AccessData?,
    @SerializedName("flags") val flags: AppFlags? = null
)
