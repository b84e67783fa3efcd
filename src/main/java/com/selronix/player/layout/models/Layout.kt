/*
 * Describes one whole layout read by Gson from JSON: its identity, priority, active flag, screen
 * and sync settings, and its areas.
 */
package com.selronix.player.layout.models

import com.google.gson.annotations.SerializedName

/**
 * The two trailing fields are vars, so they can be set after the object is built.
 */
data class Layout(
    @SerializedName("layout_id") val layoutId: String,
    @SerializedName("name") val name: String,
    @SerializedName("version") val version: String,
    @SerializedName("priority") val priority: Int,
    @SerializedName("active") val active: Boolean,
    @SerializedName("screen_config") val screenConfig: ScreenConfig,
    @SerializedName("sync_rules") val syncRules: SyncRules,
    @SerializedName("areas") val areas: List<LayoutArea>,
    var sourceMediaId: String = "",
    var sourceMediaPosition: Int = 0
)
