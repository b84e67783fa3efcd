/*
 * Gson wrapper for the top-level JSON object holding the layouts list.
 */
package com.selronix.player.layout.models

import com.google.gson.annotations.SerializedName

data class LayoutResponse(
    @SerializedName("layouts") val layouts: List<Layout>
)
