/*
 * Request body for a manifest fetch, keyed for Gson.
 */
package com.selronix.player.sync.api

import com.google.gson.annotations.SerializedName

/**
 * Only token is required; lite defaults to 1.
 */
data class ManifestRequest(
    @SerializedName("token")
    val token: String,
    @SerializedName("last_manifest")
    val lastManifest: String? = null,
    @SerializedName("lite")
    val lite: Int = 1
)
