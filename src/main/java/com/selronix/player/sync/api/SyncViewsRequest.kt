/*
 * Body for sync_views.php: a token plus a non-null list of ViewData.
 */
package com.selronix.player.sync.api

import com.google.gson.annotations.SerializedName

data class SyncViewsRequest(
    @SerializedName("token") val token: String,
    @SerializedName("views") val views: List<ViewData>
)
