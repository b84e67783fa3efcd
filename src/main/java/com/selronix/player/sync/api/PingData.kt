package com.selronix.player.sync.api

import com.google.gson.annotations.SerializedName

/**
 * PingData - Dados essenciais do PING
 */
data class PingData(
    @SerializedName("city")
    val city: String?,
    
    @SerializedName("state")
    val state: String?,
    
    @SerializedName("formato")
    val formato: String?,

    @SerializedName("auto_start_enabled")
    val autoStartEnabled: Int?
)
