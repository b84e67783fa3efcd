/*
 * Gson holds optional settings: TLS mode, a telemetry interval, surface mode and timezone, each
 * null when its key is absent.
 */
package com.selronix.player.sync.api

import com.google.gson.annotations.SerializedName

data class AppFlags(
    @SerializedName("tls_mode") val tlsMode: String? = null,
    @SerializedName("telemetry_interval_s") val telemetryIntervalS: Int? = null,
    @SerializedName("surface_mode") val surfaceMode: String? = null,
    @SerializedName("timezone") val timezone: String? = null
)
