package com.selronix.player.sync.api

import com.google.gson.annotations.SerializedName

/**
 * PingRequest - Dados para envio ao servidor
 */
data class PingRequest(
    @SerializedName("token")
    val token: String,
    
    @SerializedName("datetime")
    val datetime: String,
    
    @SerializedName("config_check")
    val configCheck: String? = null
)
