package com.selronix.player.sync.api

import com.google.gson.annotations.SerializedName as c_2

// -- session.php -- envia o token de acesso
data class SessionRequest(@c_2("token") val token: String)
