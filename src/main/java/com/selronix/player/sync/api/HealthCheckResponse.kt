/*
 * Reply body for a health report, holding only a success flag.
 */
package com.selronix.player.sync.api

import com.google.gson.annotations.SerializedName

data class HealthCheckResponse(
    @SerializedName("success") val success: Boolean
)
