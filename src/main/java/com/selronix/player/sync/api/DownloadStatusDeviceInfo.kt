package com.selronix.player.sync.api

import com.google.gson.annotations.SerializedName as c_2

/**
 * Sizes are whole megabytes; every field is required.
 */
data class DownloadStatusDeviceInfo(
    @c_2("storage_free_mb") val storageFreeMb: Long,
    @c_2("storage_total_mb") val storageTotalMb: Long,
    @c_2("memory_free_mb") val memoryFreeMb: Long,
    @c_2("network_type") val networkType: String,
    @c_2("app_version") val appVersion: String
)
