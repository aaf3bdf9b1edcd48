/*
 * Maps RegistryEntry objects to rows of common_registry_settings (id, registry_key,
 * registry_value) over a Room database. Batch inserts and updates each run in one transaction
 * through reusable adapters, so a failure partway rolls back the whole batch. Blocking reads bind
 * arguments into a pooled query and build entries from the cursor. observeAll hands the same
 * mapping to Room's flow builder, which reruns it whenever a write invalidates the table. Inserts
 * replace conflicting rows, whereas updates abort on a conflict.
 */
package com.briridor.common.database.impl;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.room.CoroutinesRoom;

import app.sdk.data.model.RegistryEntry;

import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

@SuppressWarnings({"unchecked", "deprecation"})
public final class RegistrySettingDaoImpl implements RegistrySettingDao {
    private final RoomDatabase database;

    // Binds id, key and value in column order; a null key or value is written as NULL.
    private final EntityInsertionAdapter<RegistryEntry> insertionAdapter;

    // Updates rows matched by the entry's id; the id is bound twice, as the new value and in the
    // WHERE clause.
    private final EntityDeletionOrUpdateAdapter<RegistryEntry> updateAdapter;

    public RegistrySettingDaoImpl(RoomDatabase database) {
        this.database = database;
        this.insertionAdapter = new EntityInsertionAdapter<RegistryEntry>(database) {
            @Override
            public String createQuery() {
                // A zero id becomes NULL through nullif, so the database picks the id. OR REPLACE
                // deletes any existing row that conflicts on a key or uniqueness constraint and
                // writes the new one, so insert also acts as an upsert.
                return "INSERT OR REPLACE INTO `common_registry_settings` (`id`,`registry_key`,`registry_value`) VALUES (nullif(?, 0),?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, RegistryEntry value) {
                stmt.bindLong(1, value.getId());
                if (value.getKey() == null) {
                    stmt.bindNull(2);
                } else {
                    stmt.bindString(2, value.getKey());
                }
                if (value.getValue() == null) {
                    stmt.bindNull(3);
                } else {
                    stmt.bindString(3, value.getValue());
                }
            }
        };
        this.updateAdapter = new EntityDeletionOrUpdateAdapter<RegistryEntry>(database) {
            @Override
            public String createQuery() {
                return "UPDATE OR ABORT `common_registry_settings` SET `id` = ?,`registry_key` = ?,`registry_value` = ? WHERE `id` = ?";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, RegistryEntry value) {
                stmt.bindLong(1, value.getId());
                if (value.getKey() == null) {
                    stmt.bindNull(2);
                } else {
                    stmt.bindString(2, value.getKey());
                }
                if (value.getValue() == null) {
                    stmt.bindNull(3);
                } else {
                    stmt.bindString(3, value.getValue());
                }
                // The fourth slot selects the row; an entry whose id matches no row changes
                // nothing and raises no error.
                stmt.bindLong(4, value.getId());
            }
        };
    }

    // Empty because the entry's fields map directly to integer and text columns.
    public static List<Class<?>> getRequiredConverters() {
        return Collections.emptyList();
    }

    // Returns the first row whose key equals key, or null when none matches. A null key never
    // matches, because registry_key=NULL is never true in SQL. With duplicate keys, which row
    // comes first is not fixed, since the query has no ORDER BY.
    @Override
    public RegistryEntry getByKey(String key) {
        final String _sql = "SELECT  * FROM common_registry_settings WHERE registry_key=?";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        int _argIndex = 1;
        if (key == null) {
            _statement.bindNull(_argIndex);
        } else {
            _statement.bindString(_argIndex, key);
        }
        this.database.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(database, _statement, false, null);
        try {
            final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
            final int _cursorIndexOfRegistryKey = CursorUtil.getColumnIndexOrThrow(_cursor, "registry_key");
            final int _cursorIndexOfRegistryValue = CursorUtil.getColumnIndexOrThrow(_cursor, "registry_value");
            final RegistryEntry _result;
            // moveToFirst is false on an empty result, which produces the null return.
            if(_cursor.moveToFirst()) {
                final int _tmpId;
                _tmpId = _cursor.getInt(_cursorIndexOfId);
                final String _tmpRegistryKey;
                if (_cursor.isNull(_cursorIndexOfRegistryKey)) {
                    _tmpRegistryKey = null;
                } else {
                    _tmpRegistryKey = _cursor.getString(_cursorIndexOfRegistryKey);
                }
                final String _tmpRegistryValue;
                if (_cursor.isNull(_cursorIndexOfRegistryValue)) {
                    _tmpRegistryValue = null;
                } else {
                    _tmpRegistryValue = _cursor.getString(_cursorIndexOfRegistryValue);
                }
                _result = new RegistryEntry(_tmpId,_tmpRegistryKey,_tmpRegistryValue);
            } else {
                _result = null;
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    // Applies every entry's UPDATE inside one transaction. An empty array commits with no change,
    // and a conflict that aborts one statement rolls back the earlier ones too.
    @Override
    public void update(RegistryEntry... settings) {
        database.assertNotSuspendingTransaction();
        database.beginTransaction();
        try {
            updateAdapter.handleMultiple(settings);
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    // Inserts all entries in one transaction, in array order, so a later entry that conflicts with
    // an earlier one replaces it.
    @Override
    public void insert(RegistryEntry... settings) {
        database.assertNotSuspendingTransaction();
        database.beginTransaction();
        try {
            insertionAdapter.insert(settings);
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    // Reads the whole table once, in no guaranteed order; an empty table gives an empty list.
    @Override
    public List<RegistryEntry> getAll() {
        final String _sql = "SELECT * FROM common_registry_settings";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        this.database.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(database, _statement, false, null);
        try {
            final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
            final int _cursorIndexOfRegistryKey = CursorUtil.getColumnIndexOrThrow(_cursor, "registry_key");
            final int _cursorIndexOfRegistryValue = CursorUtil.getColumnIndexOrThrow(_cursor, "registry_value");
            final List<RegistryEntry> _result = new ArrayList<RegistryEntry>(_cursor.getCount());
            while (_cursor.moveToNext()) {
                final RegistryEntry _item;
                final int _tmpId;
                _tmpId = _cursor.getInt(_cursorIndexOfId);
                final String _tmpRegistryKey;
                if (_cursor.isNull(_cursorIndexOfRegistryKey)) {
                    _tmpRegistryKey = null;
                } else {
                    _tmpRegistryKey = _cursor.getString(_cursorIndexOfRegistryKey);
                }
                final String _tmpRegistryValue;
                if (_cursor.isNull(_cursorIndexOfRegistryValue)) {
                    _tmpRegistryValue = null;
                } else {
                    _tmpRegistryValue = _cursor.getString(_cursorIndexOfRegistryValue);
                }
                _item = new RegistryEntry(_tmpId,_tmpRegistryKey,_tmpRegistryValue);
                _result.add(_item);
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    // Builds a Flow that runs the callable when collected and again each time Room reports that
    // common_registry_settings changed. false means the query is not wrapped in a transaction.
    @Override
    public kotlinx.coroutines.flow.Flow<List<RegistryEntry>> observeAll() {
        final String _sql = "SELECT * FROM common_registry_settings";
        // Acquired once and shared by every rerun of the callable, so it cannot be released after
        // each query the way the blocking reads release theirs.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        return CoroutinesRoom.createFlow(database, false, new String[]{"common_registry_settings"}, new Callable<List<RegistryEntry>>() {
            @Override
            public List<RegistryEntry> call() throws Exception {
                // Only the cursor is closed after each run; the pooled query stays bound for the
                // next emission.
                final Cursor _cursor = DBUtil.query(database, _statement, false, null);
                try {
                    final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
                    final int _cursorIndexOfRegistryKey = CursorUtil.getColumnIndexOrThrow(_cursor, "registry_key");
                    final int _cursorIndexOfRegistryValue = CursorUtil.getColumnIndexOrThrow(_cursor, "registry_value");
                    final List<RegistryEntry> _result = new ArrayList<RegistryEntry>(_cursor.getCount());
                    while (_cursor.moveToNext()) {
                        final RegistryEntry _item;
                        final int _tmpId;
                        _tmpId = _cursor.getInt(_cursorIndexOfId);
                        final String _tmpRegistryKey;
                        if (_cursor.isNull(_cursorIndexOfRegistryKey)) {
                            _tmpRegistryKey = null;
                        } else {
                            _tmpRegistryKey = _cursor.getString(_cursorIndexOfRegistryKey);
                        }
                        final String _tmpRegistryValue;
                        if (_cursor.isNull(_cursorIndexOfRegistryValue)) {
                            _tmpRegistryValue = null;
                        } else {
                            _tmpRegistryValue = _cursor.getString(_cursorIndexOfRegistryValue);
                        }
                        _item = new RegistryEntry(_tmpId,_tmpRegistryKey,_tmpRegistryValue);
                        _result.add(_item);
                    }
                    return _result;
                } finally {
                    _cursor.close();
                }
            }

            // Returns the shared query to the pool only when this callable object is finalized by
            // the garbage collector.
            @Override
            protected void finalize() {
                _statement.release();
            }
        });
    }
}
