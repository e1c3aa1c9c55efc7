/*
 * Implements FeedDao with Room over the Feed table, whose rows hold a slug, a response string and
 * a last_load long. The constructor builds two prepared adapters once. Inserts use INSERT OR
 * ABORT, so a row that breaks a table constraint makes the insert fail, and deletes match on slug
 * alone. Each write runs in its own transaction, which is always ended in finally and marked
 * successful only if the adapter call returned. Reads take a pooled query, map cursor columns by
 * name into new Feed objects, and close the cursor and release the query in finally.
 */
package com.bradabex.ttb.codebase.room;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("unchecked")
public final class FeedDao_Impl implements FeedDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<Feed> __insertionAdapterOfFeed;

  private final EntityDeletionOrUpdateAdapter<Feed> __deletionAdapterOfFeed;

  public FeedDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfFeed = new EntityInsertionAdapter<Feed>(__db) {
      @Override
      public String createQuery() {
        // Placeholders 1 to 3 follow the bind order below: slug, response, last_load.
        return "INSERT OR ABORT INTO `Feed` (`slug`,`response`,`last_load`) VALUES (?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Feed value) {
        // A null string field binds SQL NULL explicitly; last_load is a primitive long, so it is
        // always bound as a number.
        if (value.getSlug() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getSlug());
        }
        if (value.getResponse() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getResponse());
        }
        stmt.bindLong(3, value.getLastLoad());
      }
    };
    this.__deletionAdapterOfFeed = new EntityDeletionOrUpdateAdapter<Feed>(__db) {
      @Override
      public String createQuery() {
        // Only the slug picks the row, so the response and last_load of the passed feed play no
        // part in the delete.
        return "DELETE FROM `Feed` WHERE `slug` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Feed value) {
        if (value.getSlug() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getSlug());
        }
      }
    };
  }

  @Override
  public void insertAll(final Feed... feeds) {
    // These are blocking calls; the assert rejects a call made from inside a suspending
    // transaction before a plain one is started.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // All feeds go in one transaction. If any insert throws, setTransactionSuccessful is skipped
      // and endTransaction rolls back the rows already inserted.
      __insertionAdapterOfFeed.insert(feeds);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete(final Feed feed) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Runs the DELETE bound to this feed's slug; a slug with no matching row deletes nothing and
      // does not throw.
      __deletionAdapterOfFeed.handle(feed);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public List<Feed> getAll() {
    final String _sql = "SELECT * FROM feed";
    // No arguments. The query comes from a shared pool, so it must be released, which the finally
    // block does even when mapping throws.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfSlug = CursorUtil.getColumnIndexOrThrow(_cursor, "slug");
      final int _cursorIndexOfResponse = CursorUtil.getColumnIndexOrThrow(_cursor, "response");
      final int _cursorIndexOfLastLoad = CursorUtil.getColumnIndexOrThrow(_cursor, "last_load");
      // Capacity is taken from the row count; an empty table gives an empty list, never null.
      final List<Feed> _result = new ArrayList<Feed>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final Feed _item;
        final String _tmpSlug;
        _tmpSlug = _cursor.getString(_cursorIndexOfSlug);
        final String _tmpResponse;
        _tmpResponse = _cursor.getString(_cursorIndexOfResponse);
        final long _tmpLastLoad;
        _tmpLastLoad = _cursor.getLong(_cursorIndexOfLastLoad);
        _item = new Feed(_tmpSlug,_tmpResponse,_tmpLastLoad);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public Feed findBySlug(final String slug) {
    final String _sql = "SELECT * FROM feed WHERE slug = ? LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // A null slug binds NULL. = NULL matches no row, so the result is null.
    if (slug == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, slug);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfSlug = CursorUtil.getColumnIndexOrThrow(_cursor, "slug");
      final int _cursorIndexOfResponse = CursorUtil.getColumnIndexOrThrow(_cursor, "response");
      final int _cursorIndexOfLastLoad = CursorUtil.getColumnIndexOrThrow(_cursor, "last_load");
      final Feed _result;
      // With LIMIT 1 there is at most one row. If moveToFirst finds none, the method returns null.
      if(_cursor.moveToFirst()) {
        final String _tmpSlug;
        _tmpSlug = _cursor.getString(_cursorIndexOfSlug);
        final String _tmpResponse;
        _tmpResponse = _cursor.getString(_cursorIndexOfResponse);
        final long _tmpLastLoad;
        _tmpLastLoad = _cursor.getLong(_cursorIndexOfLastLoad);
        _result = new Feed(_tmpSlug,_tmpResponse,_tmpLastLoad);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }
}
