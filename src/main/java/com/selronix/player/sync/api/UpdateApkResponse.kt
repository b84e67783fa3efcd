/*
 * Parsed update description in which version_code is the only non-nullable field; download_url,
 * sha256, size_bytes, min_supported_code and release_notes may all be null.
 */
package com.selronix.player.sync.api

import com.google.gson.annotations.SerializedName

data class UpdateApkResponse(
    @SerializedName("version_code") val versionCode: Int,
    @SerializedName("version_name") val versionName: String?,
    @SerializedName("download_url") val downloadUrl: String?,
    @SerializedName("sha256") val sha256: String?,
    @SerializedName("size_bytes") val sizeBytes: Long?,
    @SerializedName("min_supported_code") val minSupportedCode: Int?,
    @SerializedName("release_notes") val releaseNotes: String?
)
