/*
 * Implements AuthorizationDao over a Room database with hand-written SQL: two prepared adapters
 * write the Authorization table, two cursor queries read it, and the public overrides run the
 * inherited encrypt or decrypt step inside a database transaction. The write overrides call super,
 * which calls insertAuthorizationRow or updateAuthorizationRow, and those open a nested
 * transaction of their own. Room commits the outer level only if every inner level marked success.
 * Writing and reading share one column-to-field pairing: column tenant holds properties and column
 * token holds metadata, both as query strings through TypeConverters.
 */
package app.dao;

import android.content.Context;
import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.sqlite.db.SupportSQLiteStatement;

import app.json.TypeConverters;

import com.pelvaro.cas.database.entity.Authorization;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("unchecked")
public final class RoomAuthorizationDao extends AuthorizationDao {
  private final RoomDatabase __db;

  /**
   * Built once per DAO and reused for every insert; it compiles the statement from createQuery and
   * fills it through bind.
   */
  private final EntityInsertionAdapter __insertionAdapterOfAuthorization;

  private final EntityDeletionOrUpdateAdapter __updateAdapterOfAuthorization;

  public RoomAuthorizationDao(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfAuthorization = new EntityInsertionAdapter<Authorization>(__db) {
      @Override
      public String createQuery() {
        // nullif(?, 0) turns an id of 0 into NULL so SQLite assigns a new rowid, e.g. a fresh
        // entity with id 0 might get 7. OR IGNORE means a constraint conflict inserts nothing
        // instead of throwing, and insertAndReturnId then returns -1.
        return "INSERT OR IGNORE INTO `Authorization`(`_id`,`userTrackerId`,`tenant`,`eventHubTokenEncryptedData`,`eventHubEndpointUrl`,`token`,`isValid`,`lastSyncTime`,`lastSuccessfulSyncTime`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement statement, Authorization entity) {
        statement.bindLong(1, entity.getId());
        statement.bindLong(2, entity.getUserTrackerId());
        // Column tenant receives the serialized properties, not getTenant(); the plain tenant is
        // never bound here, only its encrypted form in parameter 4.
        final String _tmp = TypeConverters.toQueryString(entity.getProperties());
        if (_tmp == null) {
          statement.bindNull(3);
        } else {
          statement.bindString(3, _tmp);
        }
        if (entity.getEventHubTokenEncryptedData() == null) {
          statement.bindNull(4);
        } else {
          statement.bindBlob(4, entity.getEventHubTokenEncryptedData());
        }
        if (entity.getEventHubEndpointUrl() == null) {
          statement.bindNull(5);
        } else {
          statement.bindString(5, entity.getEventHubEndpointUrl());
        }
        final String _tmp_1 = TypeConverters.toQueryString(entity.getMetadata());
        if (_tmp_1 == null) {
          statement.bindNull(6);
        } else {
          statement.bindString(6, _tmp_1);
        }
        // Booleans are stored as 1 or 0; findAllValid filters on isValid = 1, so this encoding
        // must stay as it is.
        final int _tmp_2 = entity.isValid() ? 1 : 0;
        statement.bindLong(7, _tmp_2);
        statement.bindLong(8, entity.getLastSyncTime());
        statement.bindLong(9, entity.getLastSuccessfulSyncTime());
      }
    };
    this.__updateAdapterOfAuthorization = new EntityDeletionOrUpdateAdapter<Authorization>(__db) {
      @Override
      public String createQuery() {
        // OR ABORT makes a constraint violation throw, which leaves the surrounding transaction
        // unmarked and so rolls it back. Parameter 10 is the WHERE key; an entity whose id matches
        // no row changes nothing and handle returns 0.
        return "UPDATE OR ABORT `Authorization` SET `_id` = ?,`userTrackerId` = ?,`tenant` = ?,`eventHubTokenEncryptedData` = ?,`eventHubEndpointUrl` = ?,`token` = ?,`isValid` = ?,`lastSyncTime` = ?,`lastSuccessfulSyncTime` = ? WHERE `_id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement statement, Authorization entity) {
        statement.bindLong(1, entity.getId());
        statement.bindLong(2, entity.getUserTrackerId());
        final String _tmp = TypeConverters.toQueryString(entity.getProperties());
        if (_tmp == null) {
          statement.bindNull(3);
        } else {
          statement.bindString(3, _tmp);
        }
        if (entity.getEventHubTokenEncryptedData() == null) {
          statement.bindNull(4);
        } else {
          statement.bindBlob(4, entity.getEventHubTokenEncryptedData());
        }
        if (entity.getEventHubEndpointUrl() == null) {
          statement.bindNull(5);
        } else {
          statement.bindString(5, entity.getEventHubEndpointUrl());
        }
        final String _tmp_1 = TypeConverters.toQueryString(entity.getMetadata());
        if (_tmp_1 == null) {
          statement.bindNull(6);
        } else {
          statement.bindString(6, _tmp_1);
        }
        final int _tmp_2 = entity.isValid() ? 1 : 0;
        statement.bindLong(7, _tmp_2);
        statement.bindLong(8, entity.getLastSyncTime());
        statement.bindLong(9, entity.getLastSuccessfulSyncTime());
        // The same id fills both SET _id and the WHERE, so this statement never moves a row to a
        // new key.
        statement.bindLong(10, entity.getId());
      }
    };
  }

  /**
   * The transaction spans the query in findByTrackerId and the decryption in the base class; an
   * exception from the query ends it without setTransactionSuccessful, while cipher failures are
   * caught in the base class and never reach here.
   */
  @Override
  public Authorization getAuthorization(final Context context, final int userTrackId) {
    __db.beginTransaction();
    try {
      Authorization _result = super.getAuthorization(context, userTrackId);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public Authorization findByTrackerId(final int userTrackId) {
    final String _sql = "SELECT * FROM Authorization WHERE userTrackerId = ?";
    // acquire takes a pooled query object sized for one argument; the finally block must close the
    // cursor and release it on every path, exceptions included.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, userTrackId);
    final Cursor _cursor = __db.query(_statement);
    try {
      // getColumnIndexOrThrow throws IllegalArgumentException if a column is absent, so a table
      // lacking any of these nine names fails before any row is read.
      final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("_id");
      final int _cursorIndexOfUserTrackerId = _cursor.getColumnIndexOrThrow("userTrackerId");
      final int _cursorIndexOfProperties = _cursor.getColumnIndexOrThrow("tenant");
      final int _cursorIndexOfEventHubTokenEncryptedData = _cursor.getColumnIndexOrThrow("eventHubTokenEncryptedData");
      final int _cursorIndexOfEventHubEndpointUrl = _cursor.getColumnIndexOrThrow("eventHubEndpointUrl");
      final int _cursorIndexOfMetadata = _cursor.getColumnIndexOrThrow("token");
      final int _cursorIndexOfIsValid = _cursor.getColumnIndexOrThrow("isValid");
      final int _cursorIndexOfLastSyncTime = _cursor.getColumnIndexOrThrow("lastSyncTime");
      final int _cursorIndexOfLastSuccessfulSyncTime = _cursor.getColumnIndexOrThrow("lastSuccessfulSyncTime");
      final Authorization _result;
      // Only the first matching row is mapped; further rows with the same userTrackerId are
      // ignored, and no match yields null, which decryptToken accepts.
      if(_cursor.moveToFirst()) {
        _result = new Authorization();
        _result.setId(_cursor.getLong(_cursorIndexOfId));
        _result.setUserTrackerId(_cursor.getInt(_cursorIndexOfUserTrackerId));
        final String _tmp = _cursor.getString(_cursorIndexOfProperties);
        _result.setProperties(TypeConverters.parseQueryString(_tmp));
        // getBlob yields null for a NULL column, and decryptToken then leaves tenant unset.
        _result.setEventHubTokenEncryptedData(_cursor.getBlob(_cursorIndexOfEventHubTokenEncryptedData));
        _result.setEventHubEndpointUrl(_cursor.getString(_cursorIndexOfEventHubEndpointUrl));
        final String _tmp_1 = _cursor.getString(_cursorIndexOfMetadata);
        _result.setMetadata(TypeConverters.parseQueryString(_tmp_1));
        final boolean _tmpIsValid;
        final int _tmp_2;
        _tmp_2 = _cursor.getInt(_cursorIndexOfIsValid);
        // Any nonzero stored value reads as valid, e.g. 1 gives true and 0 gives false.
        _tmpIsValid = _tmp_2 != 0;
        _result.setValid(_tmpIsValid);
        _result.setLastSyncTime(_cursor.getLong(_cursorIndexOfLastSyncTime));
        _result.setLastSuccessfulSyncTime(_cursor.getLong(_cursorIndexOfLastSuccessfulSyncTime));
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Same transactional wrapper as getAuthorization, covering findAllValid and the per-item
   * decryption.
   */
  @Override
  public List<Authorization> getAllAuthorizations(final Context context) {
    __db.beginTransaction();
    try {
      List<Authorization> _result = super.getAllAuthorizations(context);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public List<Authorization> findAllValid() {
    final String _sql = "SELECT * FROM Authorization WHERE isValid = 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("_id");
      final int _cursorIndexOfUserTrackerId = _cursor.getColumnIndexOrThrow("userTrackerId");
      final int _cursorIndexOfProperties = _cursor.getColumnIndexOrThrow("tenant");
      final int _cursorIndexOfEventHubTokenEncryptedData = _cursor.getColumnIndexOrThrow("eventHubTokenEncryptedData");
      final int _cursorIndexOfEventHubEndpointUrl = _cursor.getColumnIndexOrThrow("eventHubEndpointUrl");
      final int _cursorIndexOfMetadata = _cursor.getColumnIndexOrThrow("token");
      final int _cursorIndexOfIsValid = _cursor.getColumnIndexOrThrow("isValid");
      final int _cursorIndexOfLastSyncTime = _cursor.getColumnIndexOrThrow("lastSyncTime");
      final int _cursorIndexOfLastSuccessfulSyncTime = _cursor.getColumnIndexOrThrow("lastSuccessfulSyncTime");
      // Sized to the row count up front; with no valid rows the loop never runs and an empty list,
      // not null, is returned, which decryptTokens can iterate.
      final List<Authorization> _result = new ArrayList<Authorization>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final Authorization _item;
        _item = new Authorization();
        _item.setId(_cursor.getLong(_cursorIndexOfId));
        _item.setUserTrackerId(_cursor.getInt(_cursorIndexOfUserTrackerId));
        final String _tmp = _cursor.getString(_cursorIndexOfProperties);
        _item.setProperties(TypeConverters.parseQueryString(_tmp));
        _item.setEventHubTokenEncryptedData(_cursor.getBlob(_cursorIndexOfEventHubTokenEncryptedData));
        _item.setEventHubEndpointUrl(_cursor.getString(_cursorIndexOfEventHubEndpointUrl));
        final String _tmp_1 = _cursor.getString(_cursorIndexOfMetadata);
        _item.setMetadata(TypeConverters.parseQueryString(_tmp_1));
        final boolean _tmpIsValid;
        final int _tmp_2;
        _tmp_2 = _cursor.getInt(_cursorIndexOfIsValid);
        _tmpIsValid = _tmp_2 != 0;
        _item.setValid(_tmpIsValid);
        _item.setLastSyncTime(_cursor.getLong(_cursorIndexOfLastSyncTime));
        _item.setLastSuccessfulSyncTime(_cursor.getLong(_cursorIndexOfLastSuccessfulSyncTime));
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * One transaction covers encryption, the row insert and copying the id back; if the insert
   * throws nothing is committed, but an ignored conflict does not throw, so the entity's id
   * becomes -1.
   */
  @Override
  public long insertAuthorization(final Context context, final Authorization authorization) {
    __db.beginTransaction();
    try {
      long _result = super.insertAuthorization(context, authorization);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public long insertAuthorizationRow(final Authorization authorization) {
    __db.beginTransaction();
    try {
      // Returns the new rowid, or -1 when OR IGNORE skipped the row.
      long _result = __insertionAdapterOfAuthorization.insertAndReturnId(authorization);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  /**
   * Encryption runs inside the transaction before updateAuthorizationRow, so the row is written
   * with the blob just computed.
   */
  @Override
  public int updateAuthorization(final Context context, final Authorization authorization) {
    __db.beginTransaction();
    try {
      int _result = super.updateAuthorization(context, authorization);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public int updateAuthorizationRow(final Authorization authorization) {
    __db.beginTransaction();
    try {
      // handle binds the entity and returns the number of rows changed; 0 means no row had this
      // id.
      int _result = __updateAdapterOfAuthorization.handle(authorization);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }
}
