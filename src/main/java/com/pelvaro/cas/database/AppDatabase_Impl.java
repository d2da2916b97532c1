package com.pelvaro.cas.database;

import V0.f_2;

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
  private volatile EventDao _eventDao;

  private volatile AuthorizationDao _authorizationDao;

  @Override
  protected X0.c_2 f(DatabaseConfiguration configuration) {
    // Version 1 of the schema; the two hashes passed below must match the identity hash written
    // into room_master_table, or opening fails.
    final RoomOpenHelper _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(1) {
      @Override
      public void a(X0.b_2 _db) {
        // Creates the tables on a fresh install; the column list must stay in step with the
        // validation map built further down.
        _db.W("CREATE TABLE IF NOT EXISTS `Event` (`_id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `trackerId` INTEGER NOT NULL, `eventServerId` TEXT, `type` TEXT, `eventTimestamp` TEXT, `payload` TEXT, `productName` TEXT, `productVersion` TEXT, `deviceId` TEXT, `userInfo` TEXT)");
        _db.W("CREATE  INDEX `trackerIdIndex` ON `Event` (`trackerId`)");
        _db.W("CREATE TABLE IF NOT EXISTS `Authorization` (`_id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `userTrackerId` INTEGER NOT NULL, `tenant` TEXT, `eventHubTokenEncryptedData` BLOB, `eventHubEndpointUrl` TEXT, `token` TEXT, `isValid` INTEGER NOT NULL, `lastSyncTime` INTEGER NOT NULL, `lastSuccessfulSyncTime` INTEGER NOT NULL)");
        // Unique index, so at most one Authorization row exists per userTrackerId.
        _db.W("CREATE UNIQUE INDEX `index_Authorization_userTrackerId` ON `Authorization` (`userTrackerId`)");
        _db.W("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // Fixed row id 42 holds the schema identity hash that later opens compare against.
        _db.W("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, \"90048367be936234e8373ac3a97edc75\")");
      }

      @Override
      public void b(X0.b_2 _db) {
        // Drops both tables, clearing all stored events and authorizations.
        _db.W("DROP TABLE IF EXISTS `Event`");
        _db.W("DROP TABLE IF EXISTS `Authorization`");
      }

      @Override
      protected void c(X0.b_2 _db) {
        // Registered callbacks may be null; when present, each is notified in registration order.
        if (AppDatabase_Impl.this.h != null) {
          int _size = AppDatabase_Impl.this.h.size();
          for (int _i = 0; _i < _size; _i++) {
            AppDatabase_Impl.this.h.get(_i).a(_db);
          }
        }
      }

      @Override
      public void d(X0.b_2 _db) {
        // The database handle is stored before callbacks run so they can use it.
        AppDatabase_Impl.this.a = _db;
        AppDatabase_Impl.this.m(_db);
        if (AppDatabase_Impl.this.h != null) {
          int _size = AppDatabase_Impl.this.h.size();
          for (int _i = 0; _i < _size; _i++) {
            AppDatabase_Impl.this.h.get(_i).c(_db);
          }
        }
      }

      @Override
      protected void h(X0.b_2 _db) {
        // Expected Event schema; each column entry gives name, type, not-null flag and primary key
        // position (1 only for _id).
        final HashMap<String, f_2.a_2> _columnsEvent = new HashMap<String, f_2.a_2>(10);
        _columnsEvent.put("_id", new f_2.a_2("_id", "INTEGER", true, 1));
        _columnsEvent.put("trackerId", new f_2.a_2("trackerId", "INTEGER", true, 0));
        _columnsEvent.put("eventServerId", new f_2.a_2("eventServerId", "TEXT", false, 0));
        _columnsEvent.put("type", new f_2.a_2("type", "TEXT", false, 0));
        _columnsEvent.put("eventTimestamp", new f_2.a_2("eventTimestamp", "TEXT", false, 0));
        _columnsEvent.put("payload", new f_2.a_2("payload", "TEXT", false, 0));
        _columnsEvent.put("productName", new f_2.a_2("productName", "TEXT", false, 0));
        _columnsEvent.put("productVersion", new f_2.a_2("productVersion", "TEXT", false, 0));
        _columnsEvent.put("deviceId", new f_2.a_2("deviceId", "TEXT", false, 0));
        _columnsEvent.put("userInfo", new f_2.a_2("userInfo", "TEXT", false, 0));
        final HashSet<f_2.b_2> _foreignKeysEvent = new HashSet<f_2.b_2>(0);
        final HashSet<f_2.d_2> _indicesEvent = new HashSet<f_2.d_2>(1);
        _indicesEvent.add(new f_2.d_2("trackerIdIndex", false, Arrays.asList("trackerId")));
        final f_2 _infoEvent = new f_2("Event", _columnsEvent, _foreignKeysEvent, _indicesEvent);
        final f_2 _existingEvent = f_2.a(_db, "Event");
        // Any mismatch between the expected and found schema stops startup with both descriptions
        // in the message, rather than running on a drifted table.
        if (! _infoEvent.equals(_existingEvent)) {
          throw new IllegalStateException("Migration didn't properly handle Event(com.pelvaro.cas.database.entity.Event).\n"
                  + " Expected:\n" + _infoEvent + "\n"
                  + " Found:\n" + _existingEvent);
        }
        final HashMap<String, f_2.a_2> _columnsAuthorization = new HashMap<String, f_2.a_2>(9);
        _columnsAuthorization.put("_id", new f_2.a_2("_id", "INTEGER", true, 1));
        _columnsAuthorization.put("userTrackerId", new f_2.a_2("userTrackerId", "INTEGER", true, 0));
        _columnsAuthorization.put("tenant", new f_2.a_2("tenant", "TEXT", false, 0));
        _columnsAuthorization.put("eventHubTokenEncryptedData", new f_2.a_2("eventHubTokenEncryptedData", "BLOB", false, 0));
        _columnsAuthorization.put("eventHubEndpointUrl", new f_2.a_2("eventHubEndpointUrl", "TEXT", false, 0));
        _columnsAuthorization.put("token", new f_2.a_2("token", "TEXT", false, 0));
        _columnsAuthorization.put("isValid", new f_2.a_2("isValid", "INTEGER", true, 0));
        _columnsAuthorization.put("lastSyncTime", new f_2.a_2("lastSyncTime", "INTEGER", true, 0));
        _columnsAuthorization.put("lastSuccessfulSyncTime", new f_2.a_2("lastSuccessfulSyncTime", "INTEGER", true, 0));
        final HashSet<f_2.b_2> _foreignKeysAuthorization = new HashSet<f_2.b_2>(0);
        final HashSet<f_2.d_2> _indicesAuthorization = new HashSet<f_2.d_2>(1);
        // true marks the index unique, matching the CREATE UNIQUE INDEX above.
        _indicesAuthorization.add(new f_2.d_2("index_Authorization_userTrackerId", true, Arrays.asList("userTrackerId")));
        final f_2 _infoAuthorization = new f_2("Authorization", _columnsAuthorization, _foreignKeysAuthorization, _indicesAuthorization);
        final f_2 _existingAuthorization = f_2.a(_db, "Authorization");
        if (! _infoAuthorization.equals(_existingAuthorization)) {
          throw new IllegalStateException("Migration didn't properly handle Authorization(com.pelvaro.cas.database.entity.Authorization).\n"
                  + " Expected:\n" + _infoAuthorization + "\n"
                  + " Found:\n" + _existingAuthorization);
        }
      }
    }, "90048367be936234e8373ac3a97edc75", "0fff03bee6f1f6c1dd8b5afcd814daeb");
    // Helper config carries the open callback so create, open and validation run through it.
    final X0.c_2.b_2 _sqliteConfig = X0.c_2.b_2.a(configuration.b).c(configuration.c).b(_openCallback).a();
    final X0.c_2 _helper = configuration.a.a(_sqliteConfig);
    return _helper;
  }

  @Override
  protected InvalidationTracker e() {
    // Change notifications are tracked for exactly these two tables.
    return new InvalidationTracker(this, "Event","Authorization");
  }

  @Override
  public EventDao eventDao() {
    // Double-checked locking: the volatile read skips the lock once set, and the second check
    // under the lock keeps a single DAO instance.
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
