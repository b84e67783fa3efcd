package com.selronix.player.sync.api

import p4.c_2

// -- session.php -- envia o token de acesso
data class SessionRequest(@c_2("token") val token: String)
