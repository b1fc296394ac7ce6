/*
 * Stores prefetch records as CacheBean rows in the "p2pPush" table through one lazily created
 * BaseDao subclass, mapping rows with the same seventeen columns as the cache table. savePushData
 * rewrites a bean's videoId into the composite key videoId_quality and hands it to saveBean, which
 * trims the table when it holds 50000 rows before inserting. getBean and deleteByVideoId address
 * rows by that same composite key, so callers must build keys the same way, and saveBean with
 * fromPreload false deletes instead of inserting.
 */
package com.calbetra.m3u8Proxy.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import com.calbetra.m3u8Proxy.DebugFlags;
import com.calbetra.m3u8Proxy.p2pvideocache.CacheBean;
import com.calbetra.ottsdkwrapper.OttLog;

public class P2PPushDao extends BaseDao {
    /**
     * Created on the first getInstance call and shared afterwards.
     */
    public static P2PPushDao instance;
    
    @Override
    public Object parseCursor(Cursor cursor) {
        // Query results here are cast to CacheBean, which relies on this returning the bean
        // cursorToBean builds.
        return cursorToBean(cursor);
    }

    private P2PPushDao() {
        super("p2pPush");
    }

    public static P2PPushDao getInstance() {
        if (instance == null) {
            instance = new P2PPushDao();
        }
        return instance;
    }

    public CacheBean cursorToBean(Cursor cursor) {
        // If a column read throws, later fields keep their defaults and the partly filled bean is
        // still returned.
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
     * fromPreload为true时新增或更新某个bean，否则按videoId删除
     *
     * @param bean
     */
    public static boolean saveBean(final CacheBean bean, boolean fromPreload) {
        boolean result = false;
        if (bean != null) {
            if (fromPreload) {
                try {
                    long count = getInstance().count();
                    // Trimming runs only when the count is exactly 50000; it deletes every row
                    // whose date appears among the 5000 rows with the lowest dates, so if those
                    // 5000 span dates d1 and d2, all d1 and d2 rows go, which can be more than
                    // 5000.
                    if (count == 50000) {
                        long normalResult = getInstance().deleteWhere("date in (select date from p2pPush order by date limit 0, 5000)");
                        OttLog.warn("pp2pcache_P2PPushDao", "update cache up to MAX_SIZE_CACHE=50000! delete result:" + normalResult);
                    }

                    ContentValues values = new ContentValues();
                    values.put("videoId", bean.videoId);
                    values.put("vvCount", bean.vvCount);
                    values.put("cdnSize", bean.cdnSize);
                    values.put("p2pSize", bean.p2pSize);
                    values.put("tsCount", bean.tsCount);
                    values.put("quality", bean.quality);
                    values.put("m3u8Url", bean.m3u8Url);
                    values.put("isPublish", bean.isPublish);
                    values.put("isDownFinish", bean.isDownFinish);
                    values.put("isExist", bean.isExist);
                    values.put("isPrepush", bean.isPrepush);
                    values.put("dataInfo", bean.dataInfo);
                    values.put("sceneInfo", bean.sceneInfo);
                    values.put("h265", bean.h265);
                    values.put("reserve1", bean.reserve1);
                    values.put("reserve2", bean.reserve2);
                    values.put("date", bean.date);
                    final long insertResult = getInstance().insert(values);
                    // Insert reports -1 on failure, so any other value counts as success.
                    result = insertResult == -1 ? false : true;
                    if (DebugFlags.isDebug) {
                        OttLog.debug("pp2pcache_P2PPushDao", "updateP2PCache");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                // Without fromPreload the bean only supplies the key: rows with its videoId are
                // deleted, and success means the delete did not return -1.
                long count = getInstance().delete("videoId=?", new String[] { bean.videoId });
                result = count == -1 ? false : true;
            }
        }
        return result;
    }

    /**
     * 从p2p-push中按照videoId + quality查询，没找到就新建一个
     *
     * @param videoId
     * @param quality
     * @return
     */
    public static CacheBean getBean(String videoId, String quality) {
        CacheBean bean = null;
        try {
            // Builds the composite key savePushData stores under, e.g. "v1" and "720" become
            // "v1_720"; a null result or an exception yields a new empty bean, so this never
            // returns null.
            videoId = videoId + "_" + quality;
            if (!TextUtils.isEmpty(videoId)) {
                bean = getBeanByVideoId(videoId);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (bean == null) {
            bean = new CacheBean();
        }
        if (DebugFlags.isDebug) {
            OttLog.debug("pp2pcache_P2PPushDao", "getP2PPushBean :  " + (bean != null ? bean.toString() : "bean is null."));
        }
        return bean;
    }

    public static CacheBean getBeanByVideoId(String videoId) {
        // Takes the already combined key; no quality suffix is appended here.
        return (CacheBean) getInstance().queryOne(null, "videoId=?", new String[] { videoId }, null, null, null);
    }

    public static long deleteByVideoId(String videoId) {
        if (DebugFlags.isDebug) {
            OttLog.debug("pp2pcache_P2PPushDao", "deleteById vid_qua: " + videoId);
        }
        // Expects the combined videoId_quality key, matching what savePushData stored.
        return getInstance().delete("videoId=?", new String[] { videoId });
    }

    /**
     * 将预取数据更新到数据库中
     *
     * @param bean
     */
    public static void savePushData(CacheBean bean) {
        if (bean != null) {
            if (!TextUtils.isEmpty(bean.videoId) && !TextUtils.isEmpty(bean.quality)) {
                // videoId + "_" + quality
                bean.videoId = bean.videoId + "_" + bean.quality;
                saveBean(bean, true);
            } else {
                // Beans lacking either part are only logged and never saved.
                OttLog.debug("pp2pcache_P2PPushDao", "savePushDataToDB vid or quq is null.");
            }
        }
    }

}
