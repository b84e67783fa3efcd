/*
 * Holds one area's border width, color, radius, style and fit flag, each read by Gson from its
 * JSON key.
 */
package com.selronix.player.layout.models

import com.google.gson.annotations.SerializedName

data class AreaBorder(
    @SerializedName("width") val width: Int,
    @SerializedName("color") val color: String,
    @SerializedName("radius") val radius: Int,
    @SerializedName("style") val style: String,
    @SerializedName("perfectFit") val perfectFit: Boolean
)
