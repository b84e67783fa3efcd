package com.selronix.player.sync.api

import com.google.gson.annotations.SerializedName as c_2

/**
 * Both flags are non-nullable Booleans, so the response body must provide them.
 */
data class ReportErrorResponse(
    @c_2("error")   val error: Boolean,
    @c_2("logged")  val logged: Boolean
)
