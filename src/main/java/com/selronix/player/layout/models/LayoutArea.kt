/*
 * Describes one screen area as read from JSON by Gson: placement, stacking order, optional border
 * and styling, and content given either as one entry or as a list.
 */
package com.selronix.player.layout.models

import com.google.gson.annotations.SerializedName

/**
 * A present but empty contents list still wins, so the contents getter returns nothing even if
 * content is set.
 */
data class LayoutArea(
    @SerializedName("area_id") val areaId: String,
    @SerializedName("name") val name: String,
    @SerializedName("position") val position: AreaPosition,
    @SerializedName("z_index") val zIndex: Int,
    @SerializedName("border") val border: AreaBorder?,
    @SerializedName("content") val singleContent: AreaContent?,
    @SerializedName("contents") val multiContents: List<AreaContent>?,
    @SerializedName("fit") val fit: String? = null,
    @SerializedName("corner_radius") val cornerRadius: Int? = null,
    @SerializedName("transition") val transition: String? = null,
    @SerializedName("bg_color") val bgColor: String? = null,
    @SerializedName("bg_opacity") val bgOpacity: Int? = null
) {
    // Prefers the multi-content list; falls back to the single content entry, if any
    val contents: List<AreaContent>
        get() = multiContents ?: listOfNotNull(singleContent)
}
