/*
 * Gson maps the manifest reply onto these properties; manifestVersion and hasChanges are non-null
 * types, and the rest may be absent.
 */
package com.selronix.player.sync.api

import com.google.gson.annotations.SerializedName

/**
 * Kotlin defaults here apply only when the object is built in code; Gson finds no no-arg
 * constructor, so it leaves absent keys null.
 */
data class ManifestResponse(
    @SerializedName("manifest_version")
    val manifestVersion: String,
    @SerializedName("has_changes")
    val hasChanges: Boolean,
    @SerializedName("medias")
    val medias: List<MediaItem>?,
    @SerializedName("next_change_at")
    val nextChangeAt: String?,
    @SerializedName("next_change_unix")
    val nextChangeUnix: Long?,
    @SerializedName("server_time_ms")
    val serverTimeMs: Long? = null,
    @SerializedName("sync")
    val sync: SyncConfig? = null,
    @SerializedName("media_count")
    val mediaCount: Int? = null,
    @SerializedName("flags")
    val flags: AppFlags? = null
)
