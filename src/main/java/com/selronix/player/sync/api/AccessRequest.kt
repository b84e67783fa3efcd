/*
 * Gson request body with token, datetime, last and next strings, plus optional device info and a
 * configCheck string.
 */
package com.selronix.player.sync.api

import com.google.gson.annotations.SerializedName

/**
 * Gson leaves out the null device_info and configCheck by default.
 */
data class AccessRequest(
    @SerializedName("token") val token: String,
    @SerializedName("datetime") val datetime: String,
    @SerializedName("last") val last: String,
    @SerializedName("next") val next: String,
    @SerializedName("device_info") val deviceInfo: Map<String, Any?>? = null,
    @SerializedName("configCheck") val configCheck: String? = null
)
