/*
 * Gson-mapped response that holds only an optional message string.
 */
package com.selronix.player.sync.api

import com.google.gson.annotations.SerializedName

data class DeviceInfoResponse(
    @SerializedName("message") val message: String?
)
