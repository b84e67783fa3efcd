package com.selronix.player.persistence

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Columns after lastAccessed were added by migrations 1-2 through 3-4; their Kotlin defaults
 * mirror the SQL defaults so older rows and new inserts agree.
 */
@Entity(tableName = "media_cache")
data class MediaCache(
  @PrimaryKey val mediaId: String,
  val fileName: String,
  val filePath: String,
  val expectedSize: Long,
  val actualSize: Long,
  val status: String,
  val lastAccessed: Long,
  // Checksum and content metadata fields
  val checksum: String? = null,
  val layoutVersion: String? = null,
  val contentUpdatedAt: String? = null,
  val isDynamicContent: Boolean = false,
  val serverUrl: String? = null,
  val serverUpdatedAt: String? = null,
  // How many times this media has failed
  val retryCount: Int = 0,
  // Download metrics
  val downloadedBytes: Long = 0,
  val lastDownloadTime: Long = 0,
)
