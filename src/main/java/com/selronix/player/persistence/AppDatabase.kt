package com.selronix.player.persistence

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase
import com.selronix.player.download.DownloadManager
import com.selronix.player.sync.DownloadStatusReporter

@Database(
  entities = [ManifestCache::class, MediaCache::class, OfflineView::class, AppPrefs::class],
  version = 5,
  exportSchema = false,
)
/**
 * Bump version together with a matching Migration in getDatabase; with no fallback configured,
 * Room fails to open an upgraded database whose version step has no migration.
 */
abstract class AppDatabase : RoomDatabase() {
  abstract fun appDao(): AppDao

  companion object {
    @Volatile
    private var INSTANCE: AppDatabase? = null

    val MIGRATION_1_2 = object : Migration(1, 2) {
      override fun migrate(database: SupportSQLiteDatabase) {
        // Add checksum and content metadata columns
        database.execSQL("ALTER TABLE media_cache ADD COLUMN checksum TEXT DEFAULT NULL")
        database.execSQL("ALTER TABLE media_cache ADD COLUMN layoutVersion TEXT DEFAULT NULL")
        database.execSQL("ALTER TABLE media_cache ADD COLUMN contentUpdatedAt TEXT DEFAULT NULL")
        // NOT NULL columns added by ALTER TABLE need a default, or SQLite rejects the statement; 0
        // maps to false for existing rows.
        database.execSQL("ALTER TABLE media_cache ADD COLUMN isDynamicContent INTEGER NOT NULL DEFAULT 0")
        database.execSQL("ALTER TABLE media_cache ADD COLUMN serverUrl TEXT DEFAULT NULL")
        database.execSQL("ALTER TABLE media_cache ADD COLUMN serverUpdatedAt TEXT DEFAULT NULL")
      }
    }

    val MIGRATION_2_3 = object : Migration(2, 3) {
      override fun migrate(database: SupportSQLiteDatabase) {
        // Add retry tracking column
        database.execSQL("ALTER TABLE media_cache ADD COLUMN retryCount INTEGER NOT NULL DEFAULT 0")
      }
    }

    val MIGRATION_3_4 = object : Migration(3, 4) {
      override fun migrate(database: SupportSQLiteDatabase) {
        // Add download metrics columns
        database.execSQL("ALTER TABLE media_cache ADD COLUMN downloadedBytes INTEGER NOT NULL DEFAULT 0")
        database.execSQL("ALTER TABLE media_cache ADD COLUMN lastDownloadTime INTEGER NOT NULL DEFAULT 0")
      }
    }

    // No-op migration from version 4 to 5; the schema does not change.
    val MIGRATION_FALLBACK = object : Migration(4, 5) {
        // Registered so Room can open version 4 databases at version 5 instead of failing for lack
        // of a migration path.
        override fun migrate(database: SupportSQLiteDatabase) {}
    }

    /**
     * Double-checked lock: the volatile read avoids locking once built, and a second caller
     * waiting on the lock takes the instance the first one built.
     */
    fun getDatabase(context: Context): AppDatabase =
      INSTANCE ?: synchronized(this) {
        INSTANCE?.let { return@synchronized it }
        // Use applicationContext so the singleton does not hold an Activity.
        val ctx = context.applicationContext
        val instance = Room
          .databaseBuilder(ctx, AppDatabase::class.java, "playtv_player_db")
          .addMigrations(MIGRATION_1_2, MIGRATION_2_3, MIGRATION_3_4, MIGRATION_FALLBACK)
          .build()
        INSTANCE = instance
        instance
      }

    /** The DAO of the one database that getDatabase opens. */
    fun getInstance(context: Context): AppDao = getDatabase(context).appDao()

    fun getDao(context: Context): AppDao = getInstance(context)

    @Volatile
    private var downloadManager: DownloadManager? = null

    /** The one DownloadManager that the screens and the sync share. */
    fun getDownloadManager(context: Context): DownloadManager =
      downloadManager ?: synchronized(this) {
        downloadManager ?: DownloadManager(context.applicationContext, DownloadStatusReporter(context.applicationContext))
          .also { downloadManager = it }
      }
  }
}
