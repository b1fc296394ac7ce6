/*
 * Stores and loads rows of the `draft` SQLite table through Android Room. WhaleDraft objects are
 * written by an insert, delete or update adapter, and they are read back by three cursor queries.
 * The constructor builds the three adapters once on the shared RoomDatabase. Each write method
 * wraps a single adapter call in a transaction, so a failure rolls it back. Each read method
 * acquires a pooled RoomSQLiteQuery, binds its arguments, maps all 31 columns of each row into a
 * new WhaleDraft by column name, and then closes the cursor and releases the statement. The column
 * order in the SQL strings, the bind positions and the WhaleDraft constructor arguments must all
 * stay in step when a field is added or removed.
 */
package com.sl.whale.songchoose.db.persistence;

import android.arch.persistence.db.SupportSQLiteStatement;
import android.arch.persistence.room.RoomDatabase;
import android.arch.persistence.room.EntityDeletionOrUpdateAdapter;
import android.arch.persistence.room.EntityInsertionAdapter;
import android.arch.persistence.room.RoomSQLiteQuery;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

/**
 * The only state is the database handle and three adapters, all set in the constructor and never
 * reassigned. Each method call works on its own cursor, query or adapter statement, and no results
 * are cached between calls.
 */
public class WhaleDraftDao_Impl implements WhaleDraftDao {
  /**
   * Every adapter and query runs against this database. It also provides the beginTransaction,
   * setTransactionSuccessful and endTransaction calls that insert, delete and update use.
   */
  private final RoomDatabase __db;

  /**
   * Writes one complete row for each insertAndReturnId call. The insert method reuses the same
   * adapter instance, so its prepared statement can be shared between calls instead of being
   * rebuilt each time.
   */
  private final EntityInsertionAdapter __insertionAdapterOfWhaleDraft;

  /**
   * Removes the row whose id equals the draft's id. No other field of the draft passed in has any
   * effect on which row is deleted.
   */
  private final EntityDeletionOrUpdateAdapter __deletionAdapterOfWhaleDraft;

  /**
   * Rewrites all 31 columns of the row whose id equals the draft's id. Whatever the draft holds
   * overwrites the stored values, including null text fields.
   */
  private final EntityDeletionOrUpdateAdapter __updateAdapterOfWhaleDraft;

  /**
   * The three adapters take the same database, so their statements and the transactions opened by
   * the write methods run on one connection source.
   */
  public WhaleDraftDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    // The insert adapter pairs the SQL below with a bind method that fills placeholders 1 to 31
    // from the draft's getters.
    this.__insertionAdapterOfWhaleDraft = new EntityInsertionAdapter<WhaleDraft>(__db) {
      @Override
      public String createQuery() {
        // The column list fixes placeholder positions 1 to 31, and the bind method below must
        // follow the same order. With OR ABORT, a constraint conflict such as an id that already
        // exists makes the statement throw instead of replacing the row.
        return "INSERT OR ABORT INTO `draft`(`id`,`songId`,`songCover`,`songName`,`mHeadSet`,`mSingMode`,`mPureVoiceTime`,`mPureVoiceBeginTime`,`mPureVoiceEndTime`,`mMergedFilePath`,`mAccompanyPath`,`mOriginPath`,`mLyricPath`,`mAccompanyPcmPath`,`mVocalPcmPath`,`mVocalEncodePath`,`mRecorderSampleRate`,`effectType`,`accompanyVolume`,`vocalVolume`,`vocalOffset`,`trace_id`,`bucket`,`refer`,`time`,`bgId`,`vocalGain`,`bgMoviePath`,`recordMode`,`duetPitchLevel`,`materialObjPath`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, WhaleDraft value) {
        // The id is bound exactly as the draft holds it and is never bound as null. The new row
        // therefore takes that id, and a duplicate id triggers the ABORT described above.
        stmt.bindLong(1, value.getId());
        stmt.bindLong(2, value.getSongId());
        // Each nullable text column binds SQL NULL explicitly, because Android's SQLite binding
        // rejects a null String passed to bindString. A missing cover or name is stored as NULL,
        // not as text.
        if (value.getSongCover() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getSongCover());
        }
        if (value.getSongName() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getSongName());
        }
        // The boolean is stored as an integer, 1 for true and 0 for false. The readers turn it
        // back into a boolean with a nonzero test.
        final int _tmp = value.getMHeadSet() ? 1 : 0;
        stmt.bindLong(5, _tmp);
        stmt.bindLong(6, value.getMSingMode());
        stmt.bindLong(7, value.getMPureVoiceTime());
        stmt.bindLong(8, value.getMPureVoiceBeginTime());
        stmt.bindLong(9, value.getMPureVoiceEndTime());
        if (value.getMMergedFilePath() == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindString(10, value.getMMergedFilePath());
        }
        if (value.getMAccompanyPath() == null) {
          stmt.bindNull(11);
        } else {
          stmt.bindString(11, value.getMAccompanyPath());
        }
        if (value.getMOriginPath() == null) {
          stmt.bindNull(12);
        } else {
          stmt.bindString(12, value.getMOriginPath());
        }
        if (value.getMLyricPath() == null) {
          stmt.bindNull(13);
        } else {
          stmt.bindString(13, value.getMLyricPath());
        }
        if (value.getMAccompanyPcmPath() == null) {
          stmt.bindNull(14);
        } else {
          stmt.bindString(14, value.getMAccompanyPcmPath());
        }
        if (value.getMVocalPcmPath() == null) {
          stmt.bindNull(15);
        } else {
          stmt.bindString(15, value.getMVocalPcmPath());
        }
        if (value.getMVocalEncodePath() == null) {
          stmt.bindNull(16);
        } else {
          stmt.bindString(16, value.getMVocalEncodePath());
        }
        // Integer fields bind through bindLong. Int values widen without loss, and reading them
        // back with getInt returns the same number.
        stmt.bindLong(17, value.getMRecorderSampleRate());
        stmt.bindLong(18, value.getEffectType());
        // Float volumes widen to double for binding. Reading them back with getFloat narrows them
        // to the same float, so a value such as 0.8f round-trips unchanged.
        stmt.bindDouble(19, value.getAccompanyVolume());
        stmt.bindDouble(20, value.getVocalVolume());
        stmt.bindLong(21, value.getVocalOffset());
        if (value.getTraceID() == null) {
          stmt.bindNull(22);
        } else {
          stmt.bindString(22, value.getTraceID());
        }
        if (value.getBucket() == null) {
          stmt.bindNull(23);
        } else {
          stmt.bindString(23, value.getBucket());
        }
        if (value.getRefer() == null) {
          stmt.bindNull(24);
        } else {
          stmt.bindString(24, value.getRefer());
        }
        // time is the column that getDraftByPage and getAll sort on in descending order, so larger
        // values are listed first.
        stmt.bindLong(25, value.getTime());
        stmt.bindLong(26, value.getBgId());
        stmt.bindDouble(27, value.getVocalGain());
        if (value.getBgMoviePath() == null) {
          stmt.bindNull(28);
        } else {
          stmt.bindString(28, value.getBgMoviePath());
        }
        if (value.getRecordMode() == null) {
          stmt.bindNull(29);
        } else {
          stmt.bindString(29, value.getRecordMode());
        }
        // Placeholder 30 of 31. The last bind must land on position 31 to match the 31 columns
        // named in the INSERT.
        stmt.bindLong(30, value.getDuetPitchLevel());
        if (value.getMaterialObjPath() == null) {
          stmt.bindNull(31);
        } else {
          stmt.bindString(31, value.getMaterialObjPath());
        }
      }
    };
    // The delete adapter binds only the key. Its handle call returns the number of rows that
    // SQLite reports as deleted.
    this.__deletionAdapterOfWhaleDraft = new EntityDeletionOrUpdateAdapter<WhaleDraft>(__db) {
      @Override
      public String createQuery() {
        // If no row has that id, nothing is removed and handle reports 0 rows rather than failing.
        return "DELETE FROM `draft` WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, WhaleDraft value) {
        stmt.bindLong(1, value.getId());
      }
    };
    // The update adapter repeats the insert bindings and then adds the key for the WHERE clause.
    this.__updateAdapterOfWhaleDraft = new EntityDeletionOrUpdateAdapter<WhaleDraft>(__db) {
      @Override
      public String createQuery() {
        // The statement has 32 placeholders. Positions 1 to 31 set the columns in the same order
        // as the INSERT, and position 32 is the WHERE id. Both id positions receive the same getId
        // value, so an update rewrites a row in place and never moves it to another id.
        return "UPDATE OR ABORT `draft` SET `id` = ?,`songId` = ?,`songCover` = ?,`songName` = ?,`mHeadSet` = ?,`mSingMode` = ?,`mPureVoiceTime` = ?,`mPureVoiceBeginTime` = ?,`mPureVoiceEndTime` = ?,`mMergedFilePath` = ?,`mAccompanyPath` = ?,`mOriginPath` = ?,`mLyricPath` = ?,`mAccompanyPcmPath` = ?,`mVocalPcmPath` = ?,`mVocalEncodePath` = ?,`mRecorderSampleRate` = ?,`effectType` = ?,`accompanyVolume` = ?,`vocalVolume` = ?,`vocalOffset` = ?,`trace_id` = ?,`bucket` = ?,`refer` = ?,`time` = ?,`bgId` = ?,`vocalGain` = ?,`bgMoviePath` = ?,`recordMode` = ?,`duetPitchLevel` = ?,`materialObjPath` = ? WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, WhaleDraft value) {
        // Positions 1 to 31 here are the same as in the insert adapter's bind. A column change has
        // to be made in both places, or the update will write values into the wrong columns.
        stmt.bindLong(1, value.getId());
        stmt.bindLong(2, value.getSongId());
        if (value.getSongCover() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getSongCover());
        }
        if (value.getSongName() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getSongName());
        }
        // The boolean is again written as 1 or 0, so updated rows keep the encoding that the
        // readers expect.
        final int _tmp = value.getMHeadSet() ? 1 : 0;
        stmt.bindLong(5, _tmp);
        stmt.bindLong(6, value.getMSingMode());
        stmt.bindLong(7, value.getMPureVoiceTime());
        stmt.bindLong(8, value.getMPureVoiceBeginTime());
        stmt.bindLong(9, value.getMPureVoiceEndTime());
        if (value.getMMergedFilePath() == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindString(10, value.getMMergedFilePath());
        }
        if (value.getMAccompanyPath() == null) {
          stmt.bindNull(11);
        } else {
          stmt.bindString(11, value.getMAccompanyPath());
        }
        if (value.getMOriginPath() == null) {
          stmt.bindNull(12);
        } else {
          stmt.bindString(12, value.getMOriginPath());
        }
        if (value.getMLyricPath() == null) {
          stmt.bindNull(13);
        } else {
          stmt.bindString(13, value.getMLyricPath());
        }
        if (value.getMAccompanyPcmPath() == null) {
          stmt.bindNull(14);
        } else {
          stmt.bindString(14, value.getMAccompanyPcmPath());
        }
        if (value.getMVocalPcmPath() == null) {
          stmt.bindNull(15);
        } else {
          stmt.bindString(15, value.getMVocalPcmPath());
        }
        if (value.getMVocalEncodePath() == null) {
          stmt.bindNull(16);
        } else {
          stmt.bindString(16, value.getMVocalEncodePath());
        }
        stmt.bindLong(17, value.getMRecorderSampleRate());
        stmt.bindLong(18, value.getEffectType());
        stmt.bindDouble(19, value.getAccompanyVolume());
        stmt.bindDouble(20, value.getVocalVolume());
        stmt.bindLong(21, value.getVocalOffset());
        if (value.getTraceID() == null) {
          stmt.bindNull(22);
        } else {
          stmt.bindString(22, value.getTraceID());
        }
        if (value.getBucket() == null) {
          stmt.bindNull(23);
        } else {
          stmt.bindString(23, value.getBucket());
        }
        if (value.getRefer() == null) {
          stmt.bindNull(24);
        } else {
          stmt.bindString(24, value.getRefer());
        }
        stmt.bindLong(25, value.getTime());
        stmt.bindLong(26, value.getBgId());
        stmt.bindDouble(27, value.getVocalGain());
        if (value.getBgMoviePath() == null) {
          stmt.bindNull(28);
        } else {
          stmt.bindString(28, value.getBgMoviePath());
        }
        if (value.getRecordMode() == null) {
          stmt.bindNull(29);
        } else {
          stmt.bindString(29, value.getRecordMode());
        }
        stmt.bindLong(30, value.getDuetPitchLevel());
        if (value.getMaterialObjPath() == null) {
          stmt.bindNull(31);
        } else {
          stmt.bindString(31, value.getMaterialObjPath());
        }
        // This is the WHERE key. A draft whose id matches no row changes nothing, and handle then
        // returns 0.
        stmt.bindLong(32, value.getId());
      }
    };
  }

  /**
   * Returns the SQLite rowid of the new row, as given by insertAndReturnId. If the insert throws,
   * for example on an OR ABORT conflict, setTransactionSuccessful is skipped, endTransaction rolls
   * the write back, and the exception reaches the caller.
   */
  @Override
  public long insert(final WhaleDraft whaleDraft) {
    __db.beginTransaction();
    try {
      long _result = __insertionAdapterOfWhaleDraft.insertAndReturnId(whaleDraft);
      // Marking success must come after the write and before endTransaction. Without this call,
      // endTransaction would roll back even a successful insert.
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      // Runs on both success and failure, so the transaction is always closed. It commits only
      // when it was marked successful above.
      __db.endTransaction();
    }
  }

  /**
   * Returns the count reported by the delete adapter, which is 0 when no stored row has the
   * draft's id. Like the other writes, it runs inside its own transaction.
   */
  @Override
  public int delete(final WhaleDraft whaleDraft) {
    // The accumulator starts at 0 and takes the single count returned by handle.
    int _total = 0;
    __db.beginTransaction();
    try {
      // The count comes from the adapter's DELETE ... WHERE id = ? for the draft's id.
      _total +=__deletionAdapterOfWhaleDraft.handle(whaleDraft);
      __db.setTransactionSuccessful();
      return _total;
    } finally {
      __db.endTransaction();
    }
  }

  /**
   * Returns the number of rows changed. A result of 0 means no row had the draft's id, and this
   * method does not report it as an error.
   */
  @Override
  public int update(final WhaleDraft whaleDraft) {
    int _total = 0;
    __db.beginTransaction();
    try {
      // If the UPDATE throws, for example on an OR ABORT constraint conflict, the transaction is
      // never marked successful and it rolls back in finally.
      _total +=__updateAdapterOfWhaleDraft.handle(whaleDraft);
      __db.setTransactionSuccessful();
      return _total;
    } finally {
      __db.endTransaction();
    }
  }

  /**
   * Returns one page of drafts, newest first. SQLite reads "LIMIT a , b" as offset a and count b,
   * so start is the number of rows skipped and limit is the page size. For example, start 20 with
   * limit 10 returns the 21st to the 30th newest drafts. A start past the end gives an empty list,
   * never null.
   */
  @Override
  public List<WhaleDraft> getDraftByPage(int start, int limit) {
    final String _sql = "SELECT * FROM draft order by time desc limit ? , ?";
    // Takes a pooled query with room for two arguments. It must be released after use, which the
    // finally block does.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    // Argument 1 is the offset, so start 0 begins at the newest draft.
    _statement.bindLong(_argIndex, start);
    _argIndex = 2;
    // Argument 2 is the row count. A negative value removes SQLite's upper bound, and 0 returns no
    // rows.
    _statement.bindLong(_argIndex, limit);
    // The query runs directly on the database with no transaction around it, and the resulting
    // cursor must be closed in finally.
    final Cursor _cursor = __db.query(_statement);
    try {
      // Each column is looked up by name once, before the loop, so the column order of SELECT *
      // does not matter. A column missing from the table makes getColumnIndexOrThrow throw
      // IllegalArgumentException here, before any row is read.
      final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
      final int _cursorIndexOfSongId = _cursor.getColumnIndexOrThrow("songId");
      final int _cursorIndexOfSongCover = _cursor.getColumnIndexOrThrow("songCover");
      final int _cursorIndexOfSongName = _cursor.getColumnIndexOrThrow("songName");
      final int _cursorIndexOfMHeadSet = _cursor.getColumnIndexOrThrow("mHeadSet");
      final int _cursorIndexOfMSingMode = _cursor.getColumnIndexOrThrow("mSingMode");
      final int _cursorIndexOfMPureVoiceTime = _cursor.getColumnIndexOrThrow("mPureVoiceTime");
      final int _cursorIndexOfMPureVoiceBeginTime = _cursor.getColumnIndexOrThrow("mPureVoiceBeginTime");
      final int _cursorIndexOfMPureVoiceEndTime = _cursor.getColumnIndexOrThrow("mPureVoiceEndTime");
      final int _cursorIndexOfMMergedFilePath = _cursor.getColumnIndexOrThrow("mMergedFilePath");
      final int _cursorIndexOfMAccompanyPath = _cursor.getColumnIndexOrThrow("mAccompanyPath");
      final int _cursorIndexOfMOriginPath = _cursor.getColumnIndexOrThrow("mOriginPath");
      final int _cursorIndexOfMLyricPath = _cursor.getColumnIndexOrThrow("mLyricPath");
      final int _cursorIndexOfMAccompanyPcmPath = _cursor.getColumnIndexOrThrow("mAccompanyPcmPath");
      final int _cursorIndexOfMVocalPcmPath = _cursor.getColumnIndexOrThrow("mVocalPcmPath");
      final int _cursorIndexOfMVocalEncodePath = _cursor.getColumnIndexOrThrow("mVocalEncodePath");
      final int _cursorIndexOfMRecorderSampleRate = _cursor.getColumnIndexOrThrow("mRecorderSampleRate");
      final int _cursorIndexOfEffectType = _cursor.getColumnIndexOrThrow("effectType");
      final int _cursorIndexOfAccompanyVolume = _cursor.getColumnIndexOrThrow("accompanyVolume");
      final int _cursorIndexOfVocalVolume = _cursor.getColumnIndexOrThrow("vocalVolume");
      final int _cursorIndexOfVocalOffset = _cursor.getColumnIndexOrThrow("vocalOffset");
      final int _cursorIndexOfTraceID = _cursor.getColumnIndexOrThrow("trace_id");
      final int _cursorIndexOfBucket = _cursor.getColumnIndexOrThrow("bucket");
      final int _cursorIndexOfRefer = _cursor.getColumnIndexOrThrow("refer");
      final int _cursorIndexOfTime = _cursor.getColumnIndexOrThrow("time");
      final int _cursorIndexOfBgId = _cursor.getColumnIndexOrThrow("bgId");
      final int _cursorIndexOfVocalGain = _cursor.getColumnIndexOrThrow("vocalGain");
      final int _cursorIndexOfBgMoviePath = _cursor.getColumnIndexOrThrow("bgMoviePath");
      final int _cursorIndexOfRecordMode = _cursor.getColumnIndexOrThrow("recordMode");
      final int _cursorIndexOfDuetPitchLevel = _cursor.getColumnIndexOrThrow("duetPitchLevel");
      final int _cursorIndexOfMaterialObjPath = _cursor.getColumnIndexOrThrow("materialObjPath");
      // The initial capacity comes from getCount, so the list does not need to grow. Items are
      // added in cursor order, which is descending time, and rows with equal time have no fixed
      // order.
      final List<WhaleDraft> _result = new ArrayList<WhaleDraft>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final WhaleDraft _item;
        final long _tmpId;
        _tmpId = _cursor.getLong(_cursorIndexOfId);
        final long _tmpSongId;
        _tmpSongId = _cursor.getLong(_cursorIndexOfSongId);
        final String _tmpSongCover;
        // getString returns null for a NULL column, so nullable text fields come back exactly as
        // the adapters stored them.
        _tmpSongCover = _cursor.getString(_cursorIndexOfSongCover);
        final String _tmpSongName;
        _tmpSongName = _cursor.getString(_cursorIndexOfSongName);
        final boolean _tmpMHeadSet;
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfMHeadSet);
        // Any nonzero integer reads as true, which matches the 1 or 0 that the adapters write.
        _tmpMHeadSet = _tmp != 0;
        final int _tmpMSingMode;
        _tmpMSingMode = _cursor.getInt(_cursorIndexOfMSingMode);
        final long _tmpMPureVoiceTime;
        _tmpMPureVoiceTime = _cursor.getLong(_cursorIndexOfMPureVoiceTime);
        final long _tmpMPureVoiceBeginTime;
        _tmpMPureVoiceBeginTime = _cursor.getLong(_cursorIndexOfMPureVoiceBeginTime);
        final long _tmpMPureVoiceEndTime;
        _tmpMPureVoiceEndTime = _cursor.getLong(_cursorIndexOfMPureVoiceEndTime);
        final String _tmpMMergedFilePath;
        _tmpMMergedFilePath = _cursor.getString(_cursorIndexOfMMergedFilePath);
        final String _tmpMAccompanyPath;
        _tmpMAccompanyPath = _cursor.getString(_cursorIndexOfMAccompanyPath);
        final String _tmpMOriginPath;
        _tmpMOriginPath = _cursor.getString(_cursorIndexOfMOriginPath);
        final String _tmpMLyricPath;
        _tmpMLyricPath = _cursor.getString(_cursorIndexOfMLyricPath);
        final String _tmpMAccompanyPcmPath;
        _tmpMAccompanyPcmPath = _cursor.getString(_cursorIndexOfMAccompanyPcmPath);
        final String _tmpMVocalPcmPath;
        _tmpMVocalPcmPath = _cursor.getString(_cursorIndexOfMVocalPcmPath);
        final String _tmpMVocalEncodePath;
        _tmpMVocalEncodePath = _cursor.getString(_cursorIndexOfMVocalEncodePath);
        final int _tmpMRecorderSampleRate;
        _tmpMRecorderSampleRate = _cursor.getInt(_cursorIndexOfMRecorderSampleRate);
        final int _tmpEffectType;
        _tmpEffectType = _cursor.getInt(_cursorIndexOfEffectType);
        final float _tmpAccompanyVolume;
        // getFloat narrows the stored double back to the float that the adapter widened when
        // binding.
        _tmpAccompanyVolume = _cursor.getFloat(_cursorIndexOfAccompanyVolume);
        final float _tmpVocalVolume;
        _tmpVocalVolume = _cursor.getFloat(_cursorIndexOfVocalVolume);
        final long _tmpVocalOffset;
        _tmpVocalOffset = _cursor.getLong(_cursorIndexOfVocalOffset);
        final String _tmpTraceID;
        _tmpTraceID = _cursor.getString(_cursorIndexOfTraceID);
        final String _tmpBucket;
        _tmpBucket = _cursor.getString(_cursorIndexOfBucket);
        final String _tmpRefer;
        _tmpRefer = _cursor.getString(_cursorIndexOfRefer);
        final long _tmpTime;
        _tmpTime = _cursor.getLong(_cursorIndexOfTime);
        final long _tmpBgId;
        _tmpBgId = _cursor.getLong(_cursorIndexOfBgId);
        final float _tmpVocalGain;
        _tmpVocalGain = _cursor.getFloat(_cursorIndexOfVocalGain);
        final String _tmpBgMoviePath;
        _tmpBgMoviePath = _cursor.getString(_cursorIndexOfBgMoviePath);
        final String _tmpRecordMode;
        _tmpRecordMode = _cursor.getString(_cursorIndexOfRecordMode);
        final int _tmpDuetPitchLevel;
        _tmpDuetPitchLevel = _cursor.getInt(_cursorIndexOfDuetPitchLevel);
        final String _tmpMaterialObjPath;
        _tmpMaterialObjPath = _cursor.getString(_cursorIndexOfMaterialObjPath);
        // Arguments must follow the WhaleDraft constructor's parameter order. Many neighbouring
        // parameters share a type, such as the long times and the String paths, so a swap would
        // still compile and silently mix up fields.
        _item = new WhaleDraft(_tmpId,_tmpSongId,_tmpSongCover,_tmpSongName,_tmpMHeadSet,_tmpMSingMode,_tmpMPureVoiceTime,_tmpMPureVoiceBeginTime,_tmpMPureVoiceEndTime,_tmpMMergedFilePath,_tmpMAccompanyPath,_tmpMOriginPath,_tmpMLyricPath,_tmpMAccompanyPcmPath,_tmpMVocalPcmPath,_tmpMVocalEncodePath,_tmpMRecorderSampleRate,_tmpEffectType,_tmpAccompanyVolume,_tmpVocalVolume,_tmpVocalOffset,_tmpTraceID,_tmpBucket,_tmpRefer,_tmpTime,_tmpBgId,_tmpVocalGain,_tmpBgMoviePath,_tmpRecordMode,_tmpDuetPitchLevel,_tmpMaterialObjPath);
        _result.add(_item);
      }
      return _result;
    } finally {
      // The cursor is closed before the statement is returned to the pool. Both steps run even
      // when mapping a row throws.
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Returns the draft with the given id, or null when no row has it. The query and cursor handling
   * follow the same pattern as getDraftByPage.
   */
  @Override
  public WhaleDraft getDraftById(long id) {
    final String _sql = "select * from draft where id = ?";
    // Takes a pooled query with one argument, the id, and releases it in finally.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, id);
    final Cursor _cursor = __db.query(_statement);
    try {
      // Columns are resolved by name, and a missing column throws before any row is read.
      final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
      final int _cursorIndexOfSongId = _cursor.getColumnIndexOrThrow("songId");
      final int _cursorIndexOfSongCover = _cursor.getColumnIndexOrThrow("songCover");
      final int _cursorIndexOfSongName = _cursor.getColumnIndexOrThrow("songName");
      final int _cursorIndexOfMHeadSet = _cursor.getColumnIndexOrThrow("mHeadSet");
      final int _cursorIndexOfMSingMode = _cursor.getColumnIndexOrThrow("mSingMode");
      final int _cursorIndexOfMPureVoiceTime = _cursor.getColumnIndexOrThrow("mPureVoiceTime");
      final int _cursorIndexOfMPureVoiceBeginTime = _cursor.getColumnIndexOrThrow("mPureVoiceBeginTime");
      final int _cursorIndexOfMPureVoiceEndTime = _cursor.getColumnIndexOrThrow("mPureVoiceEndTime");
      final int _cursorIndexOfMMergedFilePath = _cursor.getColumnIndexOrThrow("mMergedFilePath");
      final int _cursorIndexOfMAccompanyPath = _cursor.getColumnIndexOrThrow("mAccompanyPath");
      final int _cursorIndexOfMOriginPath = _cursor.getColumnIndexOrThrow("mOriginPath");
      final int _cursorIndexOfMLyricPath = _cursor.getColumnIndexOrThrow("mLyricPath");
      final int _cursorIndexOfMAccompanyPcmPath = _cursor.getColumnIndexOrThrow("mAccompanyPcmPath");
      final int _cursorIndexOfMVocalPcmPath = _cursor.getColumnIndexOrThrow("mVocalPcmPath");
      final int _cursorIndexOfMVocalEncodePath = _cursor.getColumnIndexOrThrow("mVocalEncodePath");
      final int _cursorIndexOfMRecorderSampleRate = _cursor.getColumnIndexOrThrow("mRecorderSampleRate");
      final int _cursorIndexOfEffectType = _cursor.getColumnIndexOrThrow("effectType");
      final int _cursorIndexOfAccompanyVolume = _cursor.getColumnIndexOrThrow("accompanyVolume");
      final int _cursorIndexOfVocalVolume = _cursor.getColumnIndexOrThrow("vocalVolume");
      final int _cursorIndexOfVocalOffset = _cursor.getColumnIndexOrThrow("vocalOffset");
      final int _cursorIndexOfTraceID = _cursor.getColumnIndexOrThrow("trace_id");
      final int _cursorIndexOfBucket = _cursor.getColumnIndexOrThrow("bucket");
      final int _cursorIndexOfRefer = _cursor.getColumnIndexOrThrow("refer");
      final int _cursorIndexOfTime = _cursor.getColumnIndexOrThrow("time");
      final int _cursorIndexOfBgId = _cursor.getColumnIndexOrThrow("bgId");
      final int _cursorIndexOfVocalGain = _cursor.getColumnIndexOrThrow("vocalGain");
      final int _cursorIndexOfBgMoviePath = _cursor.getColumnIndexOrThrow("bgMoviePath");
      final int _cursorIndexOfRecordMode = _cursor.getColumnIndexOrThrow("recordMode");
      final int _cursorIndexOfDuetPitchLevel = _cursor.getColumnIndexOrThrow("duetPitchLevel");
      final int _cursorIndexOfMaterialObjPath = _cursor.getColumnIndexOrThrow("materialObjPath");
      final WhaleDraft _result;
      // moveToFirst is false for an empty result, which gives null. If several rows matched, only
      // the first would be read.
      if(_cursor.moveToFirst()) {
        final long _tmpId;
        _tmpId = _cursor.getLong(_cursorIndexOfId);
        final long _tmpSongId;
        _tmpSongId = _cursor.getLong(_cursorIndexOfSongId);
        final String _tmpSongCover;
        _tmpSongCover = _cursor.getString(_cursorIndexOfSongCover);
        final String _tmpSongName;
        _tmpSongName = _cursor.getString(_cursorIndexOfSongName);
        final boolean _tmpMHeadSet;
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfMHeadSet);
        // As in the list queries, any nonzero stored value means true.
        _tmpMHeadSet = _tmp != 0;
        final int _tmpMSingMode;
        _tmpMSingMode = _cursor.getInt(_cursorIndexOfMSingMode);
        final long _tmpMPureVoiceTime;
        _tmpMPureVoiceTime = _cursor.getLong(_cursorIndexOfMPureVoiceTime);
        final long _tmpMPureVoiceBeginTime;
        _tmpMPureVoiceBeginTime = _cursor.getLong(_cursorIndexOfMPureVoiceBeginTime);
        final long _tmpMPureVoiceEndTime;
        _tmpMPureVoiceEndTime = _cursor.getLong(_cursorIndexOfMPureVoiceEndTime);
        final String _tmpMMergedFilePath;
        _tmpMMergedFilePath = _cursor.getString(_cursorIndexOfMMergedFilePath);
        final String _tmpMAccompanyPath;
        _tmpMAccompanyPath = _cursor.getString(_cursorIndexOfMAccompanyPath);
        final String _tmpMOriginPath;
        _tmpMOriginPath = _cursor.getString(_cursorIndexOfMOriginPath);
        final String _tmpMLyricPath;
        _tmpMLyricPath = _cursor.getString(_cursorIndexOfMLyricPath);
        final String _tmpMAccompanyPcmPath;
        _tmpMAccompanyPcmPath = _cursor.getString(_cursorIndexOfMAccompanyPcmPath);
        final String _tmpMVocalPcmPath;
        _tmpMVocalPcmPath = _cursor.getString(_cursorIndexOfMVocalPcmPath);
        final String _tmpMVocalEncodePath;
        _tmpMVocalEncodePath = _cursor.getString(_cursorIndexOfMVocalEncodePath);
        final int _tmpMRecorderSampleRate;
        _tmpMRecorderSampleRate = _cursor.getInt(_cursorIndexOfMRecorderSampleRate);
        final int _tmpEffectType;
        _tmpEffectType = _cursor.getInt(_cursorIndexOfEffectType);
        final float _tmpAccompanyVolume;
        _tmpAccompanyVolume = _cursor.getFloat(_cursorIndexOfAccompanyVolume);
        final float _tmpVocalVolume;
        _tmpVocalVolume = _cursor.getFloat(_cursorIndexOfVocalVolume);
        final long _tmpVocalOffset;
        _tmpVocalOffset = _cursor.getLong(_cursorIndexOfVocalOffset);
        final String _tmpTraceID;
        _tmpTraceID = _cursor.getString(_cursorIndexOfTraceID);
        final String _tmpBucket;
        _tmpBucket = _cursor.getString(_cursorIndexOfBucket);
        final String _tmpRefer;
        _tmpRefer = _cursor.getString(_cursorIndexOfRefer);
        final long _tmpTime;
        _tmpTime = _cursor.getLong(_cursorIndexOfTime);
        final long _tmpBgId;
        _tmpBgId = _cursor.getLong(_cursorIndexOfBgId);
        final float _tmpVocalGain;
        _tmpVocalGain = _cursor.getFloat(_cursorIndexOfVocalGain);
        final String _tmpBgMoviePath;
        _tmpBgMoviePath = _cursor.getString(_cursorIndexOfBgMoviePath);
        final String _tmpRecordMode;
        _tmpRecordMode = _cursor.getString(_cursorIndexOfRecordMode);
        final int _tmpDuetPitchLevel;
        _tmpDuetPitchLevel = _cursor.getInt(_cursorIndexOfDuetPitchLevel);
        final String _tmpMaterialObjPath;
        _tmpMaterialObjPath = _cursor.getString(_cursorIndexOfMaterialObjPath);
        // The argument order must match the WhaleDraft constructor, as in getDraftByPage.
        _result = new WhaleDraft(_tmpId,_tmpSongId,_tmpSongCover,_tmpSongName,_tmpMHeadSet,_tmpMSingMode,_tmpMPureVoiceTime,_tmpMPureVoiceBeginTime,_tmpMPureVoiceEndTime,_tmpMMergedFilePath,_tmpMAccompanyPath,_tmpMOriginPath,_tmpMLyricPath,_tmpMAccompanyPcmPath,_tmpMVocalPcmPath,_tmpMVocalEncodePath,_tmpMRecorderSampleRate,_tmpEffectType,_tmpAccompanyVolume,_tmpVocalVolume,_tmpVocalOffset,_tmpTraceID,_tmpBucket,_tmpRefer,_tmpTime,_tmpBgId,_tmpVocalGain,_tmpBgMoviePath,_tmpRecordMode,_tmpDuetPitchLevel,_tmpMaterialObjPath);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      // The cursor is closed and the statement released on every path, including the null result.
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Returns every draft, newest first, with no paging. The list holds one object per row, so its
   * memory grows with the table, and an empty table gives an empty list.
   */
  @Override
  public List<WhaleDraft> getAll() {
    final String _sql = "SELECT * FROM draft order by time desc";
    // With zero arguments there is nothing to bind, but the pooled statement still has to be
    // released in finally.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final Cursor _cursor = __db.query(_statement);
    try {
      // The name lookups are the same as in the other two queries. A renamed column must be
      // changed in all three methods as well as in both adapters.
      final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
      final int _cursorIndexOfSongId = _cursor.getColumnIndexOrThrow("songId");
      final int _cursorIndexOfSongCover = _cursor.getColumnIndexOrThrow("songCover");
      final int _cursorIndexOfSongName = _cursor.getColumnIndexOrThrow("songName");
      final int _cursorIndexOfMHeadSet = _cursor.getColumnIndexOrThrow("mHeadSet");
      final int _cursorIndexOfMSingMode = _cursor.getColumnIndexOrThrow("mSingMode");
      final int _cursorIndexOfMPureVoiceTime = _cursor.getColumnIndexOrThrow("mPureVoiceTime");
      final int _cursorIndexOfMPureVoiceBeginTime = _cursor.getColumnIndexOrThrow("mPureVoiceBeginTime");
      final int _cursorIndexOfMPureVoiceEndTime = _cursor.getColumnIndexOrThrow("mPureVoiceEndTime");
      final int _cursorIndexOfMMergedFilePath = _cursor.getColumnIndexOrThrow("mMergedFilePath");
      final int _cursorIndexOfMAccompanyPath = _cursor.getColumnIndexOrThrow("mAccompanyPath");
      final int _cursorIndexOfMOriginPath = _cursor.getColumnIndexOrThrow("mOriginPath");
      final int _cursorIndexOfMLyricPath = _cursor.getColumnIndexOrThrow("mLyricPath");
      final int _cursorIndexOfMAccompanyPcmPath = _cursor.getColumnIndexOrThrow("mAccompanyPcmPath");
      final int _cursorIndexOfMVocalPcmPath = _cursor.getColumnIndexOrThrow("mVocalPcmPath");
      final int _cursorIndexOfMVocalEncodePath = _cursor.getColumnIndexOrThrow("mVocalEncodePath");
      final int _cursorIndexOfMRecorderSampleRate = _cursor.getColumnIndexOrThrow("mRecorderSampleRate");
      final int _cursorIndexOfEffectType = _cursor.getColumnIndexOrThrow("effectType");
      final int _cursorIndexOfAccompanyVolume = _cursor.getColumnIndexOrThrow("accompanyVolume");
      final int _cursorIndexOfVocalVolume = _cursor.getColumnIndexOrThrow("vocalVolume");
      final int _cursorIndexOfVocalOffset = _cursor.getColumnIndexOrThrow("vocalOffset");
      final int _cursorIndexOfTraceID = _cursor.getColumnIndexOrThrow("trace_id");
      final int _cursorIndexOfBucket = _cursor.getColumnIndexOrThrow("bucket");
      final int _cursorIndexOfRefer = _cursor.getColumnIndexOrThrow("refer");
      final int _cursorIndexOfTime = _cursor.getColumnIndexOrThrow("time");
      final int _cursorIndexOfBgId = _cursor.getColumnIndexOrThrow("bgId");
      final int _cursorIndexOfVocalGain = _cursor.getColumnIndexOrThrow("vocalGain");
      final int _cursorIndexOfBgMoviePath = _cursor.getColumnIndexOrThrow("bgMoviePath");
      final int _cursorIndexOfRecordMode = _cursor.getColumnIndexOrThrow("recordMode");
      final int _cursorIndexOfDuetPitchLevel = _cursor.getColumnIndexOrThrow("duetPitchLevel");
      final int _cursorIndexOfMaterialObjPath = _cursor.getColumnIndexOrThrow("materialObjPath");
      // The list is sized by the row count, and its order is descending time, as in
      // getDraftByPage.
      final List<WhaleDraft> _result = new ArrayList<WhaleDraft>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final WhaleDraft _item;
        final long _tmpId;
        _tmpId = _cursor.getLong(_cursorIndexOfId);
        final long _tmpSongId;
        _tmpSongId = _cursor.getLong(_cursorIndexOfSongId);
        final String _tmpSongCover;
        _tmpSongCover = _cursor.getString(_cursorIndexOfSongCover);
        final String _tmpSongName;
        _tmpSongName = _cursor.getString(_cursorIndexOfSongName);
        final boolean _tmpMHeadSet;
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfMHeadSet);
        // This uses the same nonzero-is-true rule as the other readers.
        _tmpMHeadSet = _tmp != 0;
        final int _tmpMSingMode;
        _tmpMSingMode = _cursor.getInt(_cursorIndexOfMSingMode);
        final long _tmpMPureVoiceTime;
        _tmpMPureVoiceTime = _cursor.getLong(_cursorIndexOfMPureVoiceTime);
        final long _tmpMPureVoiceBeginTime;
        _tmpMPureVoiceBeginTime = _cursor.getLong(_cursorIndexOfMPureVoiceBeginTime);
        final long _tmpMPureVoiceEndTime;
        _tmpMPureVoiceEndTime = _cursor.getLong(_cursorIndexOfMPureVoiceEndTime);
        final String _tmpMMergedFilePath;
        _tmpMMergedFilePath = _cursor.getString(_cursorIndexOfMMergedFilePath);
        final String _tmpMAccompanyPath;
        _tmpMAccompanyPath = _cursor.getString(_cursorIndexOfMAccompanyPath);
        final String _tmpMOriginPath;
        _tmpMOriginPath = _cursor.getString(_cursorIndexOfMOriginPath);
        final String _tmpMLyricPath;
        _tmpMLyricPath = _cursor.getString(_cursorIndexOfMLyricPath);
        final String _tmpMAccompanyPcmPath;
        _tmpMAccompanyPcmPath = _cursor.getString(_cursorIndexOfMAccompanyPcmPath);
        final String _tmpMVocalPcmPath;
        _tmpMVocalPcmPath = _cursor.getString(_cursorIndexOfMVocalPcmPath);
        final String _tmpMVocalEncodePath;
        _tmpMVocalEncodePath = _cursor.getString(_cursorIndexOfMVocalEncodePath);
        final int _tmpMRecorderSampleRate;
        _tmpMRecorderSampleRate = _cursor.getInt(_cursorIndexOfMRecorderSampleRate);
        final int _tmpEffectType;
        _tmpEffectType = _cursor.getInt(_cursorIndexOfEffectType);
        final float _tmpAccompanyVolume;
        _tmpAccompanyVolume = _cursor.getFloat(_cursorIndexOfAccompanyVolume);
        final float _tmpVocalVolume;
        _tmpVocalVolume = _cursor.getFloat(_cursorIndexOfVocalVolume);
        final long _tmpVocalOffset;
        _tmpVocalOffset = _cursor.getLong(_cursorIndexOfVocalOffset);
        final String _tmpTraceID;
        _tmpTraceID = _cursor.getString(_cursorIndexOfTraceID);
        final String _tmpBucket;
        _tmpBucket = _cursor.getString(_cursorIndexOfBucket);
        final String _tmpRefer;
        _tmpRefer = _cursor.getString(_cursorIndexOfRefer);
        final long _tmpTime;
        _tmpTime = _cursor.getLong(_cursorIndexOfTime);
        final long _tmpBgId;
        _tmpBgId = _cursor.getLong(_cursorIndexOfBgId);
        final float _tmpVocalGain;
        _tmpVocalGain = _cursor.getFloat(_cursorIndexOfVocalGain);
        final String _tmpBgMoviePath;
        _tmpBgMoviePath = _cursor.getString(_cursorIndexOfBgMoviePath);
        final String _tmpRecordMode;
        _tmpRecordMode = _cursor.getString(_cursorIndexOfRecordMode);
        final int _tmpDuetPitchLevel;
        _tmpDuetPitchLevel = _cursor.getInt(_cursorIndexOfDuetPitchLevel);
        final String _tmpMaterialObjPath;
        _tmpMaterialObjPath = _cursor.getString(_cursorIndexOfMaterialObjPath);
        // The argument order must match the WhaleDraft constructor, as in the other two mappers.
        _item = new WhaleDraft(_tmpId,_tmpSongId,_tmpSongCover,_tmpSongName,_tmpMHeadSet,_tmpMSingMode,_tmpMPureVoiceTime,_tmpMPureVoiceBeginTime,_tmpMPureVoiceEndTime,_tmpMMergedFilePath,_tmpMAccompanyPath,_tmpMOriginPath,_tmpMLyricPath,_tmpMAccompanyPcmPath,_tmpMVocalPcmPath,_tmpMVocalEncodePath,_tmpMRecorderSampleRate,_tmpEffectType,_tmpAccompanyVolume,_tmpVocalVolume,_tmpVocalOffset,_tmpTraceID,_tmpBucket,_tmpRefer,_tmpTime,_tmpBgId,_tmpVocalGain,_tmpBgMoviePath,_tmpRecordMode,_tmpDuetPitchLevel,_tmpMaterialObjPath);
        _result.add(_item);
      }
      return _result;
    } finally {
      // The cursor is closed before the statement goes back to the pool, even if mapping a row
      // throws.
      _cursor.close();
      _statement.release();
    }
  }
}
