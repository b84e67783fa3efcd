/*
 * Pair of optional city and state values mapped from JSON.
 */
package com.selronix.player.sync.api

import com.google.gson.annotations.SerializedName

data class LoginData(
    @SerializedName("city") val city: String?,
    @SerializedName("state") val state: String?
)
