/*
 * Gson-mapped timing rules for a layout: the master area id, a synchronized-start flag, a loop
 * flag and a total duration.
 */
package com.selronix.player.layout.models

import com.google.gson.annotations.SerializedName

data class SyncRules(
    @SerializedName("master_area") val masterAreaId: String,
    @SerializedName("sync_start") val syncStart: Boolean,
    @SerializedName("loop_layout") val loopLayout: Boolean,
    @SerializedName("total_duration") val totalDuration: Long
)
