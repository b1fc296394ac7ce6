package com.sl.whale.songchoose.db.persistence;

import android.arch.persistence.db.SupportSQLiteStatement;
import android.arch.persistence.room.EntityDeletionOrUpdateAdapter;
import android.arch.persistence.room.EntityInsertionAdapter;
import android.arch.persistence.room.RoomDatabase;
import android.arch.persistence.room.RoomSQLiteQuery;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

/**
 * Maps WhaleOrderedSong objects to rows of the `orderedsong` table, in the form Room generates
 * for WhaleOrderedSongDao.
 */
public class WhaleOrderedSongDao_Impl implements WhaleOrderedSongDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter __insertionAdapterOfWhaleOrderedSong;

  private final EntityDeletionOrUpdateAdapter __deletionAdapterOfWhaleOrderedSong;

  public WhaleOrderedSongDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfWhaleOrderedSong = new EntityInsertionAdapter<WhaleOrderedSong>(__db) {
      @Override
      public String createQuery() {
        return "INSERT OR REPLACE INTO `orderedsong`(`id`,`title`,`cover`,`time`) VALUES (?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, WhaleOrderedSong value) {
        stmt.bindLong(1, value.getId());
        if (value.getTitle() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getTitle());
        }
        if (value.getCover() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getCover());
        }
        stmt.bindLong(4, value.getTime());
      }
    };
    this.__deletionAdapterOfWhaleOrderedSong = new EntityDeletionOrUpdateAdapter<WhaleOrderedSong>(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM `orderedsong` WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, WhaleOrderedSong value) {
        stmt.bindLong(1, value.getId());
      }
    };
  }

  @Override
  public long insert(final WhaleOrderedSong orderedSong) {
    __db.beginTransaction();
    try {
      long _result = __insertionAdapterOfWhaleOrderedSong.insertAndReturnId(orderedSong);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public int delete(final WhaleOrderedSong song) {
    int _total = 0;
    __db.beginTransaction();
    try {
      _total +=__deletionAdapterOfWhaleOrderedSong.handle(song);
      __db.setTransactionSuccessful();
      return _total;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public List<WhaleOrderedSong> getAll() {
    final String _sql = "SELECT * FROM orderedsong order by time desc";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    return __readAll(_statement);
  }

  @Override
  public WhaleOrderedSong getOrderedSongById(long id) {
    final String _sql = "select * from orderedsong where id = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, id);
    final List<WhaleOrderedSong> _result = __readAll(_statement);
    return _result.isEmpty() ? null : _result.get(0);
  }

  @Override
  public List<WhaleOrderedSong> getOrderedSongByPage(int start, int size) {
    final String _sql = "SELECT * FROM orderedsong order by time desc limit ? , ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, start);
    _argIndex = 2;
    _statement.bindLong(_argIndex, size);
    return __readAll(_statement);
  }

  private List<WhaleOrderedSong> __readAll(final RoomSQLiteQuery _statement) {
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
      final int _cursorIndexOfTitle = _cursor.getColumnIndexOrThrow("title");
      final int _cursorIndexOfCover = _cursor.getColumnIndexOrThrow("cover");
      final int _cursorIndexOfTime = _cursor.getColumnIndexOrThrow("time");
      final List<WhaleOrderedSong> _result = new ArrayList<WhaleOrderedSong>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final WhaleOrderedSong _item;
        final long _tmpId;
        _tmpId = _cursor.getLong(_cursorIndexOfId);
        final String _tmpTitle;
        _tmpTitle = _cursor.getString(_cursorIndexOfTitle);
        final String _tmpCover;
        _tmpCover = _cursor.getString(_cursorIndexOfCover);
        final long _tmpTime;
        _tmpTime = _cursor.getLong(_cursorIndexOfTime);
        _item = new WhaleOrderedSong(_tmpId,_tmpTitle,_tmpCover,_tmpTime);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }
}
