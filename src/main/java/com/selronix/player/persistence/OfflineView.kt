package com.selronix.player.persistence

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Time-on-screen tracking entry.
 */
@Entity(tableName = "offline_views")
data class OfflineView(
  @PrimaryKey(autoGenerate = true) val id: Long = 0,
  val mediaId: String,
  val playlistId: String?,
  val viewDateTime: String,
  val durationMs: Long,
  val synced: Boolean = false,
)
