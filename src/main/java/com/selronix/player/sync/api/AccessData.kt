/*
 * Gson maps a JSON object with city and state keys onto two nullable strings.
 */
package com.selronix.player.sync.api

import com.google.gson.annotations.SerializedName

data class AccessData(
    @SerializedName("city") val city: String?,
    @SerializedName("state") val state: String?
)
