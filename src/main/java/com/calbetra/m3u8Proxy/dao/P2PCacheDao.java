/*
 * Reads and writes CacheBean records in the "p2pcache" table through one lazily created BaseDao
 * subclass, whose parseCursor hook turns each row into a CacheBean via cursorToBean. The static
 * helpers all reach the table through getInstance, so callers never build the DAO themselves.
 * Lookups key on the videoId column, with getBean also retrying the id with "==" appended, while
 * cleanup removes rows by date or by the isExist column. Most helpers catch and print exceptions
 * and fall back to an empty bean, empty list, false or 0 rather than throwing, and both save
 * methods write the same seventeen columns the row mapper reads.
 */
package com.calbetra.m3u8Proxy.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import com.calbetra.m3u8Proxy.PUtils.CommonUtils;
import com.calbetra.m3u8Proxy.DebugFlags;
import com.calbetra.m3u8Proxy.p2pvideocache.CacheBean;
import com.calbetra.ottsdkwrapper.OttLog;

import java.util.ArrayList;
import java.util.List;

public class P2PCacheDao extends BaseDao {
    /**
     * Single shared instance, created on the first getInstance call and reused afterwards.
     */
    public static P2PCacheDao instance;

    @Override
    public Object parseCursor(Cursor cursor) {
        return cursorToBean(cursor);
    }

    /**
     * Private so instances come only from getInstance; the name passed up is the table every query
     * here targets.
     */
    private P2PCacheDao() {
        super("p2pcache");
    }

    public static P2PCacheDao getInstance() {
        if (instance == null) {
            instance = new P2PCacheDao();
        }
        return instance;
    }

    /**
     * Copies each named column as a string into a new bean; if a read throws, the fields after it
     * keep their defaults and the partly filled bean is still returned rather than null.
     */
    public CacheBean cursorToBean(Cursor cursor) {
        CacheBean bean = new CacheBean();
        try {
            bean.videoId = cursor.getString(cursor.getColumnIndex("videoId"));
            bean.vvCount = cursor.getString(cursor.getColumnIndex("vvCount"));
            bean.cdnSize = cursor.getString(cursor.getColumnIndex("cdnSize"));
            bean.p2pSize = cursor.getString(cursor.getColumnIndex("p2pSize"));
            bean.tsCount = cursor.getString(cursor.getColumnIndex("tsCount"));
            bean.quality = cursor.getString(cursor.getColumnIndex("quality"));
            bean.m3u8Url = cursor.getString(cursor.getColumnIndex("m3u8Url"));
            bean.isPublish = cursor.getString(cursor.getColumnIndex("isPublish"));
            bean.isPrepush = cursor.getString(cursor.getColumnIndex("isPrepush"));
            bean.isDownFinish = cursor.getString(cursor.getColumnIndex("isDownFinish"));
            bean.isExist = cursor.getString(cursor.getColumnIndex("isExist"));
            bean.dataInfo = cursor.getString(cursor.getColumnIndex("dataInfo"));
            bean.sceneInfo = cursor.getString(cursor.getColumnIndex("sceneInfo"));
            bean.h265 = cursor.getString(cursor.getColumnIndex("h265"));
            bean.reserve1 = cursor.getString(cursor.getColumnIndex("reserve1"));
            bean.reserve2 = cursor.getString(cursor.getColumnIndex("reserve2"));
            bean.date = cursor.getString(cursor.getColumnIndex("date"));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bean;
    }

    /**
     * 从p2p-cache中按照videoId查询  没查询到尝试加一个"==" 继续查询
     *
     * @param vid
     * @return
     */
    public static CacheBean getBean(String vid) {
        // Formats the id, looks it up as is and, when it does not already end in "==", retries
        // with "==" appended; for example "abc" is tried as "abc" and then "abc==", while "abc=="
        // is tried once. An empty formatted id skips the lookup, and a null result or an exception
        // yields a fresh empty CacheBean, so this never returns null.
        CacheBean bean = null;
        try {
            vid = CommonUtils.formatVideoId(vid);
            if (!TextUtils.isEmpty(vid)) {
                if (vid.endsWith("==")) {
                    bean = queryByVideoId(vid);
                } else {
                    bean = queryByVideoId(vid);
                    if (bean == null) {
                        bean = queryByVideoId(vid + "==");
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (bean == null) {
            bean = new CacheBean();
        }
        if (DebugFlags.isDebug) {
            OttLog.debug("pp2pcache_P2PCacheDao", "getP2PCacheBean :  " + (bean != null ? bean.toString() : "bean is null."));
        }
        return bean;
    }

    /***
     * 按照videoId到数据库查询
     * @param vid
     * @return
     */
    public static CacheBean getBeanByShowId(String vid) {
        // Starts from an empty bean but replaces it with the raw lookup result, so unlike getBean
        // this returns null when the lookup yields null; the id is used unformatted and without
        // the "==" retry. Only an empty id or an exception keeps the empty bean.
        CacheBean bean = new CacheBean();
        try {
            if (!TextUtils.isEmpty(vid)) {
                bean = queryByVideoId(vid);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (DebugFlags.isDebug) {
            OttLog.debug("pp2pcache_P2PCacheDao", "getP2PCacheBeanShowId :  " + (bean != null ? bean.toString() : "bean is null."));
        }
        return bean;
    }

    public static CacheBean queryByVideoId(String vid) {
        // Exact match on the videoId column with a bound argument; exceptions from the query reach
        // the caller, which is why the wrappers above catch them.
        return (CacheBean) getInstance().queryOne(null, "videoId=?", new String[] { vid }, null, null, null);
    }

    public static boolean existsByDate(String date) {
        try {
            // Any row with this date counts; a query exception is treated as no match and gives
            // false.
            CacheBean bean = (CacheBean) getInstance().queryOne(null, "date=?", new String[] { date }, null, null, null);
            if (bean != null) {
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    // select videoId where isPrepush=1 and date=?
    public static List<String> getPrepushVideoIds(String date) {
        // Returns an empty list when no rows match or the query fails, never null.
        List<String> vids = new ArrayList<String>();
        try {
            // isPrepush is stored as text, so the flag is matched against the string "1".
            List<CacheBean> beans = getInstance().queryList(null, "isPrepush=? and date=?", new String[] { "1", date }, null, null, null);
            if (beans != null && beans.size() > 0) {
                int len = beans.size();
                for (int i = 0; i < len; i++) {
                    vids.add(beans.get(i).videoId);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return vids;
    }

    public static List<CacheBean> getBeansByDate(String date) {
        List<CacheBean> list = new ArrayList<CacheBean>();
        try {
            // The query result replaces the empty default as is, so whatever queryList returns
            // passes straight through; only an exception leaves the empty list.
            list = getInstance().queryList(null, "date=?", new String[] { date }, null, null, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return list;
    }

    public static long deleteNotInDates(String... dates) {
        // Keeps only rows whose date is one of the given dates. Null and empty entries are
        // skipped: for ("d1", "", "d2") the loop builds placeholders "?,?," and args [d1, d2], the
        // trailing comma is cut and the delete runs "date not in (?,?)". If no usable date
        // remains, nothing is deleted and 0 is returned, as with a null or empty array or an
        // exception.
        long result = 0;
        try {
            if (dates != null && dates.length > 0) {
                StringBuilder arg = new StringBuilder();
                StringBuilder placeholders = new StringBuilder();
                List<String> args = new ArrayList<String>();
                for (String date : dates) {
                    if (!TextUtils.isEmpty(date)) {
                        arg.append(date).append(",");
                        placeholders.append("?,");
                        args.add(date);
                    }
                }
                if (!TextUtils.isEmpty(arg.toString())) {
                    // values only feeds the debug log; the SQL itself uses the placeholders and
                    // bound args.
                    String values = arg.toString().substring(0, arg.length() - 1);
                    if (DebugFlags.isDebug) {
                        OttLog.warn("pp2pcache_P2PCacheDao", "deleteDate : " + values);
                    }
                    // 日期以参数绑定方式传入，不直接拼接到SQL中
                    result = getInstance().delete("date not in (" + placeholders.substring(0, placeholders.length() - 1) + ")",
                            args.toArray(new String[args.size()]));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * 删除数据库中的一条条目
     *
     * @param showId
     */
    public static long deleteByShowId(String showId) {
        // Rows are matched on the isExist column against the given value; an empty value deletes
        // nothing and returns 0, as does an exception.
        long result = 0;
        try {
            if (!TextUtils.isEmpty(showId)) {
                if (DebugFlags.isDebug) {
                    OttLog.warn("pp2pcache_P2PCacheDao", "deleteShowId : " + showId);
                }
                result = getInstance().delete("isExist=?", new String[] { showId });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * 新增或更新某个bean
     *
     * @param bean
     */
    public static void saveBean(final CacheBean bean) {
        if (bean != null) {
            try {
                // Builds a row holding every column cursorToBean reads and inserts it; a null bean
                // is ignored and insert failures are only printed.
                ContentValues values = new ContentValues();
                values.put("videoId", bean.videoId);
                values.put("vvCount", bean.vvCount);
                values.put("p2pSize", bean.p2pSize);
                values.put("cdnSize", bean.cdnSize);
                values.put("m3u8Url", bean.m3u8Url);
                values.put("quality", bean.quality);
                values.put("tsCount", bean.tsCount);
                values.put("isPublish", bean.isPublish);
                values.put("date", bean.date);
                values.put("isDownFinish", bean.isDownFinish);
                values.put("isExist", bean.isExist);
                values.put("isPrepush", bean.isPrepush);
                values.put("dataInfo", bean.dataInfo);
                values.put("sceneInfo", bean.sceneInfo);
                values.put("reserve1", bean.reserve1);
                values.put("reserve2", bean.reserve2);
                values.put("h265", bean.h265);
                getInstance().insert(values);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public static void saveBeanSafe(final CacheBean bean) {
        if (bean != null) {
            try {
                ContentValues values = new ContentValues();
                values.put("videoId", bean.videoId);
                values.put("vvCount", bean.vvCount);
                values.put("p2pSize", bean.p2pSize);
                values.put("cdnSize", bean.cdnSize);
                values.put("m3u8Url", bean.m3u8Url);
                values.put("quality", bean.quality);
                values.put("tsCount", bean.tsCount);
                values.put("isPublish", bean.isPublish);
                values.put("date", bean.date);
                values.put("isDownFinish", bean.isDownFinish);
                values.put("isExist", bean.isExist);
                values.put("isPrepush", bean.isPrepush);
                values.put("dataInfo", bean.dataInfo);
                values.put("sceneInfo", bean.sceneInfo);
                values.put("reserve1", bean.reserve1);
                values.put("reserve2", bean.reserve2);
                values.put("h265", bean.h265);
                getInstance().insert(values);
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 查询写磁盘值
     *
     * @return
     */
    public static CacheBean getDiskSizeRecord() {
        CacheBean bean = null;
        try {
            // The disk-size record shares this table under the fixed videoId
            // "PROXY_WRITE_DISK_SIZE"; the result is null when the lookup yields nothing or the
            // query fails.
            bean = (CacheBean) getInstance().queryOne(null, "videoId=?", new String[] { "PROXY_WRITE_DISK_SIZE" }, null, null, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bean;
    }

}
