/*
 * Room table of string preference values, one row per unique key.
 */
package com.selronix.player.persistence

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "app_prefs")
data class AppPrefs(
  @PrimaryKey val key: String,
  val value: String,
)
