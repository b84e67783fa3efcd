package com.selronix.player.sync.api

import com.google.gson.annotations.SerializedName as c_2

/**
 * Only a success flag comes back, with no message or other data.
 */
data class HealthCheckResponse(
    @c_2("success") val success: Boolean
)
