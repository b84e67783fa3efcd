/*
 * User record nested in SessionResponse; id, nome and formato are nullable strings.
 */
package com.selronix.player.sync.api

import com.google.gson.annotations.SerializedName

data class SessionUser(
    @SerializedName("id")     val id: String?,
    @SerializedName("nome")   val nome: String?,
    @SerializedName("formato") val formato: String?
)
