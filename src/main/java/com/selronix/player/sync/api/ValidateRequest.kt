package com.selronix.player.sync.api

import com.google.gson.annotations.SerializedName

// ===== Modelos: Validate =====
data class ValidateRequest(@SerializedName("token") val token: String)
