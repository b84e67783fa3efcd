/*
 * Request body carrying a token, app version and nested TelemetryAccess; platform defaults to
 * android, and heartbeat accepts any JSON tree or null.
 */
package com.selronix.player.sync.api

import com.google.gson.JsonElement
import com.google.gson.annotations.SerializedName

data class TelemetryRequest(
    @SerializedName("token") val token: String,
    @SerializedName("app_version") val appVersion: String,
    @SerializedName("platform") val platform: String = "android",
    @SerializedName("access") val access: TelemetryAccess,
    @SerializedName("heartbeat") val heartbeat: JsonElement? = null
)
