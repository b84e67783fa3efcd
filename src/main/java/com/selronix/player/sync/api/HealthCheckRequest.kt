package com.selronix.player.sync.api

import com.google.gson.annotations.SerializedName as c_2

/**
 * Health snapshot in which station, manifest and app version may be null, while memory, uptime and
 * the 24-hour error and recovery counts are always set.
 */
data class HealthCheckRequest(
    @c_2("token") val token: String,
    @c_2("station_id") val stationId: String?,
    @c_2("status") val status: String,
    @c_2("memory_free_percent") val memoryFreePercent: Float,
    @c_2("memory_free_mb") val memoryFreeMb: Long,
    @c_2("uptime_ms") val uptimeMs: Long,
    @c_2("manifest_version") val manifestVersion: String?,
    @c_2("errors_24h") val errors24h: Int,
    @c_2("recoveries_24h") val recoveries24h: Int,
    @c_2("app_version") val appVersion: String?
)
