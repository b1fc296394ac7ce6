/*
 * Gives the app one shared Room database for the WhaleOrderedSong and WhaleDraft entities, and
 * brings a stored database at versions 1–5 or 7–8 to version 6. getInstance builds the database
 * lazily with every migration registered. Each migration hands off to one of two helpers that
 * rebuild the `draft` table in four steps: create `draft_new` in the version-6 shape, copy the old
 * rows across, drop `draft`, and rename `draft_new` to `draft`. The upgrade helper uses the
 * starting version to pick which INSERT…SELECT to run, because older tables lack some version-6
 * columns, and those columns then take their DEFAULT values. All migrations share the SQL
 * constants, so a change to the version-6 column list must go into the create statement and into
 * every copy statement that should fill the new column.
 */
package com.sl.whale.songchoose.db.persistence

import android.arch.persistence.db.SupportSQLiteDatabase
import android.arch.persistence.room.Database
import android.arch.persistence.room.Room
import android.arch.persistence.room.RoomDatabase
import android.arch.persistence.room.migration.Migration
import android.content.Context

/**
 * Room compares version 6 with the version stored in the file to choose a migration, and every
 * migration below ends at 6. Raising this number therefore means adding migrations that end at the
 * new value. exportSchema = false means no schema JSON is written at build time. Only the `draft`
 * table is rebuilt by the migrations here; the other entity's table is left as it is.
 */
@Database(entities = [WhaleOrderedSong::class, WhaleDraft::class], version = 6, exportSchema = false)
abstract class WhaleDatabase : RoomDatabase() {
    /**
     * Room generates the bodies of both DAO accessors in the subclass it builds for this abstract
     * class, and callers reach them through getInstance().
     */
    abstract fun orderedSongDao(): WhaleOrderedSongDao
    abstract fun whaleDraftDao(): WhaleDraftDao

    companion object {

        @Volatile
        private var sINSTANCE: WhaleDatabase? = null

        /**
         * Uses double-checked locking. The first read skips the lock once the instance exists. The
         * second read inside synchronized stops two threads that both saw null from each building
         * a database on the same file.
         */
        fun getInstance(context: Context): WhaleDatabase {
            return sINSTANCE ?: synchronized(this) {
                // The assignment inside also stays under the lock, so the instance is published
                // only after build() returns. build() registers seven migrations. Room keys them
                // by start and end version, so their order and the split over two addMigrations
                // calls do not matter. No destructive fallback is set, so a stored version with no
                // path to 6, such as 9, makes Room throw when the database is first opened.
                sINSTANCE ?: buildDatabase(context).also { sINSTANCE = it }
            }
        }

        //使用 Applicationcontext而不是 Activitycontext
        private fun buildDatabase(context: Context): WhaleDatabase =
                Room.databaseBuilder(
                        context.applicationContext,
                        WhaleDatabase::class.java, "jingming.db"
                ).addMigrations(
                        WhaleDatabase.MIGRATION_5_6,
                        WhaleDatabase.MIGRATION_4_6,
                        WhaleDatabase.MIGRATION_3_6,
                        WhaleDatabase.MIGRATION_2_6,
                        WhaleDatabase.MIGRATION_1_6
                ).addMigrations(
                        WhaleDatabase.MIGRATION_8_6,
                        WhaleDatabase.MIGRATION_7_6
                ).build()

        //region 数据库表结构变更
        private val MIGRATION_1_6: Migration = object : Migration(1, 6) {
            // Each migration object only forwards its start version to the shared helper. That
            // number must equal the Migration's own start version, because it decides which
            // columns the helper expects to find in the old `draft`.
            override fun migrate(database: SupportSQLiteDatabase) {
                execSQLUpgradeDraftTable(1, database)
            }
        }
        private val MIGRATION_2_6: Migration = object : Migration(2, 6) {
            override fun migrate(database: SupportSQLiteDatabase) {
                execSQLUpgradeDraftTable(2, database)
            }
        }
        private val MIGRATION_3_6: Migration = object : Migration(3, 6) {
            // Versions 1, 2 and 3 take the same branch in the helper, so their tables are all read
            // with the same 22-column list.
            override fun migrate(database: SupportSQLiteDatabase) {
                execSQLUpgradeDraftTable(3, database)
            }
        }
        private val MIGRATION_4_6: Migration = object : Migration(4, 6) {
            // From version 4 the old table already has `refer`, `trace_id` and `bucket`, so the
            // helper copies those values instead of letting them default to ''.
            override fun migrate(database: SupportSQLiteDatabase) {
                execSQLUpgradeDraftTable(4, database)
            }
        }
        private val MIGRATION_5_6: Migration = object : Migration(5, 6) {
            // SQL_CREATE_TABLE_DRAFT_V5 lists the same columns as the version-6 table minus
            // `recordMode`, `duetPitchLevel` and `materialObjPath`, so only those three are filled
            // from defaults on this path.
            override fun migrate(database: SupportSQLiteDatabase) {
                execSQLUpgradeDraftTable(5, database)
            }
        }
        /**
         * Runs when the stored file is newer than the declared version 6. Room accepts a start
         * version above the end version as a downgrade path.
         */
        private val MIGRATION_7_6: Migration = object : Migration(7, 6) {
            override fun migrate(database: SupportSQLiteDatabase) {
                execSQLDowngradeDraftTable(database)
            }
        }
        /**
         * Versions 7 and 8 share one downgrade path, which reads all 31 version-6 columns from the
         * existing `draft`. The statement therefore expects each of those columns to exist in the
         * old table. Any further columns that table holds are not copied and go away with the
         * dropped table.
         */
        private val MIGRATION_8_6: Migration = object : Migration(8, 6) {
            override fun migrate(database: SupportSQLiteDatabase) {
                execSQLDowngradeDraftTable(database)
            }
        }

        /**
         * 升级草稿表，方便数据库表结构调整
         * @param version 前一个的数据库版本号
         * @param database
         */
        private fun execSQLUpgradeDraftTable(version: Int, database: SupportSQLiteDatabase) {
            //创建新表
            database.execSQL(SQL_CREATE_TABLE_DRAFT_NEW_V6)
            // The migrations above only pass 1 to 5. Each branch names exactly the columns the old
            // table holds, and any column it leaves out takes its default in `draft_new`.
            when (version) {
                // Example: a version-2 row is copied with its 22 base columns. Its `refer`,
                // `trace_id`, `bucket`, `bgId`, `vocalGain`, `bgMoviePath`, `recordMode`,
                // `duetPitchLevel` and `materialObjPath` take '', '', '', 0, 1.0, '', '', 0 and ''
                // respectively.
                1, 2, 3 -> {
                    //旧数据导入新表
                    database.execSQL(SQL_INSERT_OLD_DATA_V3_TO_V6)
                }
                // A version-4 row brings 25 columns. The six later columns, including
                // `recordMode`, `duetPitchLevel` and `materialObjPath`, come from the defaults in
                // SQL_CREATE_TABLE_DRAFT_NEW_V6.
                4 -> {
                    //旧数据导入新表(没有 bgId,vocalGain,bgMoviePath 字段)
                    database.execSQL(SQL_INSERT_OLD_DATA_V4_TO_V6)
                }
                // A version-5 row brings 28 columns, and only the last three fall back to
                // defaults.
                5 -> {
                    //旧数据导入新表(没有 recordMode,duetPitchLevel,materialObjPath 字段)
                    database.execSQL(SQL_INSERT_OLD_DATA_V5_TO_V6)
                }
            }
            //删除旧表并重命名new表
            database.execSQL(SQL_DROP_DRAFT)
            // The drop must come before the rename because the name `draft` stays taken until the
            // old table is gone. After the rename, the version-6 table holds the name that every
            // copy statement reads from.
            database.execSQL(SQL_REMANE_DRAFT)
        }

        /**
         * 降级草稿表，方便数据库表结构调整
         * @param database
         */
        private fun execSQLDowngradeDraftTable(database: SupportSQLiteDatabase) {
            //创建新表
            database.execSQL(SQL_CREATE_TABLE_DRAFT_NEW_V6)
            //旧数据导入新表
            database.execSQL(SQL_CREATE_TABLE_DRAFT_DOWNGRADE_TO_V6)
            //删除旧表并重命名new表
            database.execSQL(SQL_DROP_DRAFT)
            // Ends with the same drop-then-rename as the upgrade path, so both directions leave
            // `draft` built from the same SQL_CREATE_TABLE_DRAFT_NEW_V6 statement.
            database.execSQL(SQL_REMANE_DRAFT)
        }

        /**
         * Lists the same 22 columns that SQL_INSERT_OLD_DATA_V3_TO_V6 copies, but creates them
         * directly under the name `draft` rather than `draft_new`.
         */
        private const val SQL_M_1_2_3 = "CREATE TABLE IF NOT EXISTS `draft` " +
                "(`id` INTEGER NOT NULL, `songId` INTEGER NOT NULL, " +
                "`songCover` TEXT NOT NULL, `songName` TEXT NOT NULL, " +
                "`mHeadSet` INTEGER NOT NULL, `mSingMode` INTEGER NOT NULL, " +
                "`mPureVoiceTime` INTEGER NOT NULL, `mPureVoiceBeginTime` INTEGER NOT NULL, " +
                "`mPureVoiceEndTime` INTEGER NOT NULL, `mMergedFilePath` TEXT NOT NULL, " +
                "`mAccompanyPath` TEXT NOT NULL, `mOriginPath` TEXT NOT NULL, " +
                "`mLyricPath` TEXT NOT NULL, `mAccompanyPcmPath` TEXT NOT NULL, " +
                "`mVocalPcmPath` TEXT NOT NULL, `mVocalEncodePath` TEXT NOT NULL, " +
                "`mRecorderSampleRate` INTEGER NOT NULL, `effectType` INTEGER NOT NULL, " +
                "`accompanyVolume` REAL NOT NULL, `vocalVolume` REAL NOT NULL, " +
                "`vocalOffset` INTEGER NOT NULL, `time` INTEGER NOT NULL, " +
                "PRIMARY KEY(`id`))"
        /**
         * Every column after the 22 base ones is NOT NULL with a DEFAULT, which lets the copy
         * statements leave it out. SQLite fills an omitted column with its default instead of
         * NULL, so the NOT NULL constraint still holds. Room checks the migrated table against the
         * entity it expects, so these names and types must keep matching that entity.
         */
        private const val SQL_CREATE_TABLE_DRAFT_NEW_V6 = "CREATE TABLE IF NOT EXISTS `draft_new` " +
                "(`id` INTEGER NOT NULL, `songId` INTEGER NOT NULL, " +
                "`songCover` TEXT NOT NULL, `songName` TEXT NOT NULL, " +
                "`mHeadSet` INTEGER NOT NULL, `mSingMode` INTEGER NOT NULL, " +
                " `mPureVoiceTime` INTEGER NOT NULL, `mPureVoiceBeginTime` INTEGER NOT NULL, " +
                "`mPureVoiceEndTime` INTEGER NOT NULL, `mMergedFilePath` TEXT NOT NULL, " +
                "`mAccompanyPath` TEXT NOT NULL, `mOriginPath` TEXT NOT NULL, " +
                "`mLyricPath` TEXT NOT NULL, `mAccompanyPcmPath` TEXT NOT NULL, " +
                "`mVocalPcmPath` TEXT NOT NULL, `mVocalEncodePath` TEXT NOT NULL, " +
                "`mRecorderSampleRate` INTEGER NOT NULL, `effectType` INTEGER NOT NULL, " +
                "`accompanyVolume` REAL NOT NULL, `vocalVolume` REAL NOT NULL, " +
                "`vocalOffset` INTEGER NOT NULL, `time` INTEGER NOT NULL, " +
                "`refer` TEXT NOT NULL DEFAULT '', `trace_id` TEXT NOT NULL DEFAULT '', " +
                "`bucket` TEXT NOT NULL DEFAULT '', `bgId` INTEGER NOT NULL DEFAULT 0, " +
                "`vocalGain` FLOAT NOT NULL DEFAULT 1.0, `bgMoviePath` TEXT NOT NULL DEFAULT '', " +
                "`recordMode` TEXT NOT NULL DEFAULT '', `duetPitchLevel` INTEGER NOT NULL DEFAULT 0, " +
                "`materialObjPath` TEXT NOT NULL DEFAULT '', " +
                "PRIMARY KEY(`id`))"
        /**
         * SELECT fills the INSERT columns by position, not by name. Both lists must therefore stay
         * in the same order, or values land in the wrong columns or break a type or NOT NULL rule.
         * Because `id` is copied unchanged as the primary key, each old row keeps its identity.
         */
        private const val SQL_INSERT_OLD_DATA_V3_TO_V6 =
                "INSERT INTO `draft_new` (" +
                        "`id`," +
                        "`songId`," +
                        "`songCover`," +
                        "`songName`," +
                        "`mHeadSet`," +
                        "`mSingMode`," +
                        "`mPureVoiceTime`," +
                        "`mPureVoiceBeginTime`," +
                        "`mPureVoiceEndTime`," +
                        "`mMergedFilePath`," +
                        "`mAccompanyPath`," +
                        "`mOriginPath`," +
                        "`mLyricPath`," +
                        "`mAccompanyPcmPath`," +
                        "`mVocalPcmPath`," +
                        "`mVocalEncodePath`," +
                        "`mRecorderSampleRate`," +
                        "`effectType`," +
                        "`accompanyVolume`," +
                        "`vocalVolume`," +
                        "`vocalOffset`," +
                        "`time`" +
                        ")" +
                        "SELECT " +
                        "`id`," +
                        "`songId`," +
                        "`songCover`," +
                        "`songName`," +
                        "`mHeadSet`," +
                        "`mSingMode`," +
                        "`mPureVoiceTime`," +
                        "`mPureVoiceBeginTime`," +
                        "`mPureVoiceEndTime`," +
                        "`mMergedFilePath`," +
                        "`mAccompanyPath`," +
                        "`mOriginPath`," +
                        "`mLyricPath`," +
                        "`mAccompanyPcmPath`," +
                        "`mVocalPcmPath`," +
                        "`mVocalEncodePath`," +
                        "`mRecorderSampleRate`," +
                        "`effectType`," +
                        "`accompanyVolume`," +
                        "`vocalVolume`," +
                        "`vocalOffset`," +
                        "`time`" +
                        " FROM `draft`"
        /**
         * Adds `refer`, `trace_id` and `bucket` to the base columns, 25 in all, on both sides of
         * the statement.
         */
        private const val SQL_INSERT_OLD_DATA_V4_TO_V6 =
                "INSERT INTO `draft_new` (" +
                        "`id`," +
                        "`songId`," +
                        "`songCover`," +
                        "`songName`," +
                        "`mHeadSet`," +
                        "`mSingMode`," +
                        "`mPureVoiceTime`," +
                        "`mPureVoiceBeginTime`," +
                        "`mPureVoiceEndTime`," +
                        "`mMergedFilePath`," +
                        "`mAccompanyPath`," +
                        "`mOriginPath`," +
                        "`mLyricPath`," +
                        "`mAccompanyPcmPath`," +
                        "`mVocalPcmPath`," +
                        "`mVocalEncodePath`," +
                        "`mRecorderSampleRate`," +
                        "`effectType`," +
                        "`accompanyVolume`," +
                        "`vocalVolume`," +
                        "`vocalOffset`," +
                        "`time`," +
                        "`refer`," +
                        "`trace_id`," +
                        "`bucket`" +
                        ")" +
                        "SELECT " +
                        "`id`," +
                        "`songId`," +
                        "`songCover`," +
                        "`songName`," +
                        "`mHeadSet`," +
                        "`mSingMode`," +
                        "`mPureVoiceTime`," +
                        "`mPureVoiceBeginTime`," +
                        "`mPureVoiceEndTime`," +
                        "`mMergedFilePath`," +
                        "`mAccompanyPath`," +
                        "`mOriginPath`," +
                        "`mLyricPath`," +
                        "`mAccompanyPcmPath`," +
                        "`mVocalPcmPath`," +
                        "`mVocalEncodePath`," +
                        "`mRecorderSampleRate`," +
                        "`effectType`," +
                        "`accompanyVolume`," +
                        "`vocalVolume`," +
                        "`vocalOffset`," +
                        "`time`, " +
                        "`refer`, " +
                        "`trace_id`, " +
                        "`bucket`" +
                        " FROM `draft`"
        /**
         * Adds `bgId`, `vocalGain` and `bgMoviePath` to the version-4 list, 28 in all, matching
         * the columns of SQL_CREATE_TABLE_DRAFT_V5.
         */
        private const val SQL_INSERT_OLD_DATA_V5_TO_V6 =
                "INSERT INTO `draft_new` (" +
                        "`id`," +
                        "`songId`," +
                        "`songCover`," +
                        "`songName`," +
                        "`mHeadSet`," +
                        "`mSingMode`," +
                        "`mPureVoiceTime`," +
                        "`mPureVoiceBeginTime`," +
                        "`mPureVoiceEndTime`," +
                        "`mMergedFilePath`," +
                        "`mAccompanyPath`," +
                        "`mOriginPath`," +
                        "`mLyricPath`," +
                        "`mAccompanyPcmPath`," +
                        "`mVocalPcmPath`," +
                        "`mVocalEncodePath`," +
                        "`mRecorderSampleRate`," +
                        "`effectType`," +
                        "`accompanyVolume`," +
                        "`vocalVolume`," +
                        "`vocalOffset`," +
                        "`time`," +
                        "`refer`," +
                        "`trace_id`," +
                        "`bucket`," +
                        "`bgId`, " +
                        "`vocalGain`, " +
                        "`bgMoviePath`" +
                        ")" +
                        "SELECT " +
                        "`id`," +
                        "`songId`," +
                        "`songCover`," +
                        "`songName`," +
                        "`mHeadSet`," +
                        "`mSingMode`," +
                        "`mPureVoiceTime`," +
                        "`mPureVoiceBeginTime`," +
                        "`mPureVoiceEndTime`," +
                        "`mMergedFilePath`," +
                        "`mAccompanyPath`," +
                        "`mOriginPath`," +
                        "`mLyricPath`," +
                        "`mAccompanyPcmPath`," +
                        "`mVocalPcmPath`," +
                        "`mVocalEncodePath`," +
                        "`mRecorderSampleRate`," +
                        "`effectType`," +
                        "`accompanyVolume`," +
                        "`vocalVolume`," +
                        "`vocalOffset`," +
                        "`time`, " +
                        "`refer`, " +
                        "`trace_id`, " +
                        "`bucket`, " +
                        "`bgId`, " +
                        "`vocalGain`, " +
                        "`bgMoviePath`" +
                        " FROM `draft`"
        /**
         * Removes the old table and its data. Rows survive only through the copy already made into
         * `draft_new`, so this must run after the INSERT…SELECT.
         */
        private const val SQL_DROP_DRAFT = "DROP TABLE `draft`"
        /**
         * The rename keeps the rows and primary key of `draft_new`, so no second copy is needed.
         * The name `draft_new` is then free again for the next migration run.
         */
        private const val SQL_REMANE_DRAFT = "ALTER TABLE `draft_new` RENAME TO `draft`"
        //endregion

        //region 版本4 增加字段 "`refer` TEXT NOT NULL DEFAULT '', `trace_id` TEXT NOT NULL DEFAULT '', `bucket` TEXT NOT NULL DEFAULT ''"
        private const val SQL_CREATE_TABLE_DRAFT_V4 = "CREATE TABLE IF NOT EXISTS `draft_new` " +
                "(`id` INTEGER NOT NULL, `songId` INTEGER NOT NULL, " +
                "`songCover` TEXT NOT NULL, `songName` TEXT NOT NULL, " +
                "`mHeadSet` INTEGER NOT NULL, `mSingMode` INTEGER NOT NULL, " +
                "`mPureVoiceTime` INTEGER NOT NULL, `mPureVoiceBeginTime` INTEGER NOT NULL, " +
                "`mPureVoiceEndTime` INTEGER NOT NULL, `mMergedFilePath` TEXT NOT NULL, " +
                "`mAccompanyPath` TEXT NOT NULL, `mOriginPath` TEXT NOT NULL, " +
                "`mLyricPath` TEXT NOT NULL, `mAccompanyPcmPath` TEXT NOT NULL, " +
                "`mVocalPcmPath` TEXT NOT NULL, `mVocalEncodePath` TEXT NOT NULL, " +
                "`mRecorderSampleRate` INTEGER NOT NULL, `effectType` INTEGER NOT NULL, " +
                "`accompanyVolume` REAL NOT NULL, `vocalVolume` REAL NOT NULL, " +
                "`vocalOffset` INTEGER NOT NULL, `time` INTEGER NOT NULL, " +
                " `refer` TEXT NOT NULL DEFAULT '', `trace_id` TEXT NOT NULL DEFAULT '', " +
                "`bucket` TEXT NOT NULL DEFAULT '', " +
                "PRIMARY KEY(`id`))"
        //endregion

        //region 版本5 增加字段 "`bgId` INTEGER NOT NULL DEFAULT 0,`vocalGain` FLOAT NOT NULL DEFAULT 1.0,`bgMoviePath` TEXT NOT NULL DEFAULT ''"
        private const val SQL_CREATE_TABLE_DRAFT_V5 = "CREATE TABLE IF NOT EXISTS `draft_new` " +
                "(`id` INTEGER NOT NULL, `songId` INTEGER NOT NULL, " +
                "`songCover` TEXT NOT NULL, `songName` TEXT NOT NULL, " +
                "`mHeadSet` INTEGER NOT NULL, `mSingMode` INTEGER NOT NULL, " +
                "`mPureVoiceTime` INTEGER NOT NULL, `mPureVoiceBeginTime` INTEGER NOT NULL, " +
                "`mPureVoiceEndTime` INTEGER NOT NULL, `mMergedFilePath` TEXT NOT NULL, " +
                "`mAccompanyPath` TEXT NOT NULL, `mOriginPath` TEXT NOT NULL, " +
                "`mLyricPath` TEXT NOT NULL, `mAccompanyPcmPath` TEXT NOT NULL, " +
                "`mVocalPcmPath` TEXT NOT NULL, `mVocalEncodePath` TEXT NOT NULL, " +
                "`mRecorderSampleRate` INTEGER NOT NULL, `effectType` INTEGER NOT NULL, " +
                "`accompanyVolume` REAL NOT NULL, `vocalVolume` REAL NOT NULL, " +
                "`vocalOffset` INTEGER NOT NULL, `time` INTEGER NOT NULL, " +
                "`refer` TEXT NOT NULL DEFAULT '', `trace_id` TEXT NOT NULL DEFAULT '', " +
                "`bucket` TEXT NOT NULL DEFAULT '', `bgId` INTEGER NOT NULL DEFAULT 0," +
                "`vocalGain` FLOAT NOT NULL DEFAULT 1.0, `bgMoviePath` TEXT NOT NULL DEFAULT '', " +
                "PRIMARY KEY(`id`))"
        //endregion
        //region 降级到版本6，旧数据导入新表(含 recordMode,duetPitchLevel,materialObjPath 字段)
        private const val SQL_CREATE_TABLE_DRAFT_DOWNGRADE_TO_V6 =
                "INSERT INTO `draft_new` (" +
                        "`id`," +
                        "`songId`," +
                        "`songCover`," +
                        "`songName`," +
                        "`mHeadSet`," +
                        "`mSingMode`," +
                        "`mPureVoiceTime`," +
                        "`mPureVoiceBeginTime`," +
                        "`mPureVoiceEndTime`," +
                        "`mMergedFilePath`," +
                        "`mAccompanyPath`," +
                        "`mOriginPath`," +
                        "`mLyricPath`," +
                        "`mAccompanyPcmPath`," +
                        "`mVocalPcmPath`," +
                        "`mVocalEncodePath`," +
                        "`mRecorderSampleRate`," +
                        "`effectType`," +
                        "`accompanyVolume`," +
                        "`vocalVolume`," +
                        "`vocalOffset`," +
                        "`time`," +
                        "`refer`," +
                        "`trace_id`," +
                        "`bucket`," +
                        "`bgId`, " +
                        "`vocalGain`, " +
                        "`bgMoviePath`," +
                        "`recordMode`," +
                        "`duetPitchLevel`," +
                        "`materialObjPath`" +
                        ") " +
                        "SELECT " +
                        "`id`," +
                        "`songId`," +
                        "`songCover`," +
                        "`songName`," +
                        "`mHeadSet`," +
                        "`mSingMode`," +
                        "`mPureVoiceTime`," +
                        "`mPureVoiceBeginTime`," +
                        "`mPureVoiceEndTime`," +
                        "`mMergedFilePath`," +
                        "`mAccompanyPath`," +
                        "`mOriginPath`," +
                        "`mLyricPath`," +
                        "`mAccompanyPcmPath`," +
                        "`mVocalPcmPath`," +
                        "`mVocalEncodePath`," +
                        "`mRecorderSampleRate`," +
                        "`effectType`," +
                        "`accompanyVolume`," +
                        "`vocalVolume`," +
                        "`vocalOffset`," +
                        "`time`, " +
                        "`refer`, " +
                        "`trace_id`, " +
                        "`bucket`, " +
                        "`bgId`, " +
                        "`vocalGain`, " +
                        "`bgMoviePath` ," +
                        "`recordMode`," +
                        "`duetPitchLevel`," +
                        "`materialObjPath`" +
                        " FROM `draft`"
        //endregion
    }
}
