package com.selronix.player.sync.api

import com.google.gson.annotations.SerializedName as c_2

/**
 * City and state are both nullable, and either may be absent on its own.
 */
data class LoginData(
    @c_2("city") val city: String?,
    @c_2("state") val state: String?
)
