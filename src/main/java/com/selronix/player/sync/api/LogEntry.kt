package com.selronix.player.sync.api

import com.google.gson.annotations.SerializedName as c_2

/**
 * Only log type, message and timestamp are required. Every other field defaults to null, so
 * callers can leave them out by name.
 */
data class LogEntry(
    @c_2("log_type") val logType: String,
    @c_2("message") val message: String,
    @c_2("timestamp") val timestamp: Long,
    @c_2("tag") val tag: String? = null,
    @c_2("app_version") val appVersion: String? = null,
    @c_2("android_version") val androidVersion: String? = null,
    @c_2("extra_data") val extraData: String? = null,
    @c_2("stack_trace") val stackTrace: String? = null,
    @c_2("device_info") val deviceInfo: String? = null
)
