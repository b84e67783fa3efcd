/*
 * Screen resolution, orientation and format read by Gson, with a check for whether the screen is
 * vertical.
 */
package com.selronix.player.layout.models

import com.google.gson.annotations.SerializedName

data class ScreenConfig(
    @SerializedName("resolution") val resolution: String,
    @SerializedName("orientation") val orientation: String,
    @SerializedName("formato") val formato: String
) {
    fun isRotatedLayout(): Boolean {
        val formatosVertical = listOf("VE", "VD", "V", "VERTICAL", "VERTICAL_LEFT", "VERTICAL_RIGHT")
        // Both tests ignore case, so formato "ve" or orientation "Portrait" returns true.
        return formato.uppercase() in formatosVertical || orientation.equals("portrait", ignoreCase = true)
    }
}
