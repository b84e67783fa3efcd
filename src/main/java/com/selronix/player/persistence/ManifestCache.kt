/*
 * Room table caching manifest JSON with its version and timestamp; the id defaults to 1, so rows
 * saved without an id share one key.
 */
package com.selronix.player.persistence

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "manifest_cache")
data class ManifestCache(
  @PrimaryKey val id: Int = 1,
  val json: String,
  val version: String,
  val timestamp: Long,
)
