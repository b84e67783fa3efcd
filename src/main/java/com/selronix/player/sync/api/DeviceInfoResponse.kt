package com.selronix.player.sync.api

import com.google.gson.annotations.SerializedName as c_2

/**
 * Message may be absent, so callers must handle null.
 */
data class DeviceInfoResponse(
    @c_2("message") val message: String?
)
