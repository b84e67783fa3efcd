/*
 * Parsed validation reply; both status and the nested ValidateData may be null.
 */
package com.selronix.player.sync.api

import com.google.gson.annotations.SerializedName

data class ValidateResponse(
    @SerializedName("status") val status: String?,
    @SerializedName("data") val data: ValidateData?
)
