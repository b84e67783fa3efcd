package com.selronix.player.sync.api

import com.google.gson.annotations.SerializedName as c_2

/**
 * Nullable fields let one type serve both initial and update reports; presumably only one flag is
 * set.
 */
data class DeviceInfoRequest(
    @c_2("token") val token: String,
    @c_2("initial_device_info") val initialDeviceInfo: Int? = null,
    @c_2("update_device_info") val updateDeviceInfo: Int? = null,
    @c_2("device_model") val deviceModel: String?,
    @c_2("android_version") val androidVersion: String?,
    @c_2("app_version") val appVersion: String?,
    @c_2("total_memory") val totalMemory: Long?,
    @c_2("total_storage") val totalStorage: Long?,
    @c_2("available_memory") val availableMemory: Long?,
    @c_2("available_storage") val availableStorage: Long?,
    @c_2("mac_address") val macAddress: String? = null
)
