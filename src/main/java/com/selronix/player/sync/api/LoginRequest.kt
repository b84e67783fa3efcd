package com.selronix.player.sync.api

import com.google.gson.annotations.SerializedName as c_2

/**
 * Activation code and datetime are required. MAC address, model and Android version default to
 * null when not passed.
 */
data class LoginRequest(
    @c_2("activation_code") val activationCode: String,
    @c_2("datetime") val datetime: String,
    @c_2("mac_address") val macAddress: String? = null,
    @c_2("device_model") val deviceModel: String? = null,
    @c_2("android_version") val androidVersion: String? = null
)
