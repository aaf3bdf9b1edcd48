package com.briridor.common.database.impl;

import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.DatabaseConfiguration;
import androidx.room.util.TableInfo;

import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Room database with three tables; each table's create statement must agree with the column checks
 * below, or opening the database fails the check.
 */
public final class CommonDatabase_Impl extends CommonDatabase {
  /**
   * The DAO fields are volatile so the lock-free first read in each getter sees a fully built
   * instance published by another thread.
   */
  private volatile EventDao _serverSettingsDao;

  private volatile RegistrySettingDao _eventDao;

  private volatile SettingsStore _settingsDao;

  /**
   * Builds the open helper: the callback below creates, drops and checks the tables, then _config
   * supplies the helper factory.
   */
  @Override
  protected androidx.sqlite.db.SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration _config) {
    final RoomOpenHelper _openCallback = new RoomOpenHelper(_config, new RoomOpenHelper.Delegate(2) {
      @Override
      public void createAllTables(androidx.sqlite.db.SupportSQLiteDatabase _db) {
        // IF NOT EXISTS makes these statements no-ops on a database that already has the tables,
        // so running them twice loses no rows.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `common_events` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `timestamp` INTEGER NOT NULL, `event_type` INTEGER NOT NULL, `asset_uuid` TEXT, `json_data` TEXT)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `common_server_settings` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `maxDevicesAllowedForDownload` INTEGER NOT NULL, `maxOfflineTime` INTEGER NOT NULL, `expireAfterPlay` INTEGER NOT NULL, `expireAfterDownload` INTEGER NOT NULL, `usedDownloadQuota` INTEGER NOT NULL, `downloadEnabled` INTEGER NOT NULL, `deviceId` TEXT, `externalDeviceId` TEXT, `deviceUserId` TEXT, `deviceNickname` TEXT, `deviceNotificationToken` TEXT, `authenticationStatus` INTEGER NOT NULL, `lastAuthentication` INTEGER NOT NULL, `publicKey` TEXT, `privateKey` TEXT, `serverUrl` TEXT, `serverDisabled` INTEGER NOT NULL, `maxPermittedDownloads` INTEGER NOT NULL, `maxAccountDownload` INTEGER NOT NULL, `maxAssetDownloads` INTEGER NOT NULL, `startupTime` INTEGER NOT NULL, `requirePermissionOnQueued` INTEGER NOT NULL, `licenseKey` TEXT, `licenseSignature` TEXT, `maxAssetCopies` INTEGER NOT NULL, `appLaunchFrequencyDays` INTEGER NOT NULL, `appLaunchCount` INTEGER NOT NULL, `appLaunchLastTimestamp` INTEGER NOT NULL, `playbackMetricsCollectionOptOut` INTEGER NOT NULL, `ABPlaybackPercentage` REAL NOT NULL, `lookAheadMaxSegmentCount` INTEGER NOT NULL, `lookAheadBackupLevel` INTEGER NOT NULL, `playerBackupLevel` INTEGER NOT NULL, `playAssureProcessingMode` INTEGER NOT NULL, `modified_at` INTEGER NOT NULL)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `common_registry_settings` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `registry_key` TEXT NOT NULL, `registry_value` TEXT)");
        // The same hash string is written here and passed to RoomOpenHelper below; changing one without the
        // other makes them disagree.
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // OR REPLACE keeps a single row under id 42 instead of failing when the row already
        // exists.
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'cdc8b70877617a38e99ef134919bce2f')");
      }

      // Drops every table this class creates, then notifies each listener through onDestructiveMigration.
      @Override
      public void dropAllTables(androidx.sqlite.db.SupportSQLiteDatabase _db) {
        _db.execSQL("DROP TABLE IF EXISTS `common_events`");
        _db.execSQL("DROP TABLE IF EXISTS `common_server_settings`");
        _db.execSQL("DROP TABLE IF EXISTS `common_registry_settings`");
        // A null mCallbacks simply means no listeners are notified.
        if (CommonDatabase_Impl.this.mCallbacks != null) {
          // The size is read once, so listeners added during the loop are not called this time.
          for (int _i = 0, _size = CommonDatabase_Impl.this.mCallbacks.size(); _i < _size; _i++) {
            CommonDatabase_Impl.this.mCallbacks.get(_i).onDestructiveMigration(_db);
          }
        }
      }

      // Only notifies listeners in mCallbacks through onCreate; no SQL runs here.
      @Override
      public void onCreate(androidx.sqlite.db.SupportSQLiteDatabase _db) {
        if (CommonDatabase_Impl.this.mCallbacks != null) {
          for (int _i = 0, _size = CommonDatabase_Impl.this.mCallbacks.size(); _i < _size; _i++) {
            CommonDatabase_Impl.this.mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      // mDatabase is set before internalInitInvalidationTracker and the listeners run, so what they
      // read from mDatabase is this connection.
      @Override
      public void onOpen(androidx.sqlite.db.SupportSQLiteDatabase _db) {
        CommonDatabase_Impl.this.mDatabase = _db;
        CommonDatabase_Impl.this.internalInitInvalidationTracker(_db);
        if (CommonDatabase_Impl.this.mCallbacks != null) {
          for (int _i = 0, _size = CommonDatabase_Impl.this.mCallbacks.size(); _i < _size; _i++) {
            CommonDatabase_Impl.this.mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      @Override
      public void onPreMigrate(androidx.sqlite.db.SupportSQLiteDatabase _db) {
        // Runs with the bare connection before the column checks in onValidateSchema.
        androidx.room.util.DBUtil.dropFtsSyncTriggers(_db);
      }

      // Compares the expected shape of each table with the one read from _db; the first mismatch
      // returns false with both shapes in the message.
      @Override
      public RoomOpenHelper.ValidationResult onValidateSchema(androidx.sqlite.db.SupportSQLiteDatabase _db) {
        // Capacity equals the column count: five columns in common_events.
        final HashMap<String, TableInfo.Column> _columnsCommonEvents = new HashMap<String, TableInfo.Column>(5);
        // The third argument is true exactly where the create statement says NOT NULL; the fourth
        // is 1 only on id, the primary key.
        _columnsCommonEvents.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, 1));
        _columnsCommonEvents.put("timestamp", new TableInfo.Column("timestamp", "INTEGER", true, 0, null, 1));
        _columnsCommonEvents.put("event_type", new TableInfo.Column("event_type", "INTEGER", true, 0, null, 1));
        // asset_uuid and json_data are declared without NOT NULL, so the check expects nullable
        // columns.
        _columnsCommonEvents.put("asset_uuid", new TableInfo.Column("asset_uuid", "TEXT", false, 0, null, 1));
        _columnsCommonEvents.put("json_data", new TableInfo.Column("json_data", "TEXT", false, 0, null, 1));
        // Empty sets: the table must have no foreign keys and no indices to pass.
        final HashSet<TableInfo.ForeignKey> _foreignKeysCommonEvents = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesCommonEvents = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoCommonEvents = new TableInfo("common_events", _columnsCommonEvents, _foreignKeysCommonEvents, _indicesCommonEvents);
        final TableInfo _existingCommonEvents = TableInfo.read(_db, "common_events");
        if (!_infoCommonEvents.equals(_existingCommonEvents)) {
          return new RoomOpenHelper.ValidationResult(false, "common_events(com.briridor.common.data.events.Event).\n"
                  + " Expected:\n" + _infoCommonEvents + "\n"
                  + " Found:\n" + _existingCommonEvents);
        }
        // Thirty-six columns, the same count and order as the create statement for
        // common_server_settings.
        final HashMap<String, TableInfo.Column> _columnsCommonServerSettings = new HashMap<String, TableInfo.Column>(36);
        _columnsCommonServerSettings.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, 1));
        _columnsCommonServerSettings.put("maxDevicesAllowedForDownload", new TableInfo.Column("maxDevicesAllowedForDownload", "INTEGER", true, 0, null, 1));
        _columnsCommonServerSettings.put("maxOfflineTime", new TableInfo.Column("maxOfflineTime", "INTEGER", true, 0, null, 1));
        _columnsCommonServerSettings.put("expireAfterPlay", new TableInfo.Column("expireAfterPlay", "INTEGER", true, 0, null, 1));
        _columnsCommonServerSettings.put("expireAfterDownload", new TableInfo.Column("expireAfterDownload", "INTEGER", true, 0, null, 1));
        _columnsCommonServerSettings.put("usedDownloadQuota", new TableInfo.Column("usedDownloadQuota", "INTEGER", true, 0, null, 1));
        _columnsCommonServerSettings.put("downloadEnabled", new TableInfo.Column("downloadEnabled", "INTEGER", true, 0, null, 1));
        _columnsCommonServerSettings.put("deviceId", new TableInfo.Column("deviceId", "TEXT", false, 0, null, 1));
        _columnsCommonServerSettings.put("externalDeviceId", new TableInfo.Column("externalDeviceId", "TEXT", false, 0, null, 1));
        _columnsCommonServerSettings.put("deviceUserId", new TableInfo.Column("deviceUserId", "TEXT", false, 0, null, 1));
        _columnsCommonServerSettings.put("deviceNickname", new TableInfo.Column("deviceNickname", "TEXT", false, 0, null, 1));
        _columnsCommonServerSettings.put("deviceNotificationToken", new TableInfo.Column("deviceNotificationToken", "TEXT", false, 0, null, 1));
        _columnsCommonServerSettings.put("authenticationStatus", new TableInfo.Column("authenticationStatus", "INTEGER", true, 0, null, 1));
        _columnsCommonServerSettings.put("lastAuthentication", new TableInfo.Column("lastAuthentication", "INTEGER", true, 0, null, 1));
        _columnsCommonServerSettings.put("publicKey", new TableInfo.Column("publicKey", "TEXT", false, 0, null, 1));
        _columnsCommonServerSettings.put("privateKey", new TableInfo.Column("privateKey", "TEXT", false, 0, null, 1));
        _columnsCommonServerSettings.put("serverUrl", new TableInfo.Column("serverUrl", "TEXT", false, 0, null, 1));
        _columnsCommonServerSettings.put("serverDisabled", new TableInfo.Column("serverDisabled", "INTEGER", true, 0, null, 1));
        _columnsCommonServerSettings.put("maxPermittedDownloads", new TableInfo.Column("maxPermittedDownloads", "INTEGER", true, 0, null, 1));
        _columnsCommonServerSettings.put("maxAccountDownload", new TableInfo.Column("maxAccountDownload", "INTEGER", true, 0, null, 1));
        _columnsCommonServerSettings.put("maxAssetDownloads", new TableInfo.Column("maxAssetDownloads", "INTEGER", true, 0, null, 1));
        _columnsCommonServerSettings.put("startupTime", new TableInfo.Column("startupTime", "INTEGER", true, 0, null, 1));
        _columnsCommonServerSettings.put("requirePermissionOnQueued", new TableInfo.Column("requirePermissionOnQueued", "INTEGER", true, 0, null, 1));
        _columnsCommonServerSettings.put("licenseKey", new TableInfo.Column("licenseKey", "TEXT", false, 0, null, 1));
        _columnsCommonServerSettings.put("licenseSignature", new TableInfo.Column("licenseSignature", "TEXT", false, 0, null, 1));
        _columnsCommonServerSettings.put("maxAssetCopies", new TableInfo.Column("maxAssetCopies", "INTEGER", true, 0, null, 1));
        _columnsCommonServerSettings.put("appLaunchFrequencyDays", new TableInfo.Column("appLaunchFrequencyDays", "INTEGER", true, 0, null, 1));
        _columnsCommonServerSettings.put("appLaunchCount", new TableInfo.Column("appLaunchCount", "INTEGER", true, 0, null, 1));
        _columnsCommonServerSettings.put("appLaunchLastTimestamp", new TableInfo.Column("appLaunchLastTimestamp", "INTEGER", true, 0, null, 1));
        _columnsCommonServerSettings.put("playbackMetricsCollectionOptOut", new TableInfo.Column("playbackMetricsCollectionOptOut", "INTEGER", true, 0, null, 1));
        // The only REAL column; every other non-text column here is INTEGER NOT NULL.
        _columnsCommonServerSettings.put("ABPlaybackPercentage", new TableInfo.Column("ABPlaybackPercentage", "REAL", true, 0, null, 1));
        _columnsCommonServerSettings.put("lookAheadMaxSegmentCount", new TableInfo.Column("lookAheadMaxSegmentCount", "INTEGER", true, 0, null, 1));
        _columnsCommonServerSettings.put("lookAheadBackupLevel", new TableInfo.Column("lookAheadBackupLevel", "INTEGER", true, 0, null, 1));
        _columnsCommonServerSettings.put("playerBackupLevel", new TableInfo.Column("playerBackupLevel", "INTEGER", true, 0, null, 1));
        _columnsCommonServerSettings.put("playAssureProcessingMode", new TableInfo.Column("playAssureProcessingMode", "INTEGER", true, 0, null, 1));
        _columnsCommonServerSettings.put("modified_at", new TableInfo.Column("modified_at", "INTEGER", true, 0, null, 1));
        final HashSet<TableInfo.ForeignKey> _foreignKeysCommonServerSettings = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesCommonServerSettings = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoCommonServerSettings = new TableInfo("common_server_settings", _columnsCommonServerSettings, _foreignKeysCommonServerSettings, _indicesCommonServerSettings);
        final TableInfo _existingCommonServerSettings = TableInfo.read(_db, "common_server_settings");
        if (!_infoCommonServerSettings.equals(_existingCommonServerSettings)) {
          return new RoomOpenHelper.ValidationResult(false, "common_server_settings(com.briridor.common.data.ServerSettings).\n"
                  + " Expected:\n" + _infoCommonServerSettings + "\n"
                  + " Found:\n" + _existingCommonServerSettings);
        }
        // registry_key is NOT NULL while registry_value may be null.
        final HashMap<String, TableInfo.Column> _columnsCommonRegistrySettings = new HashMap<String, TableInfo.Column>(3);
        _columnsCommonRegistrySettings.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, 1));
        _columnsCommonRegistrySettings.put("registry_key", new TableInfo.Column("registry_key", "TEXT", true, 0, null, 1));
        _columnsCommonRegistrySettings.put("registry_value", new TableInfo.Column("registry_value", "TEXT", false, 0, null, 1));
        final HashSet<TableInfo.ForeignKey> _foreignKeysCommonRegistrySettings = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesCommonRegistrySettings = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoCommonRegistrySettings = new TableInfo("common_registry_settings", _columnsCommonRegistrySettings, _foreignKeysCommonRegistrySettings, _indicesCommonRegistrySettings);
        final TableInfo _existingCommonRegistrySettings = TableInfo.read(_db, "common_registry_settings");
        if (!_infoCommonRegistrySettings.equals(_existingCommonRegistrySettings)) {
          return new RoomOpenHelper.ValidationResult(false, "common_registry_settings(com.briridor.common.data.RegistrySetting).\n"
                  + " Expected:\n" + _infoCommonRegistrySettings + "\n"
                  + " Found:\n" + _existingCommonRegistrySettings);
        }
        // Reached only when all three tables match.
        return new RoomOpenHelper.ValidationResult(true, null);
      }

      // Intentionally empty: nothing runs at this step.
      @Override
      public void onPostMigrate(androidx.sqlite.db.SupportSQLiteDatabase _db) {
      }
    }, "cdc8b70877617a38e99ef134919bce2f", "ace72c8a4c8b41cc6e50e93ee011dc64");
    // The open callback is attached here, so every create, drop and check above runs through the
    // helper built from _config.sqliteOpenHelperFactory.
    final SupportSQLiteOpenHelper.Configuration.Builder _sqliteConfigBuilder = SupportSQLiteOpenHelper.Configuration.builder(_config.context);
    _sqliteConfigBuilder.name(_config.name);
    _sqliteConfigBuilder.callback(_openCallback);
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = _sqliteConfigBuilder.build();
    final androidx.sqlite.db.SupportSQLiteOpenHelper _helper = _config.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    // No shadow tables and no views; only the three named tables are tracked.
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "common_events","common_server_settings","common_registry_settings");
  }

  @Override
  public void clearAllTables() {
    super.assertNotMainThread();
    final androidx.sqlite.db.SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      super.beginTransaction();
      _db.execSQL("DELETE FROM `common_events`");
      _db.execSQL("DELETE FROM `common_server_settings`");
      _db.execSQL("DELETE FROM `common_registry_settings`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    // Keyed by DAO type; SettingsStore takes its converter list from ServerSettingsDao.
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    _typeConvertersMap.put(EventDao.class, EventDaoImpl.getRequiredConverters());
    _typeConvertersMap.put(SettingsStore.class, ServerSettingsDao.getRequiredConverters());
    _typeConvertersMap.put(RegistrySettingDao.class, RegistrySettingDaoImpl.getRequiredConverters());
    return _typeConvertersMap;
  }

  @Override
  public Set<Class<? extends androidx.room.migration.AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
    // A new empty set on every call: no auto-migration specs are declared.
    final HashSet<Class<? extends androidx.room.migration.AutoMigrationSpec>> _autoMigrationSpecsSet = new HashSet<Class<? extends androidx.room.migration.AutoMigrationSpec>>();
    return _autoMigrationSpecsSet;
  }

  @Override
  public List<androidx.room.migration.Migration> getAutoMigrations(
      Map<Class<? extends androidx.room.migration.AutoMigrationSpec>, androidx.room.migration.AutoMigrationSpec> autoMigrationSpecs) {
    // Empty list, so no automatic migrations are supplied.
    return Arrays.asList();
  }

  /**
   * Builds an EventDaoImpl on first use and returns the same instance afterwards.
   */
  @Override
  public EventDao getServerSettingsDao() {
    if (_serverSettingsDao != null) {
      return _serverSettingsDao;
    } else {
      synchronized(this) {
        // Checked again under the lock so two threads that both saw null create only one instance.
        if(_serverSettingsDao == null) {
          _serverSettingsDao = new EventDaoImpl(this);
        }
        return _serverSettingsDao;
      }
    }
  }

  /**
   * Returns a lazily built RegistrySettingDaoImpl, shared across calls.
   */
  @Override
  public RegistrySettingDao getEventDao() {
    if (_eventDao != null) {
      return _eventDao;
    } else {
      synchronized(this) {
        if(_eventDao == null) {
          _eventDao = new RegistrySettingDaoImpl(this);
        }
        return _eventDao;
      }
    }
  }

  /**
   * Returns a lazily built ServerSettingsDao, shared across calls.
   */
  @Override
  public SettingsStore getSettingsDao() {
    if (_settingsDao != null) {
      return _settingsDao;
    } else {
      synchronized(this) {
        if(_settingsDao == null) {
          _settingsDao = new ServerSettingsDao(this);
        }
        return _settingsDao;
      }
    }
  }
}
