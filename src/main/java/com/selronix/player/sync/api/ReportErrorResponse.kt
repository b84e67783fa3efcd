/*
 * Two non-null flags parsed from the report_error.php reply.
 */
package com.selronix.player.sync.api

import com.google.gson.annotations.SerializedName

data class ReportErrorResponse(
    @SerializedName("error")   val error: Boolean,
    @SerializedName("logged")  val logged: Boolean
)
