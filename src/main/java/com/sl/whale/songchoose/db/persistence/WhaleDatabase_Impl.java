package com.sl.whale.songchoose.db.persistence;

import android.arch.persistence.db.SupportSQLiteDatabase;
import android.arch.persistence.db.SupportSQLiteOpenHelper;
import android.arch.persistence.room.DatabaseConfiguration;
import android.arch.persistence.room.InvalidationTracker;
import android.arch.persistence.room.RoomOpenHelper;
import android.arch.persistence.room.util.TableInfo;

import java.util.HashMap;
import java.util.HashSet;

/**
 * WhaleDatabase as Room builds it (Room.databaseBuilder loads this class by name): the schema of
 * version 6, created on a new file and checked after a migration, and the two DAOs.
 */
public class WhaleDatabase_Impl extends WhaleDatabase {
  private volatile WhaleOrderedSongDao _whaleOrderedSongDao;

  private volatile WhaleDraftDao _whaleDraftDao;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(6) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        _db.execSQL("CREATE TABLE IF NOT EXISTS `orderedsong` (`id` INTEGER NOT NULL, `title` TEXT NOT NULL, `cover` TEXT NOT NULL, `time` INTEGER NOT NULL, PRIMARY KEY(`id`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `draft` (`id` INTEGER NOT NULL, `songId` INTEGER NOT NULL, `songCover` TEXT NOT NULL, `songName` TEXT NOT NULL, `mHeadSet` INTEGER NOT NULL, `mSingMode` INTEGER NOT NULL, `mPureVoiceTime` INTEGER NOT NULL, `mPureVoiceBeginTime` INTEGER NOT NULL, `mPureVoiceEndTime` INTEGER NOT NULL, `mMergedFilePath` TEXT NOT NULL, `mAccompanyPath` TEXT NOT NULL, `mOriginPath` TEXT NOT NULL, `mLyricPath` TEXT NOT NULL, `mAccompanyPcmPath` TEXT NOT NULL, `mVocalPcmPath` TEXT NOT NULL, `mVocalEncodePath` TEXT NOT NULL, `mRecorderSampleRate` INTEGER NOT NULL, `effectType` INTEGER NOT NULL, `accompanyVolume` REAL NOT NULL, `vocalVolume` REAL NOT NULL, `vocalOffset` INTEGER NOT NULL, `trace_id` TEXT NOT NULL, `bucket` TEXT NOT NULL, `refer` TEXT NOT NULL, `time` INTEGER NOT NULL, `bgId` INTEGER NOT NULL, `vocalGain` REAL NOT NULL, `bgMoviePath` TEXT NOT NULL, `recordMode` TEXT NOT NULL, `duetPitchLevel` INTEGER NOT NULL, `materialObjPath` TEXT NOT NULL, PRIMARY KEY(`id`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, \"5d1c0f4a9b7e2c36a8f0d4e1b2c3a596\")");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        _db.execSQL("DROP TABLE IF EXISTS `orderedsong`");
        _db.execSQL("DROP TABLE IF EXISTS `draft`");
      }

      @Override
      protected void onCreate(SupportSQLiteDatabase _db) {
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        mDatabase = _db;
        internalInitInvalidationTracker(_db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      /**
       * Run after the migrations: the tables must have the columns, types and keys that the
       * entities map, or the database does not open.
       */
      @Override
      protected void validateMigration(SupportSQLiteDatabase _db) {
        final HashMap<String, TableInfo.Column> _columnsOrderedsong = new HashMap<String, TableInfo.Column>(4);
        _columnsOrderedsong.put("id", new TableInfo.Column("id", "INTEGER", true, 1));
        _columnsOrderedsong.put("title", new TableInfo.Column("title", "TEXT", true, 0));
        _columnsOrderedsong.put("cover", new TableInfo.Column("cover", "TEXT", true, 0));
        _columnsOrderedsong.put("time", new TableInfo.Column("time", "INTEGER", true, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysOrderedsong = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesOrderedsong = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoOrderedsong = new TableInfo("orderedsong", _columnsOrderedsong, _foreignKeysOrderedsong, _indicesOrderedsong);
        final TableInfo _existingOrderedsong = TableInfo.read(_db, "orderedsong");
        if (! _infoOrderedsong.equals(_existingOrderedsong)) {
          throw new IllegalStateException("Migration didn't properly handle orderedsong(com.sl.whale.songchoose.db.persistence.WhaleOrderedSong).\n"
                  + " Expected:\n" + _infoOrderedsong + "\n"
                  + " Found:\n" + _existingOrderedsong);
        }
        final HashMap<String, TableInfo.Column> _columnsDraft = new HashMap<String, TableInfo.Column>(31);
        _columnsDraft.put("id", new TableInfo.Column("id", "INTEGER", true, 1));
        _columnsDraft.put("songId", new TableInfo.Column("songId", "INTEGER", true, 0));
        _columnsDraft.put("songCover", new TableInfo.Column("songCover", "TEXT", true, 0));
        _columnsDraft.put("songName", new TableInfo.Column("songName", "TEXT", true, 0));
        _columnsDraft.put("mHeadSet", new TableInfo.Column("mHeadSet", "INTEGER", true, 0));
        _columnsDraft.put("mSingMode", new TableInfo.Column("mSingMode", "INTEGER", true, 0));
        _columnsDraft.put("mPureVoiceTime", new TableInfo.Column("mPureVoiceTime", "INTEGER", true, 0));
        _columnsDraft.put("mPureVoiceBeginTime", new TableInfo.Column("mPureVoiceBeginTime", "INTEGER", true, 0));
        _columnsDraft.put("mPureVoiceEndTime", new TableInfo.Column("mPureVoiceEndTime", "INTEGER", true, 0));
        _columnsDraft.put("mMergedFilePath", new TableInfo.Column("mMergedFilePath", "TEXT", true, 0));
        _columnsDraft.put("mAccompanyPath", new TableInfo.Column("mAccompanyPath", "TEXT", true, 0));
        _columnsDraft.put("mOriginPath", new TableInfo.Column("mOriginPath", "TEXT", true, 0));
        _columnsDraft.put("mLyricPath", new TableInfo.Column("mLyricPath", "TEXT", true, 0));
        _columnsDraft.put("mAccompanyPcmPath", new TableInfo.Column("mAccompanyPcmPath", "TEXT", true, 0));
        _columnsDraft.put("mVocalPcmPath", new TableInfo.Column("mVocalPcmPath", "TEXT", true, 0));
        _columnsDraft.put("mVocalEncodePath", new TableInfo.Column("mVocalEncodePath", "TEXT", true, 0));
        _columnsDraft.put("mRecorderSampleRate", new TableInfo.Column("mRecorderSampleRate", "INTEGER", true, 0));
        _columnsDraft.put("effectType", new TableInfo.Column("effectType", "INTEGER", true, 0));
        _columnsDraft.put("accompanyVolume", new TableInfo.Column("accompanyVolume", "REAL", true, 0));
        _columnsDraft.put("vocalVolume", new TableInfo.Column("vocalVolume", "REAL", true, 0));
        _columnsDraft.put("vocalOffset", new TableInfo.Column("vocalOffset", "INTEGER", true, 0));
        _columnsDraft.put("trace_id", new TableInfo.Column("trace_id", "TEXT", true, 0));
        _columnsDraft.put("bucket", new TableInfo.Column("bucket", "TEXT", true, 0));
        _columnsDraft.put("refer", new TableInfo.Column("refer", "TEXT", true, 0));
        _columnsDraft.put("time", new TableInfo.Column("time", "INTEGER", true, 0));
        _columnsDraft.put("bgId", new TableInfo.Column("bgId", "INTEGER", true, 0));
        _columnsDraft.put("vocalGain", new TableInfo.Column("vocalGain", "REAL", true, 0));
        _columnsDraft.put("bgMoviePath", new TableInfo.Column("bgMoviePath", "TEXT", true, 0));
        _columnsDraft.put("recordMode", new TableInfo.Column("recordMode", "TEXT", true, 0));
        _columnsDraft.put("duetPitchLevel", new TableInfo.Column("duetPitchLevel", "INTEGER", true, 0));
        _columnsDraft.put("materialObjPath", new TableInfo.Column("materialObjPath", "TEXT", true, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysDraft = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesDraft = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoDraft = new TableInfo("draft", _columnsDraft, _foreignKeysDraft, _indicesDraft);
        final TableInfo _existingDraft = TableInfo.read(_db, "draft");
        if (! _infoDraft.equals(_existingDraft)) {
          throw new IllegalStateException("Migration didn't properly handle draft(com.sl.whale.songchoose.db.persistence.WhaleDraft).\n"
                  + " Expected:\n" + _infoDraft + "\n"
                  + " Found:\n" + _existingDraft);
        }
      }
    }, "5d1c0f4a9b7e2c36a8f0d4e1b2c3a596", "5d1c0f4a9b7e2c36a8f0d4e1b2c3a596");
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
        .name(configuration.name)
        .callback(_openCallback)
        .build();
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    return new InvalidationTracker(this, "orderedsong","draft");
  }

  @Override
  public void clearAllTables() {
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      super.beginTransaction();
      _db.execSQL("DELETE FROM `orderedsong`");
      _db.execSQL("DELETE FROM `draft`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  public WhaleOrderedSongDao orderedSongDao() {
    if (_whaleOrderedSongDao != null) {
      return _whaleOrderedSongDao;
    } else {
      synchronized(this) {
        if(_whaleOrderedSongDao == null) {
          _whaleOrderedSongDao = new WhaleOrderedSongDao_Impl(this);
        }
        return _whaleOrderedSongDao;
      }
    }
  }

  @Override
  public WhaleDraftDao whaleDraftDao() {
    if (_whaleDraftDao != null) {
      return _whaleDraftDao;
    } else {
      synchronized(this) {
        if(_whaleDraftDao == null) {
          _whaleDraftDao = new WhaleDraftDao_Impl(this);
        }
        return _whaleDraftDao;
      }
    }
  }
}
