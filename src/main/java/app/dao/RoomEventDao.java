/*
 * Implements EventDao over a Room database with hand-written SQL: an insertion adapter adds Event
 * rows, a deletion adapter removes them by _id, and a cursor query reads all events for one
 * tracker. Each write method runs inside a transaction, and insertEvent's transaction encloses the
 * nested one opened by insertEventRow. Binding and reading share one column-to-field pairing in
 * which several fields sit in differently named columns, e.g. payload is stored in column
 * productName and deviceInfo is kept as JSON in column payload.
 */
package app.dao;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.sqlite.db.SupportSQLiteStatement;

import app.json.TypeConverters;

import com.pelvaro.cas.database.entity.Event;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("unchecked")
public final class RoomEventDao extends EventDao {
  private final RoomDatabase __db;

  /**
   * Reused for every insert, filling the ten parameters of the INSERT through bind.
   */
  private final EntityInsertionAdapter __insertionAdapterOfEvent;

  /**
   * Binds only the id, so deletion depends solely on each Event's _id and ignores its other
   * fields.
   */
  private final EntityDeletionOrUpdateAdapter __deletionAdapterOfEvent;

  private final EntityDeletionOrUpdateAdapter __updateAdapterOfEvent;

  private final SharedSQLiteStatement __preparedStmtOfDeleteAllEvents;

  private final SharedSQLiteStatement __preparedStmtOfDeleteEventsByTrackerId;

  public RoomEventDao(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfEvent = new EntityInsertionAdapter<Event>(__db) {
      @Override
      public String createQuery() {
        // OR ABORT makes a conflicting insert throw, so insertEventRow's transaction ends unmarked
        // and rolls back; nullif(?, 0) turns an id of 0 into NULL so SQLite picks the rowid.
        return "INSERT OR ABORT INTO `Event`(`_id`,`trackerId`,`eventServerId`,`type`,`eventTimestamp`,`payload`,`productName`,`productVersion`,`deviceId`,`userInfo`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement statement, Event entity) {
        statement.bindLong(1, entity.getId());
        statement.bindLong(2, entity.getTrackerId());
        if (entity.getEventServerId() == null) {
          statement.bindNull(3);
        } else {
          statement.bindString(3, entity.getEventServerId());
        }
        if (entity.getType() == null) {
          statement.bindNull(4);
        } else {
          statement.bindString(4, entity.getType());
        }
        if (entity.getEventTimestamp() == null) {
          statement.bindNull(5);
        } else {
          statement.bindString(5, entity.getEventTimestamp());
        }
        // deviceInfo goes into column payload as JSON via toJson, while additionalInfo below
        // becomes a query string in userInfo; findEventsByTrackerId reads them back with the
        // matching parse methods.
        final String _tmp = TypeConverters.toJson(entity.getDeviceInfo());
        if (_tmp == null) {
          statement.bindNull(6);
        } else {
          statement.bindString(6, _tmp);
        }
        // payload, productName and productVersion land in columns productName, productVersion and
        // deviceId; findEventsByTrackerId reads the same columns back into the same fields, so
        // changing one side alone would swap values.
        if (entity.getPayload() == null) {
          statement.bindNull(7);
        } else {
          statement.bindString(7, entity.getPayload());
        }
        if (entity.getProductName() == null) {
          statement.bindNull(8);
        } else {
          statement.bindString(8, entity.getProductName());
        }
        if (entity.getProductVersion() == null) {
          statement.bindNull(9);
        } else {
          statement.bindString(9, entity.getProductVersion());
        }
        final String _tmp_1 = TypeConverters.toQueryString(entity.getAdditionalInfo());
        if (_tmp_1 == null) {
          statement.bindNull(10);
        } else {
          statement.bindString(10, _tmp_1);
        }
      }
    };
    this.__deletionAdapterOfEvent = new EntityDeletionOrUpdateAdapter<Event>(__db) {
      @Override
      public String createQuery() {
        // Deletes by key only; an Event whose id is absent from the table deletes nothing and adds
        // 0 to the count.
        return "DELETE FROM `Event` WHERE `_id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement statement, Event entity) {
        statement.bindLong(1, entity.getId());
      }
    };
    this.__updateAdapterOfEvent = new EntityDeletionOrUpdateAdapter<Event>(__db) {
      @Override
      public String createQuery() {
        return "UPDATE OR ABORT `Event` SET `_id` = ?,`trackerId` = ?,`eventServerId` = ?,`type` = ?,`eventTimestamp` = ?,`payload` = ?,`productName` = ?,`productVersion` = ?,`deviceId` = ?,`userInfo` = ? WHERE `_id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement statement, Event entity) {
        statement.bindLong(1, entity.getId());
        statement.bindLong(2, entity.getTrackerId());
        if (entity.getEventServerId() == null) {
          statement.bindNull(3);
        } else {
          statement.bindString(3, entity.getEventServerId());
        }
        if (entity.getType() == null) {
          statement.bindNull(4);
        } else {
          statement.bindString(4, entity.getType());
        }
        if (entity.getEventTimestamp() == null) {
          statement.bindNull(5);
        } else {
          statement.bindString(5, entity.getEventTimestamp());
        }
        final String _tmp = TypeConverters.toJson(entity.getDeviceInfo());
        if (_tmp == null) {
          statement.bindNull(6);
        } else {
          statement.bindString(6, _tmp);
        }
        if (entity.getPayload() == null) {
          statement.bindNull(7);
        } else {
          statement.bindString(7, entity.getPayload());
        }
        if (entity.getProductName() == null) {
          statement.bindNull(8);
        } else {
          statement.bindString(8, entity.getProductName());
        }
        if (entity.getProductVersion() == null) {
          statement.bindNull(9);
        } else {
          statement.bindString(9, entity.getProductVersion());
        }
        final String _tmp_1 = TypeConverters.toQueryString(entity.getAdditionalInfo());
        if (_tmp_1 == null) {
          statement.bindNull(10);
        } else {
          statement.bindString(10, _tmp_1);
        }
        statement.bindLong(11, entity.getId());
      }
    };
    this.__preparedStmtOfDeleteAllEvents = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM Event";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteEventsByTrackerId = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM Event WHERE trackerId = ?";
        return _query;
      }
    };
  }

  @Override
  public List<Event> findEventsByTrackerId(final long trackerId) {
    final String _sql = "SELECT * FROM Event WHERE trackerId = ?";
    // The pooled query is sized for one argument and released in the finally block with the
    // cursor, whether or not mapping throws.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, trackerId);
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("_id");
      final int _cursorIndexOfTrackerId = _cursor.getColumnIndexOrThrow("trackerId");
      final int _cursorIndexOfEventServerId = _cursor.getColumnIndexOrThrow("eventServerId");
      final int _cursorIndexOfType = _cursor.getColumnIndexOrThrow("type");
      final int _cursorIndexOfEventTimestamp = _cursor.getColumnIndexOrThrow("eventTimestamp");
      // These indexes pair each field with the column its bind wrote, e.g. deviceInfo with payload
      // and additionalInfo with userInfo.
      final int _cursorIndexOfDeviceInfo = _cursor.getColumnIndexOrThrow("payload");
      final int _cursorIndexOfPayload = _cursor.getColumnIndexOrThrow("productName");
      final int _cursorIndexOfProductName = _cursor.getColumnIndexOrThrow("productVersion");
      final int _cursorIndexOfProductVersion = _cursor.getColumnIndexOrThrow("deviceId");
      final int _cursorIndexOfAdditionalInfo = _cursor.getColumnIndexOrThrow("userInfo");
      // No matching tracker gives an empty list rather than null.
      final List<Event> _result = new ArrayList<Event>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final Event _item;
        _item = new Event();
        _item.setId(_cursor.getLong(_cursorIndexOfId));
        _item.setTrackerId(_cursor.getInt(_cursorIndexOfTrackerId));
        _item.setEventServerId(_cursor.getString(_cursorIndexOfEventServerId));
        _item.setType(_cursor.getString(_cursorIndexOfType));
        _item.setEventTimestamp(_cursor.getString(_cursorIndexOfEventTimestamp));
        final String _tmp;
        _tmp = _cursor.getString(_cursorIndexOfDeviceInfo);
        // parseJson reverses the toJson used at insert time.
        _item.setDeviceInfo(TypeConverters.parseJson(_tmp));
        _item.setPayload(_cursor.getString(_cursorIndexOfPayload));
        _item.setProductName(_cursor.getString(_cursorIndexOfProductName));
        _item.setProductVersion(_cursor.getString(_cursorIndexOfProductVersion));
        final String _tmp_1;
        _tmp_1 = _cursor.getString(_cursorIndexOfAdditionalInfo);
        _item.setAdditionalInfo(TypeConverters.parseQueryString(_tmp_1));
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * The outer transaction joins the nested one in insertEventRow, so a failure anywhere in
   * super.insertEvent rolls the inserted row back.
   */
  @Override
  public long insertEvent(final Event event) {
    __db.beginTransaction();
    try {
      long _result = super.insertEvent(event);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public long insertEventRow(final Event event) {
    __db.beginTransaction();
    try {
      // Returns the rowid SQLite assigned, which insertEvent stores on the entity.
      long _result = __insertionAdapterOfEvent.insertAndReturnId(event);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public int deleteEvents(final List<Event> events) {
    __db.beginTransaction();
    try {
      // handleMultiple runs the DELETE once per event and sums the affected rows, e.g. three
      // events of which one is already gone give 2; an empty list gives 0. Inside one transaction,
      // an exception on any event rolls back the earlier deletions.
      int _total = __deletionAdapterOfEvent.handleMultiple(events);
      __db.setTransactionSuccessful();
      return _total;
    } finally {
      __db.endTransaction();
    }
  }
}
