/*
 * Reply to session.php. Its status, user, manifest version and update flag are all nullable, so
 * each may be absent.
 */
package com.selronix.player.sync.api

import com.google.gson.annotations.SerializedName

data class SessionResponse(
    @SerializedName("status")           val status: String?,
    @SerializedName("user")             val user: SessionUser?,
    @SerializedName("manifest_version") val manifestVersion: String?,
    @SerializedName("has_updates")      val hasUpdates: Boolean?
)
