/*
 * Gson request body for a download status report, pairing the token with per-item reports and
 * optional device details.
 */
package com.selronix.player.sync.api

import com.google.gson.annotations.SerializedName

data class DownloadStatusRequest(
    @SerializedName("token") val token: String,
    @SerializedName("reports") val reports: List<DownloadReport>,
    @SerializedName("device_info") val deviceInfo: DownloadStatusDeviceInfo?,
    @SerializedName("current_media_ids") val currentMediaIds: List<String>?
)
