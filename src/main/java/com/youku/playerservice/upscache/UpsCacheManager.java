/*
 * Keeps two in-memory caches of UpsCacheEntity objects keyed by vid, one for regular lookups and
 * one for feeds, each value held through a SoftReference so the garbage collector may reclaim it.
 * Lookups compare the entity's expiry time with the clock, drop expired or collected entries and
 * return null in those cases. Inserts first replace any entry with the same vid, then call
 * checkSize, which evicts expired entries and then one least-recently-used key once a map reaches
 * CACHE_MAX_SIZE. Recency lives in one static list shared by both maps, with the most recent vid
 * at index 0. One reference queue is also shared, so collected references can be removed from
 * either map.
 */
package com.youku.playerservice.upscache;

import android.text.TextUtils;
import android.util.Log;

import com.youku.player.util.Logger;
import com.youku.playerservice.util.OrangeUtil;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.SoftReference;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class UpsCacheManager {

    /**
     * Volatile so the double-checked locking in getInstance hands other threads a fully
     * constructed instance.
     */
    private static volatile UpsCacheManager mUpsCacheManager = null;
    /**
     * Regular cache, vid to soft reference; ConcurrentHashMap lets lookups and inserts run from
     * different threads without an outer lock.
     */
    private ConcurrentHashMap<String, UpsCacheEntityRef> mUpsCacheEntityRefs = new ConcurrentHashMap<String, UpsCacheEntityRef>();
    private ConcurrentHashMap<String, UpsCacheEntityRef> mFeedsUpsCacheEntityRefs = new ConcurrentHashMap<String, UpsCacheEntityRef>();
    /**
     * References from both maps register here, so once the collector clears an entity its
     * UpsCacheEntityRef shows up in this queue for cleanCache.
     */
    private ReferenceQueue<UpsCacheEntity> mRefQueue = new ReferenceQueue<UpsCacheEntity>();
    /**
     * Static but overwritten by the constructor, and checkSize compares it with each map on its
     * own, so the limit applies per map, not to both maps together.
     */
    private static int CACHE_MAX_SIZE = 100;
    /**
     * Shared recency list for both maps, index 0 most recent; saveCacheUseLog (static
     * synchronized) and the block in deleteLRU both lock UpsCacheManager.class, which keeps the
     * list's edits serialized.
     */
    private static final List<String> CACHE_USE_LOG_LIST = new LinkedList<String>();

    private UpsCacheManager() {
        // Runs once, on the first getInstance call, so the limit is read from config a single
        // time.
        CACHE_MAX_SIZE = OrangeUtil.getMultiUpsCacheCountLimit();
    }

    public static UpsCacheManager getInstance() {
        if (mUpsCacheManager == null) {
            synchronized (UpsCacheManager.class) {
                if (mUpsCacheManager == null) {
                    mUpsCacheManager = new UpsCacheManager();
                }
            }
        }
        return mUpsCacheManager;
    }

    /**
     * Returns null for an unknown id, a collected referent or an expired entity; on a hit the vid
     * moves to the front of the recency list. Unlike getUpsCacheEntity there is no empty-id check
     * and no param match.
     */
    public UpsCacheEntity getUpsCacheEntityForFeed(String id) {
        if (mFeedsUpsCacheEntityRefs != null) {
            if (mFeedsUpsCacheEntityRefs.containsKey(id)) {
                UpsCacheEntity cacheEntity = null;
                UpsCacheEntityRef reference = mFeedsUpsCacheEntityRefs
                        .get(id);
                if (reference != null) {
                    cacheEntity = reference.get();
                    if (cacheEntity == null) {
                        // The referent was collected. Draining the shared queue removes each
                        // collected reference from whichever map still holds it.
                        cleanCache(mFeedsUpsCacheEntityRefs);
                        return null;
                    }
                    // Both the clock and the stored flag are checked, because the flag may already
                    // have been set before this call even when the time has not passed.
                    if (System.currentTimeMillis() >= cacheEntity.getmExpireTime()) {
                        cacheEntity.setCacheExpired(true);
                        Logger.e("UpsCache", "getUpsCacheEntityForFeed: setCacheExpired");
                    }
                    //缓存使用后不一定此时就过期
                    if (cacheEntity.isCacheExpired()) {
                        // Only the map entry goes; the vid stays in the recency list until a later
                        // save moves it or deleteLRU drops it.
                        mFeedsUpsCacheEntityRefs.remove(id);
                        Logger.e("UpsCache", "removeFeedCache: " + id);
                        return null;
                    } else {
                        //logic:update to first
                        saveCacheUseLog(cacheEntity.getmVid());
                        return cacheEntity;
                    }
                }
            }
        }
        return null;
    }

    /**
     * A hit needs a non-empty id, a live referent, no expiry and a stored param equal to param;
     * every other case, including an exception thrown during the lookup, returns null.
     */
    public UpsCacheEntity getUpsCacheEntity(String id, String param) {
        UpsCacheEntity cacheEntity = null;
        if (!TextUtils.isEmpty(id)) {
            try {
                if (mUpsCacheEntityRefs != null) {
                    if (mUpsCacheEntityRefs.containsKey(id)) {
                        UpsCacheEntityRef reference = mUpsCacheEntityRefs
                                .get(id);
                        if (reference != null) {
                            cacheEntity = reference.get();
                            if (cacheEntity == null) {
                                cleanCache(mUpsCacheEntityRefs);
                                return null;
                            }
                            if (System.currentTimeMillis() >= cacheEntity.getmExpireTime()) {
                                cacheEntity.setCacheExpired(true);
                                Logger.e("UpsCache", "getUpsCacheEntity: setCacheExpired");
                            }
                            if (cacheEntity.isCacheExpired()) {
                                removeCache(id, mUpsCacheEntityRefs);
                                return null;
                            } else {
                                // Example: an entity cached with param "a" and looked up with "b"
                                // returns null but keeps its entry, so a later lookup with "a"
                                // still hits.
                                if (cacheEntity.getmParam().equals(param)) {
                                    // 命中后记录使用失败时仍返回缓存对象
                                    try {
                                        saveCacheUseLog(cacheEntity.getmVid());
                                        Logger.e("UpsCache", "getUpsCacheEntity: " + cacheEntity.getmVid());
                                    } catch (Exception e) {
                                        Log.e("UpsCache", e.getStackTrace().toString());
                                    }
                                } else {
                                    return null;
                                }
                            }
                        }
                    }
                }
            } catch (Exception e) {
                cacheEntity = null;
                Log.e("UpsCache", e.getStackTrace().toString());
            }
        }

        return cacheEntity;
    }

    /**
     * Order matters: the old entry for this vid is removed first so it does not count toward the
     * limit in checkSize, then room is made, then the new reference is stored and the vid becomes
     * most recent.
     */
    public void cacheUpsCacheEntity(UpsCacheEntity cacheEntity) {
        if (cacheEntity != null) {
            if (mUpsCacheEntityRefs == null) {
                mUpsCacheEntityRefs = new ConcurrentHashMap<String, UpsCacheEntityRef>();
            }

            removeCache(cacheEntity.getmVid(), mUpsCacheEntityRefs);
            checkSize(mUpsCacheEntityRefs);
            UpsCacheEntityRef ref = new UpsCacheEntityRef(cacheEntity, mRefQueue);
            mUpsCacheEntityRefs.put(cacheEntity.getmVid(), ref);
            saveCacheUseLog(cacheEntity.getmVid());
            Logger.d("UpsCache", "缓存对象入缓存：id <" + cacheEntity.getmVid() + ">");
        }
    }

    public void cacheFeedUpsCacheEntity(UpsCacheEntity cacheEntity) {
        if (cacheEntity != null) {
            if (mFeedsUpsCacheEntityRefs == null) {
                mFeedsUpsCacheEntityRefs = new ConcurrentHashMap<String, UpsCacheEntityRef>();
            }
            // Same replace, trim, put order as cacheUpsCacheEntity, applied to the feed map.
            if (mFeedsUpsCacheEntityRefs.containsKey(cacheEntity.getmVid())) {
                mFeedsUpsCacheEntityRefs.remove(cacheEntity.getmVid());
            }

            checkSize(mFeedsUpsCacheEntityRefs);
            UpsCacheEntityRef ref = new UpsCacheEntityRef(cacheEntity, mRefQueue);
            mFeedsUpsCacheEntityRefs.put(cacheEntity.getmVid(), ref);
            saveCacheUseLog(cacheEntity.getmVid());
            Logger.d("UpsCache", "缓存对象入缓存：id <" + cacheEntity.getmVid() + ">");
        }
    }


    private void removeCache(String id,
                             ConcurrentHashMap<String, UpsCacheEntityRef> mUpsCacheEntityMap) {
        if (!TextUtils.isEmpty(id)) {
            if (mUpsCacheEntityMap.containsKey(id)) {
                mUpsCacheEntityMap.remove(id);
                Logger.e("UpsCache", "removeCache: " + id);
            }
        }
    }

    /**
     * 将缓存的无用的引用清除掉
     *
     * @param refs 引用列表
     */

    private void cleanCache(ConcurrentHashMap<String, UpsCacheEntityRef> refs) {
        if (refs == null || mRefQueue == null) {
            return;
        }
        UpsCacheEntityRef ref = null;
        // The two-argument remove deletes a key only while it still maps to this exact reference,
        // so a newer entry stored under the same vid after the old one was collected survives.
        while ((ref = (UpsCacheEntityRef) mRefQueue.poll()) != null) {
            mUpsCacheEntityRefs.remove(ref.cacheKey, ref);
            mFeedsUpsCacheEntityRefs.remove(ref.cacheKey, ref);
            Logger.e("UpsCache", "cleanCache: " + ref.cacheKey);
        }
    }

    /**
     * Keeps its vid, because once the referent is cleared get() returns null and the key could no
     * longer be read from the entity.
     */
    private class UpsCacheEntityRef extends SoftReference<UpsCacheEntity> {
        private String cacheKey = "";

        public UpsCacheEntityRef(UpsCacheEntity r, ReferenceQueue<? super UpsCacheEntity> q) {
            super(r, q);
            // r must be non-null; both insert methods check cacheEntity before constructing a
            // reference.
            this.cacheKey = r.getmVid();
        }
    }

    /**
     * 1. expire  过期时间  --已过期
     * 2. lru
     *
     */
    private void checkSize(ConcurrentHashMap<String, UpsCacheEntityRef> refs) {
        if (refs != null) {
            Logger.e("UpsCache", "checkSize: now:" + refs.size() + "++MAX_SIZE: " + CACHE_MAX_SIZE);
            // Example with CACHE_MAX_SIZE 100: a map holding 100 entries first loses all expired
            // ones; if it still holds 100 or more, exactly one LRU key is removed, leaving 99
            // before the put brings it back to 100.
            if (refs.size() >= CACHE_MAX_SIZE) {
                deleteExpire(refs);
            }
            if (refs.size() >= CACHE_MAX_SIZE) {
                deleteLRU(refs);
            }
        }
    }

    private void deleteExpire(ConcurrentHashMap<String, UpsCacheEntityRef> refs) {
        List<String> expireKeys = new LinkedList<String>();
        for (Map.Entry<String, UpsCacheEntityRef> entry : refs.entrySet()) {
            if (entry.getValue() == null) {
                continue;
            }
            // Entries whose referent was already collected are skipped here and leave the map only
            // through cleanCache.
            UpsCacheEntity upsCacheEntity = entry.getValue().get();
            if (upsCacheEntity == null) {
                continue;
            }
            if (System.currentTimeMillis() >= upsCacheEntity.getmExpireTime()) {
                upsCacheEntity.setCacheExpired(true);
            }
            if (upsCacheEntity.isCacheExpired()) {
                expireKeys.add(entry.getKey());
                continue;
            }
        }
        for (String key : expireKeys) {
            removeCache(key, refs);
            Logger.e("UpsCache", "deleteExpire: " + key);
        }
    }

    private void deleteLRU(ConcurrentHashMap<String, UpsCacheEntityRef> refs) {
        //the last one is lru delete.
        synchronized (UpsCacheManager.class) {
            // Walks from the tail, the least recent end, toward the head and evicts the first vid
            // present in this map; vids held only by the other map are passed over, and if no
            // listed vid is in this map nothing is removed.
            for (int i = CACHE_USE_LOG_LIST.size() - 1; i >= 0; i--) {
                String key = CACHE_USE_LOG_LIST.get(i);
                if (refs.containsKey(key)) {
                    CACHE_USE_LOG_LIST.remove(i);
                    Logger.e("UpsCache", "deleteLRU: " + key);
                    removeCache(key, refs);
                    return;
                }
            }
        }
    }


    /**
     * Removing before inserting at index 0 keeps each vid in the list at most once, at its most
     * recent position.
     */
    private static synchronized void saveCacheUseLog(String id) {
        CACHE_USE_LOG_LIST.remove(id);
        CACHE_USE_LOG_LIST.add(0, id);
        Logger.e("UpsCache", "saveCacheUseLog: " + id);
    }

}
