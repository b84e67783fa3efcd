/*
 * Creates, opens and checks the SQLite schema for four tables (app_prefs, manifest_cache,
 * media_cache, offline_views), and hands out one lazily built DAO. createOpenHelper wires a
 * RoomOpenHelper delegate whose callbacks create, drop, open and validate the schema, and Room
 * calls them as it opens or migrates the file. onOpen stores the opened database in mDatabase and
 * starts the invalidation tracker. The tracker watches the tables named in
 * createInvalidationTracker, which must be the same four tables. clearAllTables and appDao both go
 * through the helper built here.
 */
package com.selronix.player.persistence;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomDatabase;
import androidx.room.RoomOpenHelper;
import androidx.room.migration.AutoMigrationSpec;
import androidx.room.migration.Migration;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

@SuppressWarnings({"unchecked", "deprecation", "KotlinInternal", "KotlinInternalInJava", "cast", "LocalVariableName", "RedundantSuppression"})
public final class AppDatabase_Impl extends AppDatabase {
  // Built lazily by appDao; volatile so the unlocked first check in that method sees a fully built
  // instance that another thread published.
  private volatile AppDao _appDao;

  @Override
  public SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration config) {
    // The 4 given to the delegate is the schema version; RoomOpenHelper compares it with the
    // file's stored version to choose between creating, migrating or plain opening.
    final RoomOpenHelper _openCallback = new RoomOpenHelper(config, new RoomOpenHelper.Delegate(4) {
      @Override
      public void createAllTables(SupportSQLiteDatabase db) {
        // Column names, types and NOT NULL flags here must match the expectations built in
        // onValidateSchema, or a newly created file would fail validation on its next open.
        db.execSQL("CREATE TABLE IF NOT EXISTS `app_prefs` (`key` TEXT NOT NULL, `value` TEXT NOT NULL, PRIMARY KEY(`key`))");
        db.execSQL("CREATE TABLE IF NOT EXISTS `manifest_cache` (`id` INTEGER NOT NULL, `json` TEXT NOT NULL, `version` TEXT NOT NULL, `timestamp` INTEGER NOT NULL, PRIMARY KEY(`id`))");
        db.execSQL("CREATE TABLE IF NOT EXISTS `media_cache` (`mediaId` TEXT NOT NULL, `fileName` TEXT NOT NULL, `filePath` TEXT NOT NULL, `expectedSize` INTEGER NOT NULL, `actualSize` INTEGER NOT NULL, `status` TEXT NOT NULL, `lastAccessed` INTEGER NOT NULL, `checksum` TEXT, `layoutVersion` TEXT, `contentUpdatedAt` TEXT, `isDynamicContent` INTEGER NOT NULL, `serverUrl` TEXT, `serverUpdatedAt` TEXT, `retryCount` INTEGER NOT NULL, `downloadedBytes` INTEGER NOT NULL, `lastDownloadTime` INTEGER NOT NULL, PRIMARY KEY(`mediaId`))");
        // AUTOINCREMENT makes SQLite hand out ever-increasing ids that are not reused after rows
        // are deleted.
        db.execSQL("CREATE TABLE IF NOT EXISTS `offline_views` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `mediaId` TEXT NOT NULL, `playlistId` TEXT, `viewDateTime` TEXT NOT NULL, `durationMs` INTEGER NOT NULL, `synced` INTEGER NOT NULL)");
        // Room keeps its identity hash in a single row with id 42. On later opens RoomOpenHelper
        // reads that row back and compares it with the first hash string passed to its
        // constructor, so the two literals must stay equal.
        db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'b93f96f5cbd161f7fd62a4b2a6c61c39')");
      }

      // Runs on a destructive migration: it drops the four entity tables, then notifies each
      // registered callback. room_master_table is kept, and the later createAllTables overwrites
      // its row through INSERT OR REPLACE.
      @Override
      public void dropAllTables(SupportSQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS `app_prefs`");
        db.execSQL("DROP TABLE IF EXISTS `manifest_cache`");
        db.execSQL("DROP TABLE IF EXISTS `media_cache`");
        db.execSQL("DROP TABLE IF EXISTS `offline_views`");
        // Reads the callback list reference once, so the null check and the loop both use the same
        // list.
        final List<? extends RoomDatabase.Callback> _callbacks = mCallbacks;
        if (_callbacks != null) {
          for (RoomDatabase.Callback _callback : _callbacks) {
            _callback.onDestructiveMigration(db);
          }
        }
      }

      // RoomOpenHelper calls this right after createAllTables on a brand-new file, so callbacks
      // see the freshly created, empty tables.
      @Override
      public void onCreate(SupportSQLiteDatabase db) {
        final List<? extends RoomDatabase.Callback> _callbacks = mCallbacks;
        if (_callbacks != null) {
          for (RoomDatabase.Callback _callback : _callbacks) {
            _callback.onCreate(db);
          }
        }
      }

      // mDatabase must be set before internalInitInvalidationTracker uses the database. User
      // onOpen callbacks run last, so they find the tracker ready.
      @Override
      public void onOpen(SupportSQLiteDatabase db) {
        mDatabase = db;
        internalInitInvalidationTracker(db);
        final List<? extends RoomDatabase.Callback> _callbacks = mCallbacks;
        if (_callbacks != null) {
          for (RoomDatabase.Callback _callback : _callbacks) {
            _callback.onOpen(db);
          }
        }
      }

      // Removes any Room FTS synchronization triggers before migrations change the tables.
      @Override
      public void onPreMigrate(SupportSQLiteDatabase db) {
        DBUtil.dropFtsSyncTriggers(db);
      }

      @Override
      public void onPostMigrate(SupportSQLiteDatabase db) {
      }

      // Builds the expected TableInfo for each table and compares it with what TableInfo.read
      // finds in the file. Tables are checked in the order app_prefs, manifest_cache, media_cache,
      // offline_views. The first mismatch returns a failure naming the entity class, with both
      // descriptions, and the tables after it are not checked.
      @Override
      public RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase db) {
        final HashMap<String, TableInfo.Column> _columnsAppPrefs = new HashMap<String, TableInfo.Column>(2);
        // The arguments are the name, declared type, NOT NULL flag, position in the primary key (1
        // is the first key column, 0 means not a key), default value, and a marker for how the
        // column info was produced.
        _columnsAppPrefs.put("key", new TableInfo.Column("key", "TEXT", true, 1, null, 1));
        _columnsAppPrefs.put("value", new TableInfo.Column("value", "TEXT", true, 0, null, 1));
        final HashSet<TableInfo.ForeignKey> _foreignKeysAppPrefs = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesAppPrefs = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoAppPrefs = new TableInfo("app_prefs", _columnsAppPrefs, _foreignKeysAppPrefs, _indicesAppPrefs);
        final TableInfo _existingAppPrefs = TableInfo.read(db, "app_prefs");
        if (!_infoAppPrefs.equals(_existingAppPrefs)) {
          return new RoomOpenHelper.ValidationResult(false, "app_prefs(com.selronix.player.persistence.AppPrefs).\n"
                  + " Expected:\n" + _infoAppPrefs + "\n"
                  + " Found:\n" + _existingAppPrefs);
        }
        final HashMap<String, TableInfo.Column> _columnsManifestCache = new HashMap<String, TableInfo.Column>(4);
        _columnsManifestCache.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, 1));
        _columnsManifestCache.put("json", new TableInfo.Column("json", "TEXT", true, 0, null, 1));
        _columnsManifestCache.put("version", new TableInfo.Column("version", "TEXT", true, 0, null, 1));
        _columnsManifestCache.put("timestamp", new TableInfo.Column("timestamp", "INTEGER", true, 0, null, 1));
        final HashSet<TableInfo.ForeignKey> _foreignKeysManifestCache = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesManifestCache = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoManifestCache = new TableInfo("manifest_cache", _columnsManifestCache, _foreignKeysManifestCache, _indicesManifestCache);
        final TableInfo _existingManifestCache = TableInfo.read(db, "manifest_cache");
        if (!_infoManifestCache.equals(_existingManifestCache)) {
          return new RoomOpenHelper.ValidationResult(false, "manifest_cache(com.selronix.player.persistence.ManifestCache).\n"
                  + " Expected:\n" + _infoManifestCache + "\n"
                  + " Found:\n" + _existingManifestCache);
        }
        final HashMap<String, TableInfo.Column> _columnsMediaCache = new HashMap<String, TableInfo.Column>(16);
        _columnsMediaCache.put("mediaId", new TableInfo.Column("mediaId", "TEXT", true, 1, null, 1));
        _columnsMediaCache.put("fileName", new TableInfo.Column("fileName", "TEXT", true, 0, null, 1));
        _columnsMediaCache.put("filePath", new TableInfo.Column("filePath", "TEXT", true, 0, null, 1));
        _columnsMediaCache.put("expectedSize", new TableInfo.Column("expectedSize", "INTEGER", true, 0, null, 1));
        _columnsMediaCache.put("actualSize", new TableInfo.Column("actualSize", "INTEGER", true, 0, null, 1));
        _columnsMediaCache.put("status", new TableInfo.Column("status", "TEXT", true, 0, null, 1));
        _columnsMediaCache.put("lastAccessed", new TableInfo.Column("lastAccessed", "INTEGER", true, 0, null, 1));
        // Nullable TEXT columns pass false for NOT NULL, matching the columns that createAllTables
        // creates without that constraint.
        _columnsMediaCache.put("checksum", new TableInfo.Column("checksum", "TEXT", false, 0, null, 1));
        _columnsMediaCache.put("layoutVersion", new TableInfo.Column("layoutVersion", "TEXT", false, 0, null, 1));
        _columnsMediaCache.put("contentUpdatedAt", new TableInfo.Column("contentUpdatedAt", "TEXT", false, 0, null, 1));
        _columnsMediaCache.put("isDynamicContent", new TableInfo.Column("isDynamicContent", "INTEGER", true, 0, null, 1));
        _columnsMediaCache.put("serverUrl", new TableInfo.Column("serverUrl", "TEXT", false, 0, null, 1));
        _columnsMediaCache.put("serverUpdatedAt", new TableInfo.Column("serverUpdatedAt", "TEXT", false, 0, null, 1));
        _columnsMediaCache.put("retryCount", new TableInfo.Column("retryCount", "INTEGER", true, 0, null, 1));
        _columnsMediaCache.put("downloadedBytes", new TableInfo.Column("downloadedBytes", "INTEGER", true, 0, null, 1));
        _columnsMediaCache.put("lastDownloadTime", new TableInfo.Column("lastDownloadTime", "INTEGER", true, 0, null, 1));
        final HashSet<TableInfo.ForeignKey> _foreignKeysMediaCache = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesMediaCache = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoMediaCache = new TableInfo("media_cache", _columnsMediaCache, _foreignKeysMediaCache, _indicesMediaCache);
        final TableInfo _existingMediaCache = TableInfo.read(db, "media_cache");
        if (!_infoMediaCache.equals(_existingMediaCache)) {
          return new RoomOpenHelper.ValidationResult(false, "media_cache(com.selronix.player.persistence.MediaCache).\n"
                  + " Expected:\n" + _infoMediaCache + "\n"
                  + " Found:\n" + _existingMediaCache);
        }
        final HashMap<String, TableInfo.Column> _columnsOfflineViews = new HashMap<String, TableInfo.Column>(6);
        // id is INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL in SQL, so it reads back as key
        // position 1 with NOT NULL set.
        _columnsOfflineViews.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, 1));
        _columnsOfflineViews.put("mediaId", new TableInfo.Column("mediaId", "TEXT", true, 0, null, 1));
        _columnsOfflineViews.put("playlistId", new TableInfo.Column("playlistId", "TEXT", false, 0, null, 1));
        _columnsOfflineViews.put("viewDateTime", new TableInfo.Column("viewDateTime", "TEXT", true, 0, null, 1));
        _columnsOfflineViews.put("durationMs", new TableInfo.Column("durationMs", "INTEGER", true, 0, null, 1));
        _columnsOfflineViews.put("synced", new TableInfo.Column("synced", "INTEGER", true, 0, null, 1));
        final HashSet<TableInfo.ForeignKey> _foreignKeysOfflineViews = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesOfflineViews = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoOfflineViews = new TableInfo("offline_views", _columnsOfflineViews, _foreignKeysOfflineViews, _indicesOfflineViews);
        final TableInfo _existingOfflineViews = TableInfo.read(db, "offline_views");
        if (!_infoOfflineViews.equals(_existingOfflineViews)) {
          return new RoomOpenHelper.ValidationResult(false, "offline_views(com.selronix.player.persistence.OfflineView).\n"
                  + " Expected:\n" + _infoOfflineViews + "\n"
                  + " Found:\n" + _existingOfflineViews);
        }
        // All four tables matched.
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    },
    "b93f96f5cbd161f7fd62a4b2a6c61c39",
    "da51e1a7e1b23c48e599e30e4407dc81");
    // The file name comes from the Room configuration; under the SupportSQLite contract, a null
    // name gives an in-memory database.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(config.context)
        .name(config.name)
        .callback(_openCallback)
        .build();
    // The configuration's factory picks the concrete SQLite implementation. The helper opens the
    // file only on first access, which is when the delegate callbacks above run.
    final SupportSQLiteOpenHelper _helper = config.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  public InvalidationTracker createInvalidationTracker() {
    // There are no FTS shadow tables or views, so both maps are empty and only the four listed
    // tables are observed.
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "app_prefs","manifest_cache","media_cache","offline_views");
  }

  @Override
  public void clearAllTables() {
    // Throws on the main thread, since the deletes, the checkpoint and VACUUM can block.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      // The four deletes commit together; if any of them throws, none is committed.
      super.beginTransaction();
      _db.execSQL("DELETE FROM `app_prefs`");
      _db.execSQL("DELETE FROM `manifest_cache`");
      _db.execSQL("DELETE FROM `media_cache`");
      _db.execSQL("DELETE FROM `offline_views`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      // A full WAL checkpoint moves the deletions into the main file before VACUUM rebuilds it.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      // SQLite refuses VACUUM inside a transaction, so it is skipped while a caller's outer
      // transaction is still open after endTransaction.
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  public Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    // Maps each DAO class to the converter classes it needs; Room checks this map against the
    // converters registered on its builder.
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    _typeConvertersMap.put(AppDao.class, AppDao_Impl.getRequiredConverters());
    return _typeConvertersMap;
  }

  @Override
  public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
    // Empty, so no auto-migration spec classes are required.
    final HashSet<Class<? extends AutoMigrationSpec>> _autoMigrationSpecsSet = new HashSet<Class<? extends AutoMigrationSpec>>();
    return _autoMigrationSpecsSet;
  }

  @Override
  public List<Migration> getAutoMigrations(
      Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> autoMigrationSpecs) {
    // No auto-migrations are returned, so none run between schema versions.
    final List<Migration> _autoMigrations = new ArrayList<Migration>();
    return _autoMigrations;
  }

  @Override
  public AppDao appDao() {
    // Double-checked locking: once the DAO is built, the fast path skips the lock. The second null
    // check inside the lock stops two racing threads from each creating an AppDao_Impl.
    if (_appDao != null) {
      return _appDao;
    } else {
      synchronized(this) {
        if(_appDao == null) {
          _appDao = new AppDao_Impl(this);
        }
        return _appDao;
      }
    }
  }
}
