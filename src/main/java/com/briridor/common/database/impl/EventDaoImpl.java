/*
 * Stores and reads rows of the common_events table as Event objects over a Room database. Writes
 * use either a reusable insert adapter or shared delete statements. Each write runs in its own
 * transaction, which rolls back if the statement throws. Reads bind arguments into a pooled query,
 * map each cursor row's five columns into a new Event, then close the cursor and release the
 * query. Every method is blocking and first asserts that it is not called inside a suspending
 * transaction. The id column also orders the pages read by getEventsInRange.
 */
package com.briridor.common.database.impl;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;

import app.events.Event;

import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@SuppressWarnings({"unchecked", "deprecation"})
public final class EventDaoImpl implements EventDao {
    // Shared by every method for transactions and queries, and handed to each adapter and
    // statement so they compile against the same database.
    private final RoomDatabase database;

    // Compiled once and reused; it binds an Event's five fields in column order and writes NULL
    // for a null asset UUID or JSON payload.
    private final EntityInsertionAdapter<Event> insertionAdapter;

    // Holds an inclusive delete by id, used by deleteEventsOfType.
    private final SharedSQLiteStatement deleteBeforeIdStatement;

    // Holds an inclusive delete by timestamp, used by deleteEventsBefore.
    private final SharedSQLiteStatement deleteBeforeTimestampStatement;

    private final SharedSQLiteStatement deleteAllStatement;

    public EventDaoImpl(RoomDatabase database) {
        this.database = database;
        this.insertionAdapter = new EntityInsertionAdapter<Event>(database) {
            @Override
            public String createQuery() {
                // nullif turns a bound id of 0 into NULL, so a new Event with id 0 gets its id
                // from the database. OR ABORT makes a constraint conflict throw rather than
                // overwrite an existing row.
                return "INSERT OR ABORT INTO `common_events` (`id`,`timestamp`,`event_type`,`asset_uuid`,`json_data`) VALUES (nullif(?, 0),?,?,?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, Event value) {
                // Parameter positions 1 to 5 must follow the column list in the query above;
                // changing one without the other stores values in the wrong columns.
                stmt.bindLong(1, value.getId());
                stmt.bindLong(2, value.getTimestamp());
                stmt.bindLong(3, value.getType());
                if (value.getAssetUuid() == null) {
                    stmt.bindNull(4);
                } else {
                    stmt.bindString(4, value.getAssetUuid());
                }
                if (value.getJsonData() == null) {
                    stmt.bindNull(5);
                } else {
                    stmt.bindString(5, value.getJsonData());
                }
            }
        };
        new EntityDeletionOrUpdateAdapter<Event>(database) {
            @Override
            public String createQuery() {
                return "DELETE FROM `common_events` WHERE `id` = ?";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, Event value) {
                stmt.bindLong(1, value.getId());
            }
        };
        new EntityDeletionOrUpdateAdapter<Event>(database) {
            @Override
            public String createQuery() {
                return "UPDATE OR ABORT `common_events` SET `id` = ?,`timestamp` = ?,`event_type` = ?,`asset_uuid` = ?,`json_data` = ? WHERE `id` = ?";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, Event value) {
                stmt.bindLong(1, value.getId());
                stmt.bindLong(2, value.getTimestamp());
                stmt.bindLong(3, value.getType());
                if (value.getAssetUuid() == null) {
                    stmt.bindNull(4);
                } else {
                    stmt.bindString(4, value.getAssetUuid());
                }
                if (value.getJsonData() == null) {
                    stmt.bindNull(5);
                } else {
                    stmt.bindString(5, value.getJsonData());
                }
                stmt.bindLong(6, value.getId());
            }
        };
        // Each SharedSQLiteStatement compiles its query lazily and hands back the same compiled
        // statement while it is free, so every acquire must be paired with a release.
        this.deleteBeforeIdStatement = new SharedSQLiteStatement(database) {
            @Override
            public String createQuery() {
                final String _query = "DELETE FROM common_events WHERE id <= ?";
                return _query;
            }
        };
        this.deleteBeforeTimestampStatement = new SharedSQLiteStatement(database) {
            @Override
            public String createQuery() {
                final String _query = "DELETE FROM common_events WHERE timestamp <= ?";
                return _query;
            }
        };
        this.deleteAllStatement = new SharedSQLiteStatement(database) {
            @Override
            public String createQuery() {
                final String _query = "DELETE FROM common_events";
                return _query;
            }
        };
    }

    // Empty because every column maps to a long, int or String, so no type converters are needed.
    public static List<Class<?>> getRequiredConverters() {
        return Collections.emptyList();
    }

    // The bound is inclusive: with timestamp 100, rows stamped 99 and 100 are removed and 101
    // stays. findEvents uses an exclusive bound, so a later findEvents with since 100 sees exactly
    // the matching rows this call left.
    @Override
    public void deleteEventsBefore(long timestamp) {
        database.assertNotSuspendingTransaction();
        // The argument is bound before the transaction opens. The statement is released in the
        // finally block after endTransaction, so it is freed even when the delete throws.
        SupportSQLiteStatement _stmt = deleteBeforeTimestampStatement.acquire();
        _stmt.bindLong(1, timestamp);
        database.beginTransaction();
        try {
            _stmt.executeUpdateDelete();
            // Only reached if the delete succeeded; if it throws, endTransaction rolls back
            // instead of committing.
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
            deleteBeforeTimestampStatement.release(_stmt);
        }
    }

    // Returns events of one type for one asset with timestamps strictly after since, in no
    // guaranteed order because the query has no ORDER BY. In SQL asset_uuid=NULL is never true, so
    // a null assetUuid matches no rows and yields an empty list.
    @Override
    public List<Event> findEvents(int eventType, String assetUuid,
            long since) {
        final String _sql = "SELECT * FROM common_events WHERE event_type=? AND asset_uuid=? AND timestamp>?";
        // Takes a pooled query with 3 argument slots; it must be released after the cursor is
        // closed, which the finally block does.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 3);
        int _argIndex = 1;
        _statement.bindLong(_argIndex, eventType);
        _argIndex = 2;
        if (assetUuid == null) {
            _statement.bindNull(_argIndex);
        } else {
            _statement.bindString(_argIndex, assetUuid);
        }
        _argIndex = 3;
        _statement.bindLong(_argIndex, since);
        // Room's check that this blocking read is not made from inside a suspending transaction.
        database.assertNotSuspendingTransaction();
        // false leaves the cursor uncopied, and null passes no cancellation signal.
        final Cursor _cursor = DBUtil.query(database, _statement, false, null);
        try {
            // Column positions are looked up once by name before the loop; a missing column throws
            // instead of reading the wrong one.
            final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
            final int _cursorIndexOfTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "timestamp");
            final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "event_type");
            final int _cursorIndexOfAssetUuid = CursorUtil.getColumnIndexOrThrow(_cursor, "asset_uuid");
            final int _cursorIndexOfJsonData = CursorUtil.getColumnIndexOrThrow(_cursor, "json_data");
            // Sized from the row count so the list does not regrow while filling.
            final List<Event> _result = new ArrayList<Event>(_cursor.getCount());
            while (_cursor.moveToNext()) {
                final Event _item;
                final int _tmpId;
                _tmpId = _cursor.getInt(_cursorIndexOfId);
                final long _tmpTimestamp;
                _tmpTimestamp = _cursor.getLong(_cursorIndexOfTimestamp);
                final int _tmpEventType;
                _tmpEventType = _cursor.getInt(_cursorIndexOfType);
                final String _tmpAssetId;
                // Nullable text columns are checked with isNull so that a NULL stays null in the
                // Event.
                if (_cursor.isNull(_cursorIndexOfAssetUuid)) {
                    _tmpAssetId = null;
                } else {
                    _tmpAssetId = _cursor.getString(_cursorIndexOfAssetUuid);
                }
                final String _tmpData;
                if (_cursor.isNull(_cursorIndexOfJsonData)) {
                    _tmpData = null;
                } else {
                    _tmpData = _cursor.getString(_cursorIndexOfJsonData);
                }
                _item = new Event(_tmpId,_tmpTimestamp,_tmpEventType,_tmpAssetId,_tmpData);
                _result.add(_item);
            }
            return _result;
        } finally {
            // The cursor is closed before the query goes back to the pool, on normal return and on
            // exceptions alike.
            _cursor.close();
            _statement.release();
        }
    }

    // Removes every event whose id is at most maxIdToDelete, of any event type. For example, 42
    // deletes ids up to and including 42 and keeps 43 onward.
    @Override
    public void deleteEventsOfType(int maxIdToDelete) {
        database.assertNotSuspendingTransaction();
        SupportSQLiteStatement _stmt = deleteBeforeIdStatement.acquire();
        _stmt.bindLong(1, maxIdToDelete);
        database.beginTransaction();
        try {
            _stmt.executeUpdateDelete();
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
            deleteBeforeIdStatement.release(_stmt);
        }
    }

    // Empties the table in one transaction; there are no arguments, so nothing is bound before
    // executing.
    @Override
    public void deleteAllEvents() {
        database.assertNotSuspendingTransaction();
        SupportSQLiteStatement _stmt = deleteAllStatement.acquire();
        database.beginTransaction();
        try {
            _stmt.executeUpdateDelete();
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
            deleteAllStatement.release(_stmt);
        }
    }

    // COUNT(*) without GROUP BY returns exactly one row, so the result is a number, 0 when nothing
    // matches. That includes a null assetUuid, because asset_uuid=NULL never matches.
    @Override
    public Integer countEvents(int eventType, String assetUuid) {
        final String _sql = "SELECT COUNT(*) FROM common_events WHERE event_type=? AND asset_uuid=?";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
        int _argIndex = 1;
        _statement.bindLong(_argIndex, eventType);
        _argIndex = 2;
        if (assetUuid == null) {
            _statement.bindNull(_argIndex);
        } else {
            _statement.bindString(_argIndex, assetUuid);
        }
        this.database.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(database, _statement, false, null);
        try {
            final Integer _result;
            if (_cursor.moveToFirst()) {
                final Integer _tmp;
                if (_cursor.isNull(0)) {
                    _tmp = null;
                } else {
                    _tmp = _cursor.getInt(0);
                }
                _result = _tmp;
            } else {
                _result = null;
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    // Returns every event of the given type across all assets, in no guaranteed order, using the
    // same row mapping as findEvents.
    @Override
    public List<Event> getEventsOfType(int eventType) {
        final String _sql = "SELECT * FROM common_events WHERE event_type=?";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        int _argIndex = 1;
        _statement.bindLong(_argIndex, eventType);
        this.database.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(database, _statement, false, null);
        try {
            final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
            final int _cursorIndexOfTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "timestamp");
            final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "event_type");
            final int _cursorIndexOfAssetUuid = CursorUtil.getColumnIndexOrThrow(_cursor, "asset_uuid");
            final int _cursorIndexOfJsonData = CursorUtil.getColumnIndexOrThrow(_cursor, "json_data");
            final List<Event> _result = new ArrayList<Event>(_cursor.getCount());
            while (_cursor.moveToNext()) {
                final Event _item;
                final int _tmpId;
                _tmpId = _cursor.getInt(_cursorIndexOfId);
                final long _tmpTimestamp;
                _tmpTimestamp = _cursor.getLong(_cursorIndexOfTimestamp);
                final int _tmpEventType;
                _tmpEventType = _cursor.getInt(_cursorIndexOfType);
                final String _tmpAssetId;
                if (_cursor.isNull(_cursorIndexOfAssetUuid)) {
                    _tmpAssetId = null;
                } else {
                    _tmpAssetId = _cursor.getString(_cursorIndexOfAssetUuid);
                }
                final String _tmpData;
                if (_cursor.isNull(_cursorIndexOfJsonData)) {
                    _tmpData = null;
                } else {
                    _tmpData = _cursor.getString(_cursorIndexOfJsonData);
                }
                _item = new Event(_tmpId,_tmpTimestamp,_tmpEventType,_tmpAssetId,_tmpData);
                _result.add(_item);
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    // Pages through events by id: limit is the page size and id is the last id already seen, which
    // is excluded. Example: limit 50 with id 0 returns the 50 lowest ids above 0. Passing the
    // largest id from that page as the next id continues without overlap, even if rows were
    // deleted in between.
    @Override
    public List<Event> getEventsInRange(int limit, int id) {
        final String _sql = "SELECT * FROM common_events WHERE id>? ORDER BY id LIMIT ?";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
        int _argIndex = 1;
        // id fills the first placeholder and limit the second, the reverse of the parameter order;
        // swapping these bindings would treat the page size as the starting id.
        _statement.bindLong(_argIndex, id);
        _argIndex = 2;
        // In SQLite a negative LIMIT removes the upper bound, so a negative limit returns every
        // later row.
        _statement.bindLong(_argIndex, limit);
        this.database.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(database, _statement, false, null);
        try {
            final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
            final int _cursorIndexOfTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "timestamp");
            final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "event_type");
            final int _cursorIndexOfAssetUuid = CursorUtil.getColumnIndexOrThrow(_cursor, "asset_uuid");
            final int _cursorIndexOfJsonData = CursorUtil.getColumnIndexOrThrow(_cursor, "json_data");
            final List<Event> _result = new ArrayList<Event>(_cursor.getCount());
            while (_cursor.moveToNext()) {
                final Event _item;
                final int _tmpId;
                _tmpId = _cursor.getInt(_cursorIndexOfId);
                final long _tmpTimestamp;
                _tmpTimestamp = _cursor.getLong(_cursorIndexOfTimestamp);
                final int _tmpEventType;
                _tmpEventType = _cursor.getInt(_cursorIndexOfType);
                final String _tmpAssetId;
                if (_cursor.isNull(_cursorIndexOfAssetUuid)) {
                    _tmpAssetId = null;
                } else {
                    _tmpAssetId = _cursor.getString(_cursorIndexOfAssetUuid);
                }
                final String _tmpData;
                if (_cursor.isNull(_cursorIndexOfJsonData)) {
                    _tmpData = null;
                } else {
                    _tmpData = _cursor.getString(_cursorIndexOfJsonData);
                }
                _item = new Event(_tmpId,_tmpTimestamp,_tmpEventType,_tmpAssetId,_tmpData);
                _result.add(_item);
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    // Runs the insert in its own transaction. If it aborts on a constraint conflict, the exception
    // propagates and endTransaction rolls back. The id the database assigns is not returned to the
    // caller.
    @Override
    public void insertEvent(Event event) {
        database.assertNotSuspendingTransaction();
        database.beginTransaction();
        try {
            insertionAdapter.insert(event);
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

}
