package com.selronix.player.sync.api

import com.google.gson.annotations.SerializedName as c_2

/**
 * Every field is nullable, so callers must handle a missing user or version.
 */
data class SessionResponse(
    @c_2("status")           val status: String?,
    @c_2("user")             val user: SessionUser?,
    @c_2("manifest_version") val manifestVersion: String?,
    @c_2("has_updates")      val hasUpdates: Boolean?
)
