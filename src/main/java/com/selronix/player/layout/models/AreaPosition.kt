package com.selronix.player.layout.models

import com.google.gson.annotations.SerializedName

/**
 * An area's place and size in the layout's design resolution, in pixels.
 */
data class AreaPosition(
    @SerializedName("x") val x: Int,
    @SerializedName("y") val y: Int,
    @SerializedName("width") val width: Int,
    @SerializedName("height") val height: Int
)
