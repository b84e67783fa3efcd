/*
 * Sent as the access object of TelemetryRequest; config_check defaults to 1 and device_info to
 * null.
 */
package com.selronix.player.sync.api

import com.google.gson.annotations.SerializedName

data class TelemetryAccess(
    @SerializedName("device_info") val deviceInfo: Map<String, Any?>? = null,
    @SerializedName("config_check") val configCheck: Int = 1
)
