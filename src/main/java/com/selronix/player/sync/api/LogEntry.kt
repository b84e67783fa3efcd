/*
 * One log record in JSON form: type, message and timestamp are required, the other six fields
 * default to null.
 */
package com.selronix.player.sync.api

import com.google.gson.annotations.SerializedName

/**
 * Named arguments let callers fill just the optional fields they have.
 */
data class LogEntry(
    @SerializedName("log_type") val logType: String,
    @SerializedName("message") val message: String,
    @SerializedName("timestamp") val timestamp: Long,
    @SerializedName("tag") val tag: String? = null,
    @SerializedName("app_version") val appVersion: String? = null,
    @SerializedName("android_version") val androidVersion: String? = null,
    @SerializedName("extra_data") val extraData: String? = null,
    @SerializedName("stack_trace") val stackTrace: String? = null,
    @SerializedName("device_info") val deviceInfo: String? = null
)
