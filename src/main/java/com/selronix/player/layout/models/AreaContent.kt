/*
 * Holds one item of area content read by Gson from JSON, with getters that turn the duration in
 * seconds into milliseconds and sort the content by its type string.
 */
package com.selronix.player.layout.models

import com.google.gson.annotations.SerializedName
import com.google.gson.JsonElement

data class AreaContent(
    @SerializedName("type") val type: String,              // VIDEO, IMAGE, FABRIC, WEB
    @SerializedName("media_id") val mediaId: String?,      // Media ID reference
    @SerializedName("url") var url: String?,
    @SerializedName("duration") val duration: Int?,        // Duration in seconds
    @SerializedName("description") val description: String?,
    @SerializedName("audio") val audio: Boolean?,          // Audio enabled?
    @SerializedName("width") val width: Int?,
    @SerializedName("height") val height: Int?,
    @SerializedName("backgroundColor") val backgroundColor: String?,
    @SerializedName("objects") val objects: List<JsonElement>?
) {
    /**
     * A missing duration falls back to 10 seconds, so 5 gives 5000 ms and null gives 10000 ms.
     */
    val durationMs: Long
        get() = (duration ?: 10) * 1000L

    /**
     * The type checks ignore case, so "video" also counts as video. A type outside the four names
     * makes every check false.
     */
    val isVideo: Boolean
        get() = type.equals("VIDEO", ignoreCase = true)

    val isImage: Boolean
        get() = type.equals("IMAGE", ignoreCase = true)

    val isFabric: Boolean
        get() = type.equals("FABRIC", ignoreCase = true)

    val isWeb: Boolean
        get() = type.equals("WEB", ignoreCase = true)
}
