package com.selronix.player.sync.api

import com.google.gson.annotations.SerializedName as c_2

/**
 * Request body listing download reports. Device info and current media ids may be null, unlike
 * token and reports.
 */
data class DownloadStatusRequest(
    @c_2("token") val token: String,
    @c_2("reports") val reports: List<DownloadReport>,
    @c_2("device_info") val deviceInfo: DownloadStatusDeviceInfo?,
    @c_2("current_media_ids") val currentMediaIds: List<String>?
)
