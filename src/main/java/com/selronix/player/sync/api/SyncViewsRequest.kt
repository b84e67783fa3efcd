package com.selronix.player.sync.api

import com.google.gson.annotations.SerializedName as c_2

/**
 * Sends the token with a list of views, and the list may be empty.
 */
data class SyncViewsRequest(
    @c_2("token") val token: String,
    @c_2("views") val views: List<ViewData>
)
