/*
 * Describes one media entry as Gson reads it from JSON. Each constructor property takes the value
 * of the key named in its SerializedName annotation, so a Kotlin name can differ from its JSON
 * key, as with the key "mudo" filling mute.
 */
package com.selronix.player.sync.api

import com.google.gson.annotations.SerializedName

/**
 * Only id, playlistId, stationId, url and position have non-nullable types; every other property
 * may be null. Gson sets fields by reflection, so a JSON key that is absent can still leave a
 * non-nullable property null at runtime.
 */
data class MediaItem(
    @SerializedName("id") val id: String,
    @SerializedName("playlist_id") val playlistId: String,
    @SerializedName("station_id") val stationId: String,
    @SerializedName("url") val url:String,
    @SerializedName("layout_json") val layoutJson: String?,
    @SerializedName("module_id") val moduleId: Int?,
    @SerializedName("position") val position: Double,
    @SerializedName("playlist_duration") val playlistDuration: Int?,
    @SerializedName("duration") val duration: Int?,
    @SerializedName("mudo") val mute: String?,
    @SerializedName("priority") val priority: Int?,
    @SerializedName("start") val start: String?,
    @SerializedName("expires") val expires: String?,
    @SerializedName("semana") val semana: String?,
    @SerializedName("playlist_start") val playlistStart: String?,
    @SerializedName("playlist_expires") val playlistExpires: String?,
    @SerializedName("playlist_time_start") val playlistTimeStart: String?,
    @SerializedName("playlist_time_end") val playlistTimeEnd: String?,
    @SerializedName("playlist_semana") val playlistSemana: String?,
    @SerializedName("updated_at") val updatedAt: String?,
    @SerializedName("checksum") val checksum: String?,
    @SerializedName("layout_version") val layoutVersion: String?,
    @SerializedName("content_updated_at") val contentUpdatedAt: String?,
    @SerializedName("is_dynamic_content") val isDynamicContent: Boolean?,
    @SerializedName("file_size") val fileSize: Long?,
    @SerializedName("last_rss_update") val lastRssUpdate: String?
)
