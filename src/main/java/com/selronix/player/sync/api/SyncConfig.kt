package com.selronix.player.sync.api

import com.google.gson.annotations.SerializedName as c_2

/**
 * Group and anchor values may be absent.
 */
data class SyncConfig(
    @c_2("group_id")     val groupId: Int?,
    @c_2("group_name")   val groupName: String?,
    @c_2("anchor_epoch") val anchorEpoch: Long?
)
