package com.calbetra.m3u8Proxy.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.calbetra.m3u8Proxy.AppContext;

import java.util.ArrayList;
import java.util.List;

/**
 * One table of the P2P cache's database, which holds p2pcache (the hot lists and the day's
 * written-bytes record) and p2pPush (the cached videos), both keyed by videoId: saving a row with
 * a videoId already present replaces it.
 */
public abstract class BaseDao {
    private static final String[] COLUMNS = {"videoId", "vvCount", "cdnSize", "p2pSize", "tsCount", "quality", "m3u8Url",
            "isPublish", "isPrepush", "isDownFinish", "isExist", "dataInfo", "sceneInfo", "h265", "reserve1", "reserve2", "date"};

    private static class Helper extends SQLiteOpenHelper {
        Helper(Context context) {
            super(context, "p2pcache.db", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            for (String table : new String[]{"p2pcache", "p2pPush"}) {
                StringBuilder sql = new StringBuilder("CREATE TABLE ").append(table).append(" (videoId TEXT PRIMARY KEY");
                for (int i = 1; i < COLUMNS.length; i++) {
                    sql.append(", ").append(COLUMNS[i]).append(" TEXT");
                }
                db.execSQL(sql.append(")").toString());
            }
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }

    private static Helper helper;
    private static Context helperContext;
    private final String table;

    protected BaseDao(String table) {
        this.table = table;
    }

    /**
     * Opened on AppContext.context, and opened again should that context change.
     */
    private static synchronized SQLiteDatabase db() {
        if (helper == null || helperContext != AppContext.context) {
            if (helper != null) {
                helper.close();
            }
            helperContext = AppContext.context;
            helper = new Helper(helperContext);
        }
        return helper.getWritableDatabase();
    }

    /**
     * The row under the cursor as a bean.
     */
    public abstract Object parseCursor(Cursor cursor);

    /**
     * The first matching row, or null.
     */
    public Object queryOne(String[] columns, String selection, String[] args, String groupBy, String having, String orderBy) {
        try (Cursor c = db().query(table, columns, selection, args, groupBy, having, orderBy, "1")) {
            return c.moveToFirst() ? parseCursor(c) : null;
        }
    }

    public Object query(String[] columns, String selection, String[] args, String groupBy, String having, String orderBy) {
        return queryOne(columns, selection, args, groupBy, having, orderBy);
    }

    @SuppressWarnings("unchecked")
    public <T> List<T> queryList(String[] columns, String selection, String[] args, String groupBy, String having, String orderBy) {
        List<T> list = new ArrayList<>();
        try (Cursor c = db().query(table, columns, selection, args, groupBy, having, orderBy)) {
            while (c.moveToNext()) {
                list.add((T) parseCursor(c));
            }
        }
        return list;
    }

    /**
     * Adds the row, or replaces the row with its videoId; the row id, or -1 on failure.
     */
    public long insert(ContentValues values) {
        return db().insertWithOnConflict(table, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * Adds or replaces every non-null row in one transaction.
     */
    public void saveContentValues(ContentValues[] rows) {
        SQLiteDatabase db = db();
        db.beginTransaction();
        try {
            for (ContentValues row : rows) {
                if (row != null) {
                    db.insertWithOnConflict(table, null, row, SQLiteDatabase.CONFLICT_REPLACE);
                }
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    public void saveBean(ContentValues[] rows) {
        saveContentValues(rows);
    }

    public long delete(String where, String[] args) {
        return db().delete(table, where, args);
    }

    public long deleteWhere(String where) {
        return db().delete(table, where, null);
    }

    public long count() {
        return DatabaseUtils.queryNumEntries(db(), table);
    }
}
