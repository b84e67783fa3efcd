package com.selronix.player.sync.api

import com.google.gson.annotations.SerializedName

// -- session.php -- envia o token de acesso
data class SessionRequest(@SerializedName("token") val token: String)
