package com.briridor.common.database.impl;

import androidx.room.f0;
import androidx.room.p0;
import androidx.room.x;
import androidx.room.x0.e_2;

import c.r.a.h_2;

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
  protected c.r.a.h_2 h(x _config) {
    final p0 _openCallback = new p0(_config, new p0.b_2(2) {
      @Override
      public void a(c.r.a.g_2 _db) {
        // IF NOT EXISTS makes these statements no-ops on a database that already has the tables,
        // so running them twice loses no rows.
        _db.p("CREATE TABLE IF NOT EXISTS `common_events` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `timestamp` INTEGER NOT NULL, `event_type` INTEGER NOT NULL, `asset_uuid` TEXT, `json_data` TEXT)");
        _db.p("CREATE TABLE IF NOT EXISTS `common_server_settings` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `maxDevicesAllowedForDownload` INTEGER NOT NULL, `maxOfflineTime` INTEGER NOT NULL, `expireAfterPlay` INTEGER NOT NULL, `expireAfterDownload` INTEGER NOT NULL, `usedDownloadQuota` INTEGER NOT NULL, `downloadEnabled` INTEGER NOT NULL, `deviceId` TEXT, `externalDeviceId` TEXT, `deviceUserId` TEXT, `deviceNickname` TEXT, `deviceNotificationToken` TEXT, `authenticationStatus` INTEGER NOT NULL, `lastAuthentication` INTEGER NOT NULL, `publicKey` TEXT, `privateKey` TEXT, `serverUrl` TEXT, `serverDisabled` INTEGER NOT NULL, `maxPermittedDownloads` INTEGER NOT NULL, `maxAccountDownload` INTEGER NOT NULL, `maxAssetDownloads` INTEGER NOT NULL, `startupTime` INTEGER NOT NULL, `requirePermissionOnQueued` INTEGER NOT NULL, `licenseKey` TEXT, `licenseSignature` TEXT, `maxAssetCopies` INTEGER NOT NULL, `appLaunchFrequencyDays` INTEGER NOT NULL, `appLaunchCount` INTEGER NOT NULL, `appLaunchLastTimestamp` INTEGER NOT NULL, `playbackMetricsCollectionOptOut` INTEGER NOT NULL, `ABPlaybackPercentage` REAL NOT NULL, `lookAheadMaxSegmentCount` INTEGER NOT NULL, `lookAheadBackupLevel` INTEGER NOT NULL, `playerBackupLevel` INTEGER NOT NULL, `playAssureProcessingMode` INTEGER NOT NULL, `modified_at` INTEGER NOT NULL)");
        _db.p("CREATE TABLE IF NOT EXISTS `common_registry_settings` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `registry_key` TEXT NOT NULL, `registry_value` TEXT)");
        // The same hash string is written here and passed to p0 below; changing one without the
        // other makes them disagree.
        _db.p("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // OR REPLACE keeps a single row under id 42 instead of failing when the row already
        // exists.
        _db.p("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'cdc8b70877617a38e99ef134919bce2f')");
      }

      // Drops every table this class creates, then notifies each listener in g_4 through b.
      @Override
      public void b(c.r.a.g_2 _db) {
        _db.p("DROP TABLE IF EXISTS `common_events`");
        _db.p("DROP TABLE IF EXISTS `common_server_settings`");
        _db.p("DROP TABLE IF EXISTS `common_registry_settings`");
        // A null g_4 simply means no listeners are notified.
        if (CommonDatabase_Impl.this.g_4 != null) {
          // The size is read once, so listeners added during the loop are not called this time.
          for (int _i = 0, _size = CommonDatabase_Impl.this.g_4.size(); _i < _size; _i++) {
            CommonDatabase_Impl.this.g_4.get(_i).b(_db);
          }
        }
      }

      // Only notifies listeners in g_4 through a; no SQL runs here.
      @Override
      protected void c(c.r.a.g_2 _db) {
        if (CommonDatabase_Impl.this.g_4 != null) {
          for (int _i = 0, _size = CommonDatabase_Impl.this.g_4.size(); _i < _size; _i++) {
            CommonDatabase_Impl.this.g_4.get(_i).a(_db);
          }
        }
      }

      // a_4 is assigned before w and the listeners run, so anything they read from a_4 is this
      // connection.
      @Override
      public void d(c.r.a.g_2 _db) {
        CommonDatabase_Impl.this.a_4 = _db;
        CommonDatabase_Impl.this.w(_db);
        if (CommonDatabase_Impl.this.g_4 != null) {
          for (int _i = 0, _size = CommonDatabase_Impl.this.g_4.size(); _i < _size; _i++) {
            CommonDatabase_Impl.this.g_4.get(_i).c(_db);
          }
        }
      }

      @Override
      public void f(c.r.a.g_2 _db) {
        // Runs with the bare connection before the column checks in g.
        androidx.room.x0.b_2.a(_db);
      }

      // Compares the expected shape of each table with the one read from _db; the first mismatch
      // returns false with both shapes in the message.
      @Override
      protected p0.c_2 g(c.r.a.g_2 _db) {
        // Capacity equals the column count: five columns in common_events.
        final HashMap<String, e_2.a> _columnsCommonEvents = new HashMap<String, e_2.a>(5);
        // The third argument is true exactly where the create statement says NOT NULL; the fourth
        // is 1 only on id, the primary key.
        _columnsCommonEvents.put("id", new e_2.a("id", "INTEGER", true, 1, null, 1));
        _columnsCommonEvents.put("timestamp", new e_2.a("timestamp", "INTEGER", true, 0, null, 1));
        _columnsCommonEvents.put("event_type", new e_2.a("event_type", "INTEGER", true, 0, null, 1));
        // asset_uuid and json_data are declared without NOT NULL, so the check expects nullable
        // columns.
        _columnsCommonEvents.put("asset_uuid", new e_2.a("asset_uuid", "TEXT", false, 0, null, 1));
        _columnsCommonEvents.put("json_data", new e_2.a("json_data", "TEXT", false, 0, null, 1));
        // Empty sets: the table must have no foreign keys and no indices to pass.
        final HashSet<e_2.c_2> _foreignKeysCommonEvents = new HashSet<e_2.c_2>(0);
        final HashSet<e_2.e_3> _indicesCommonEvents = new HashSet<e_2.e_3>(0);
        final e_2 _infoCommonEvents = new e_2("common_events", _columnsCommonEvents, _foreignKeysCommonEvents, _indicesCommonEvents);
        final e_2 _existingCommonEvents = e_2.a(_db, "common_events");
        if (!_infoCommonEvents.equals(_existingCommonEvents)) {
          return new p0.c_2(false, "common_events(com.briridor.common.data.events.Event).\n"
                  + " Expected:\n" + _infoCommonEvents + "\n"
                  + " Found:\n" + _existingCommonEvents);
        }
        // Thirty-six columns, the same count and order as the create statement for
        // common_server_settings.
        final HashMap<String, e_2.a> _columnsCommonServerSettings = new HashMap<String, e_2.a>(36);
        _columnsCommonServerSettings.put("id", new e_2.a("id", "INTEGER", true, 1, null, 1));
        _columnsCommonServerSettings.put("maxDevicesAllowedForDownload", new e_2.a("maxDevicesAllowedForDownload", "INTEGER", true, 0, null, 1));
        _columnsCommonServerSettings.put("maxOfflineTime", new e_2.a("maxOfflineTime", "INTEGER", true, 0, null, 1));
        _columnsCommonServerSettings.put("expireAfterPlay", new e_2.a("expireAfterPlay", "INTEGER", true, 0, null, 1));
        _columnsCommonServerSettings.put("expireAfterDownload", new e_2.a("expireAfterDownload", "INTEGER", true, 0, null, 1));
        _columnsCommonServerSettings.put("usedDownloadQuota", new e_2.a("usedDownloadQuota", "INTEGER", true, 0, null, 1));
        _columnsCommonServerSettings.put("downloadEnabled", new e_2.a("downloadEnabled", "INTEGER", true, 0, null, 1));
        _columnsCommonServerSettings.put("deviceId", new e_2.a("deviceId", "TEXT", false, 0, null, 1));
        _columnsCommonServerSettings.put("externalDeviceId", new e_2.a("externalDeviceId", "TEXT", false, 0, null, 1));
        _columnsCommonServerSettings.put("deviceUserId", new e_2.a("deviceUserId", "TEXT", false, 0, null, 1));
        _columnsCommonServerSettings.put("deviceNickname", new e_2.a("deviceNickname", "TEXT", false, 0, null, 1));
        _columnsCommonServerSettings.put("deviceNotificationToken", new e_2.a("deviceNotificationToken", "TEXT", false, 0, null, 1));
        _columnsCommonServerSettings.put("authenticationStatus", new e_2.a("authenticationStatus", "INTEGER", true, 0, null, 1));
        _columnsCommonServerSettings.put("lastAuthentication", new e_2.a("lastAuthentication", "INTEGER", true, 0, null, 1));
        _columnsCommonServerSettings.put("publicKey", new e_2.a("publicKey", "TEXT", false, 0, null, 1));
        _columnsCommonServerSettings.put("privateKey", new e_2.a("privateKey", "TEXT", false, 0, null, 1));
        _columnsCommonServerSettings.put("serverUrl", new e_2.a("serverUrl", "TEXT", false, 0, null, 1));
        _columnsCommonServerSettings.put("serverDisabled", new e_2.a("serverDisabled", "INTEGER", true, 0, null, 1));
        _columnsCommonServerSettings.put("maxPermittedDownloads", new e_2.a("maxPermittedDownloads", "INTEGER", true, 0, null, 1));
        _columnsCommonServerSettings.put("maxAccountDownload", new e_2.a("maxAccountDownload", "INTEGER", true, 0, null, 1));
        _columnsCommonServerSettings.put("maxAssetDownloads", new e_2.a("maxAssetDownloads", "INTEGER", true, 0, null, 1));
        _columnsCommonServerSettings.put("startupTime", new e_2.a("startupTime", "INTEGER", true, 0, null, 1));
        _columnsCommonServerSettings.put("requirePermissionOnQueued", new e_2.a("requirePermissionOnQueued", "INTEGER", true, 0, null, 1));
        _columnsCommonServerSettings.put("licenseKey", new e_2.a("licenseKey", "TEXT", false, 0, null, 1));
        _columnsCommonServerSettings.put("licenseSignature", new e_2.a("licenseSignature", "TEXT", false, 0, null, 1));
        _columnsCommonServerSettings.put("maxAssetCopies", new e_2.a("maxAssetCopies", "INTEGER", true, 0, null, 1));
        _columnsCommonServerSettings.put("appLaunchFrequencyDays", new e_2.a("appLaunchFrequencyDays", "INTEGER", true, 0, null, 1));
        _columnsCommonServerSettings.put("appLaunchCount", new e_2.a("appLaunchCount", "INTEGER", true, 0, null, 1));
        _columnsCommonServerSettings.put("appLaunchLastTimestamp", new e_2.a("appLaunchLastTimestamp", "INTEGER", true, 0, null, 1));
        _columnsCommonServerSettings.put("playbackMetricsCollectionOptOut", new e_2.a("playbackMetricsCollectionOptOut", "INTEGER", true, 0, null, 1));
        // The only REAL column; every other non-text column here is INTEGER NOT NULL.
        _columnsCommonServerSettings.put("ABPlaybackPercentage", new e_2.a("ABPlaybackPercentage", "REAL", true, 0, null, 1));
        _columnsCommonServerSettings.put("lookAheadMaxSegmentCount", new e_2.a("lookAheadMaxSegmentCount", "INTEGER", true, 0, null, 1));
        _columnsCommonServerSettings.put("lookAheadBackupLevel", new e_2.a("lookAheadBackupLevel", "INTEGER", true, 0, null, 1));
        _columnsCommonServerSettings.put("playerBackupLevel", new e_2.a("playerBackupLevel", "INTEGER", true, 0, null, 1));
        _columnsCommonServerSettings.put("playAssureProcessingMode", new e_2.a("playAssureProcessingMode", "INTEGER", true, 0, null, 1));
        _columnsCommonServerSettings.put("modified_at", new e_2.a("modified_at", "INTEGER", true, 0, null, 1));
        final HashSet<e_2.c_2> _foreignKeysCommonServerSettings = new HashSet<e_2.c_2>(0);
        final HashSet<e_2.e_3> _indicesCommonServerSettings = new HashSet<e_2.e_3>(0);
        final e_2 _infoCommonServerSettings = new e_2("common_server_settings", _columnsCommonServerSettings, _foreignKeysCommonServerSettings, _indicesCommonServerSettings);
        final e_2 _existingCommonServerSettings = e_2.a(_db, "common_server_settings");
        if (!_infoCommonServerSettings.equals(_existingCommonServerSettings)) {
          return new p0.c_2(false, "common_server_settings(com.briridor.common.data.ServerSettings).\n"
                  + " Expected:\n" + _infoCommonServerSettings + "\n"
                  + " Found:\n" + _existingCommonServerSettings);
        }
        // registry_key is NOT NULL while registry_value may be null.
        final HashMap<String, e_2.a> _columnsCommonRegistrySettings = new HashMap<String, e_2.a>(3);
        _columnsCommonRegistrySettings.put("id", new e_2.a("id", "INTEGER", true, 1, null, 1));
        _columnsCommonRegistrySettings.put("registry_key", new e_2.a("registry_key", "TEXT", true, 0, null, 1));
        _columnsCommonRegistrySettings.put("registry_value", new e_2.a("registry_value", "TEXT", false, 0, null, 1));
        final HashSet<e_2.c_2> _foreignKeysCommonRegistrySettings = new HashSet<e_2.c_2>(0);
        final HashSet<e_2.e_3> _indicesCommonRegistrySettings = new HashSet<e_2.e_3>(0);
        final e_2 _infoCommonRegistrySettings = new e_2("common_registry_settings", _columnsCommonRegistrySettings, _foreignKeysCommonRegistrySettings, _indicesCommonRegistrySettings);
        final e_2 _existingCommonRegistrySettings = e_2.a(_db, "common_registry_settings");
        if (!_infoCommonRegistrySettings.equals(_existingCommonRegistrySettings)) {
          return new p0.c_2(false, "common_registry_settings(com.briridor.common.data.RegistrySetting).\n"
                  + " Expected:\n" + _infoCommonRegistrySettings + "\n"
                  + " Found:\n" + _existingCommonRegistrySettings);
        }
        // Reached only when all three tables match.
        return new p0.c_2(true, null);
      }

      // Intentionally empty: nothing runs at this step.
      @Override
      public void e(c.r.a.g_2 _db) {
      }
    }, "cdc8b70877617a38e99ef134919bce2f", "ace72c8a4c8b41cc6e50e93ee011dc64");
    // The open callback is attached here, so every create, drop and check above runs through the
    // helper built from _config.c.
    final h_2.b_2.a _sqliteConfigBuilder = h_2.b_2.a(_config.a);
    _sqliteConfigBuilder.d(_config.b);
    _sqliteConfigBuilder.c(_openCallback);
    final h_2.b_2 _sqliteConfig = _sqliteConfigBuilder.b();
    final c.r.a.h_2 _helper = _config.c.a(_sqliteConfig);
    return _helper;
  }

  @Override
  protected f0 g() {
    // No shadow tables and no views; only the three named tables are tracked.
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    return new f0(this, _shadowTablesMap, _viewTables, "common_events","common_server_settings","common_registry_settings");
  }

  @Override
  protected Map<Class<?>, List<Class<?>>> q() {
    // Keyed by DAO type; SettingsStore takes its converter list from ServerSettingsDao.
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    _typeConvertersMap.put(EventDao.class, EventDaoImpl.getRequiredConverters());
    _typeConvertersMap.put(SettingsStore.class, ServerSettingsDao.getRequiredConverters());
    _typeConvertersMap.put(RegistrySettingDao.class, RegistrySettingDaoImpl.getRequiredConverters());
    return _typeConvertersMap;
  }

  @Override
  public Set<Class<? extends androidx.room.w0.a>> p() {
    // A new empty set on every call: no auto-migration specs are declared.
    final HashSet<Class<? extends androidx.room.w0.a>> _autoMigrationSpecsSet = new HashSet<Class<? extends androidx.room.w0.a>>();
    return _autoMigrationSpecsSet;
  }

  @Override
  public List<androidx.room.w0.b_2> j(
      Map<Class<? extends androidx.room.w0.a>, androidx.room.w0.a> autoMigrationSpecs) {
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
