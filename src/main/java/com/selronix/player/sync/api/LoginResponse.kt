/*
 * Gson maps the login reply's JSON keys onto these properties.
 */
package com.selronix.player.sync.api

import com.google.gson.annotations.SerializedName

/**
 * All six fields are nullable, so callers must null-check each one.
 */
data class LoginResponse(
    @SerializedName("token")
    val token: String?,
    @SerializedName("station_id")
    val stationId: String?,
    @SerializedName("message")
    val message: String?,
    @SerializedName("city")
    val city: String?,
    @SerializedName("state")
    val state: String?,
    @SerializedName("data")
    val data: LoginData?
)
