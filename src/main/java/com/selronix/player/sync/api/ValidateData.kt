/*
 * Payload nested as data in ValidateResponse; id, nome and formato are all nullable strings.
 */
package com.selronix.player.sync.api

import com.google.gson.annotations.SerializedName

data class ValidateData(
    @SerializedName("id") val id: String?,
    @SerializedName("nome") val nome: String?,
    @SerializedName("formato") val formato: String?
)
