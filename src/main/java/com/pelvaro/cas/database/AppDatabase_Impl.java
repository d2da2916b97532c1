/*
 * Builds and opens the SQLite database behind AppDatabase, with two tables, Event and
 * Authorization, plus Room's room_master_table. createOpenHelper wraps a RoomOpenHelper delegate
 * that creates or drops the tables, runs registered callbacks on create and open, and checks the
 * schema after a migration. The two hash strings passed with the delegate let Room tell whether
 * the stored schema matches this code. The invalidation tracker watches both tables. The DAOs are
 * built lazily, once each, and share this database instance.
 */
package com.pelvaro.cas.database;

import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import app.dao.AuthorizationDao;
import app.dao.EventDao;
import app.dao.RoomAuthorizationDao;
import app.dao.RoomEventDao;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;

@SuppressWarnings("unchecked")
public final class AppDatabase_Impl extends AppDatabase {
  /**
   * Stays null until eventDao() first runs. It is volatile so that a DAO built under the lock is
   * seen fully by threads that read it without the lock.
   */
  private volatile EventDao _eventDao;

  /**
   * Lazily set by authorizationDao(), and volatile for the same reason as _eventDao.
   */
  private volatile AuthorizationDao _authorizationDao;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // The delegate carries schema version 1, which Room compares with the stored version to decide
    // between create, migrate or open.
    final RoomOpenHelper _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(1) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        _db.execSQL("CREATE TABLE IF NOT EXISTS `Event` (`_id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `trackerId` INTEGER NOT NULL, `eventServerId` TEXT, `type` TEXT, `eventTimestamp` TEXT, `payload` TEXT, `productName` TEXT, `productVersion` TEXT, `deviceId` TEXT, `userInfo` TEXT)");
        // Indexes trackerId so that lookups of a tracker's events do not scan the whole table.
        _db.execSQL("CREATE  INDEX `trackerIdIndex` ON `Event` (`trackerId`)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `Authorization` (`_id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `userTrackerId` INTEGER NOT NULL, `tenant` TEXT, `eventHubTokenEncryptedData` BLOB, `eventHubEndpointUrl` TEXT, `token` TEXT, `isValid` INTEGER NOT NULL, `lastSyncTime` INTEGER NOT NULL, `lastSuccessfulSyncTime` INTEGER NOT NULL)");
        // The unique index allows at most one Authorization row per userTrackerId, so a second
        // insert with the same id conflicts.
        _db.execSQL("CREATE UNIQUE INDEX `index_Authorization_userTrackerId` ON `Authorization` (`userTrackerId`)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // Stores the identity hash in a fixed row with id 42. The same hash is passed to
        // RoomOpenHelper, and a later open compares the two to detect a schema change.
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, \"90048367be936234e8373ac3a97edc75\")");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        _db.execSQL("DROP TABLE IF EXISTS `Event`");
        _db.execSQL("DROP TABLE IF EXISTS `Authorization`");
      }

      @Override
      public void onCreate(SupportSQLiteDatabase _db) {
        // mCallbacks may be null when no callbacks were added to the builder, so it is checked
        // before the loop.
        if (AppDatabase_Impl.this.mCallbacks != null) {
          int _size = AppDatabase_Impl.this.mCallbacks.size();
          for (int _i = 0; _i < _size; _i++) {
            AppDatabase_Impl.this.mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        // mDatabase is set before the invalidation tracker starts and before any callback runs, so
        // both already see the open database.
        AppDatabase_Impl.this.mDatabase = _db;
        AppDatabase_Impl.this.internalInitInvalidationTracker(_db);
        if (AppDatabase_Impl.this.mCallbacks != null) {
          int _size = AppDatabase_Impl.this.mCallbacks.size();
          for (int _i = 0; _i < _size; _i++) {
            AppDatabase_Impl.this.mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      @Override
      protected void validateMigration(SupportSQLiteDatabase _db) {
        // Describes the schema this code expects and compares it with what SQLite reports after a
        // migration. Each Column takes a name, a type, a not-null flag and a primary-key position,
        // where 1 marks the first key column and 0 marks a column outside the key.
        final HashMap<String, TableInfo.Column> _columnsEvent = new HashMap<String, TableInfo.Column>(10);
        _columnsEvent.put("_id", new TableInfo.Column("_id", "INTEGER", true, 1));
        _columnsEvent.put("trackerId", new TableInfo.Column("trackerId", "INTEGER", true, 0));
        _columnsEvent.put("eventServerId", new TableInfo.Column("eventServerId", "TEXT", false, 0));
        _columnsEvent.put("type", new TableInfo.Column("type", "TEXT", false, 0));
        _columnsEvent.put("eventTimestamp", new TableInfo.Column("eventTimestamp", "TEXT", false, 0));
        _columnsEvent.put("payload", new TableInfo.Column("payload", "TEXT", false, 0));
        _columnsEvent.put("productName", new TableInfo.Column("productName", "TEXT", false, 0));
        _columnsEvent.put("productVersion", new TableInfo.Column("productVersion", "TEXT", false, 0));
        _columnsEvent.put("deviceId", new TableInfo.Column("deviceId", "TEXT", false, 0));
        _columnsEvent.put("userInfo", new TableInfo.Column("userInfo", "TEXT", false, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysEvent = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesEvent = new HashSet<TableInfo.Index>(1);
        _indicesEvent.add(new TableInfo.Index("trackerIdIndex", false, Arrays.asList("trackerId")));
        final TableInfo _infoEvent = new TableInfo("Event", _columnsEvent, _foreignKeysEvent, _indicesEvent);
        // TableInfo.read asks SQLite for the table's real columns and indexes. A migration that
        // leaves out a column or the trackerIdIndex makes equals fail.
        final TableInfo _existingEvent = TableInfo.read(_db, "Event");
        if (! _infoEvent.equals(_existingEvent)) {
          // The message shows both the expected and the found layout, so a mismatch can be traced
          // to the column or index that differs.
          throw new IllegalStateException("Migration didn't properly handle Event(com.pelvaro.cas.database.entity.Event).\n"
                  + " Expected:\n" + _infoEvent + "\n"
                  + " Found:\n" + _existingEvent);
        }
        final HashMap<String, TableInfo.Column> _columnsAuthorization = new HashMap<String, TableInfo.Column>(9);
        _columnsAuthorization.put("_id", new TableInfo.Column("_id", "INTEGER", true, 1));
        _columnsAuthorization.put("userTrackerId", new TableInfo.Column("userTrackerId", "INTEGER", true, 0));
        _columnsAuthorization.put("tenant", new TableInfo.Column("tenant", "TEXT", false, 0));
        _columnsAuthorization.put("eventHubTokenEncryptedData", new TableInfo.Column("eventHubTokenEncryptedData", "BLOB", false, 0));
        _columnsAuthorization.put("eventHubEndpointUrl", new TableInfo.Column("eventHubEndpointUrl", "TEXT", false, 0));
        _columnsAuthorization.put("token", new TableInfo.Column("token", "TEXT", false, 0));
        _columnsAuthorization.put("isValid", new TableInfo.Column("isValid", "INTEGER", true, 0));
        _columnsAuthorization.put("lastSyncTime", new TableInfo.Column("lastSyncTime", "INTEGER", true, 0));
        _columnsAuthorization.put("lastSuccessfulSyncTime", new TableInfo.Column("lastSuccessfulSyncTime", "INTEGER", true, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysAuthorization = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesAuthorization = new HashSet<TableInfo.Index>(1);
        // The true flag expects the index to be unique, matching the CREATE UNIQUE INDEX above.
        _indicesAuthorization.add(new TableInfo.Index("index_Authorization_userTrackerId", true, Arrays.asList("userTrackerId")));
        final TableInfo _infoAuthorization = new TableInfo("Authorization", _columnsAuthorization, _foreignKeysAuthorization, _indicesAuthorization);
        final TableInfo _existingAuthorization = TableInfo.read(_db, "Authorization");
        if (! _infoAuthorization.equals(_existingAuthorization)) {
          throw new IllegalStateException("Migration didn't properly handle Authorization(com.pelvaro.cas.database.entity.Authorization).\n"
                  + " Expected:\n" + _infoAuthorization + "\n"
                  + " Found:\n" + _existingAuthorization);
        }
      }
    }, "90048367be936234e8373ac3a97edc75", "0fff03bee6f1f6c1dd8b5afcd814daeb");
    // The helper gets the context, the database file name and the callback, and the factory from
    // the configuration builds the real open helper.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context).name(configuration.name).callback(_openCallback).build();
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    // The tracker names both tables, so writes to either one notify observers of queries on that
    // table.
    return new InvalidationTracker(this, "Event","Authorization");
  }

  @Override
  public void clearAllTables() {
    // Empties both tables in one transaction.
    final SupportSQLiteDatabase _db = getOpenHelper().getWritableDatabase();
    beginTransaction();
    try {
      // If either DELETE throws, setTransactionSuccessful is skipped and endTransaction rolls back
      // both deletes, so neither table ends up half cleared.
      _db.execSQL("DELETE FROM `Event`");
      _db.execSQL("DELETE FROM `Authorization`");
      setTransactionSuccessful();
    } finally {
      endTransaction();
    }
  }

  @Override
  public EventDao eventDao() {
    // Double-checked locking. The fast path skips the lock once the DAO exists, and the null check
    // inside the lock stops two threads from each building one.
    if (_eventDao != null) {
      return _eventDao;
    } else {
      synchronized(this) {
        if(_eventDao == null) {
          _eventDao = new RoomEventDao(this);
        }
        return _eventDao;
      }
    }
  }

  @Override
  public AuthorizationDao authorizationDao() {
    // Same double-checked pattern as eventDao, locking on the same database object.
    if (_authorizationDao != null) {
      return _authorizationDao;
    } else {
      synchronized(this) {
        if(_authorizationDao == null) {
          _authorizationDao = new RoomAuthorizationDao(this);
        }
        return _authorizationDao;
      }
    }
  }
}
