package com.selronix.player.sync.api

import com.google.gson.annotations.SerializedName as c_2

/**
 * Field names match the server's JSON keys exactly.
 */
data class SessionUser(
    @c_2("id")     val id: String?,
    @c_2("nome")   val nome: String?,
    @c_2("formato") val formato: String?
)
