/*
 * Caches the HLS segments of one video and quality into a per-video subdirectory while they play,
 * writes a local m3u8 playlist beside them, and records the cached video in the push database. The
 * constructor runs initCache, which checks network, storage, quality and config switches, creates
 * the subdirectory and picks a disk-usage strategy; the shared initialized flag is cleared by many
 * failure paths. saveM3U8ToLocal must succeed before memory-based segment saves are accepted.
 * saveTs sends each segment either to saveTsFromPath, which moves an already-downloaded file into
 * place, or to saveTsFromMemory2, which streams the bytes; both write through a DiscCache bound to
 * the strategy. The strategy calls back notify to evict other videos, and deleteM3U8File reports
 * statistics and removes the subdirectory once it holds no files.
 */
package com.calbetra.m3u8Proxy.p2pvideocache;

import android.text.TextUtils;

import com.calbetra.m3u8Proxy.AppContext;
import com.calbetra.m3u8Proxy.DebugFlags;
import com.calbetra.m3u8Proxy.ErrorCode;
import com.calbetra.m3u8Proxy.ProxyP2pUtil;
import com.calbetra.m3u8Proxy.SystemProperty;
import com.calbetra.m3u8Proxy.TsMemoryFile;
import com.calbetra.m3u8Proxy.Config;
import com.calbetra.m3u8Proxy.PUtils.CommonUtils;
import com.calbetra.m3u8Proxy.PUtils.FileUtils;
import com.calbetra.m3u8Proxy.PUtils.M3u8Utils;
import com.calbetra.m3u8Proxy.PUtils.NetworkStateUtils;
import com.calbetra.m3u8Proxy.dao.P2PPushDao;
import com.calbetra.m3u8Proxy.file.DiscCache;
import com.calbetra.m3u8Proxy.file.DiskUsageCache;
import com.calbetra.m3u8Proxy.file.DiskUsageCallback;
import com.calbetra.m3u8Proxy.file.P2pTotalSizeDiskUsage;
import com.calbetra.m3u8Proxy.file.ServerCtlDiskUsage;
import com.calbetra.m3u8Proxy.videocache.StorageUtils;
import com.calbetra.ottsdkwrapper.CloudConfigWrapper;
import com.calbetra.ottsdkwrapper.OttLog;

import java.io.File;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public class P2PTsCacheSaver implements DiskUsageCallback, SaveTsData {
    private String vid;
    private String oldUrl;
    private String quality;
    private File rootDir;
    private File subSaveDir;
    /**
     * Segment count of the playlist; it is part of the m3u8 file name and is compared with
     * realTsCount to judge whether the download finished.
     */
    private int totalTsCount;
    /**
     * Disk-usage strategy chosen in initCache; it is handed to every DiscCache and calls notify on
     * this object when space must be freed.
     */
    private DiskUsageCache saveStrategy;
    /**
     * Writer for the segment currently being saved; each save resets it to null first so the
     * finally block only closes or deletes a writer created by that call.
     */
    private DiscCache tsWriter;
    /**
     * Cleared by init failures, full cache, reserveSpace refusals, IO errors, too many memory
     * failures and notify; once false, saveTsFromMemory2 refuses every segment and isInit reports
     * false.
     */
    private AtomicBoolean initialized = new AtomicBoolean(false);
    /**
     * Counts exceptions thrown in saveTsFromMemory2; after 11 of them the saver disables itself.
     */
    private AtomicInteger memSaveFailCount = new AtomicInteger(0);
    /**
     * Set once saveM3U8ToLocal has written or found a playlist; saveTsFromMemory2 refuses to store
     * segments until it is true.
     */
    private boolean m3u8Saved = false;
    /**
     * Filled from P2PHotVidMTop.getHotVideoVVCount at construction and used only as a field of the
     * m3u8 file name.
     */
    private long createTime = 0;
    /**
     * Number of segments saved and fully verified in this session; drives publishing to the engine
     * and the more-than-10 threshold in deleteM3U8File.
     */
    private int realTsCount = 0;
    /**
     * Divisor for publishing: each save attempt ends with a publish when realTsCount is a multiple
     * of it, which includes a count of 0 and repeats while failed attempts leave the count
     * unchanged.
     */
    private int publishInterval = 10;
    /**
     * Bytes written since the last report; the finally block of each save flushes it to
     * P2PCacheUtils and resets it so every byte is counted once.
     */
    private long writeDiskSize = 0;
    /**
     * Cumulative bytes placed in the cache in this session, reported as cdnSize and in the
     * statistics event.
     */
    private long tsDownloadSize = 0;
    /**
     * Result of creating the subdirectory; only reported in the playlist event.
     */
    private boolean m3u8DirCreated = false;
    /**
     * Read from P2PCacheUtils.isReadFromDisk in initCache; while false, checkTsFilePath always
     * fails and every segment goes through the memory path.
     */
    private AtomicBoolean tsCheckEnabled = new AtomicBoolean(true);

    /**
     * initCache runs at the end of construction, so isInit is meaningful as soon as the object
     * exists; a null rootDir falls back to the app's individual cache directory.
     */
    public P2PTsCacheSaver(String vid, String quality, String oldUrl, int totalTsCount, int stub, File rootDir) {
        this.vid = vid;
        this.oldUrl = oldUrl;
        this.quality = quality;
        this.totalTsCount = totalTsCount;
        this.rootDir = rootDir;
        this.createTime = P2PHotVidMTop.getHotVideoVVCount(vid);
        initCache();
    }

    @Override
    public boolean isInit() {
        return initialized.get();
    }

    @Override
    public void clear() {
        if (DebugFlags.debugTs) {
            OttLog.debug("pp2pcache_P2PSaveTsData", "clear ");
        }
        if (saveStrategy != null) {
            saveStrategy = null;
        }
        if (subSaveDir != null) {
            subSaveDir = null;
        }
        if (tsWriter != null) {
            tsWriter = null;
        }
    }

    /**
     * Decides whether this saver may cache at all: every gate must pass before the subdirectory
     * and strategy are created and initialized becomes true.
     */
    public void initCache() {
        try {
            if (rootDir == null) {
                rootDir = StorageUtils.getIndividualCacheDirectory(AppContext.context);
            }
            if (rootDir == null) {
                OttLog.error("pp2pcache_P2PSaveTsData", "mRootDir is null.");
                initialized.set(false);
                return;
            }

            // Network eligibility is checked before the storage and config reads; failing here
            // leaves tsCheckEnabled at its default true.
            if (!NetworkStateUtils.isP2PNetEnabled()) {
                initialized.set(false);
                OttLog.error("pp2pcache_P2PSaveTsData", "getPP2PNetEnable no enable");
                return;
            }
            tsCheckEnabled.set(P2PCacheUtils.isReadFromDisk());

            boolean availableStorage = CacheContinueUtil.checkAvailableStorage(rootDir);
            boolean isValidDir = rootDir != null && rootDir.exists();
            boolean pp2pEnable = ProxyP2pUtil.isPp2pEnabled();
            boolean pp2pCacheDown = ProxyP2pUtil.isPp2pCacheDownEnabled();
            boolean isForceStop = P2PCacheUtils.isCacheForceStopped();
            boolean isRegion = ProxyP2pUtil.isRegionEnabled();
            boolean writeDiskIsFull = P2PCacheUtils.isSaveCacheFull();
            boolean memoryClose = ProxyP2pUtil.isMemoryCloseEnabled();

            // Only qualities containing "hd4" are restricted: they need
            // CacheContinueUtil.diskTotal of at least 5.0, so "hd4" with diskTotal 3.2 fails init,
            // while "hd2" or an empty quality always passes this check.
            boolean isNeedQua = true;
            if (TextUtils.isEmpty(quality)) {
                isNeedQua = true;
            } else {
                if (quality.contains("hd4")) {
                    if (CacheContinueUtil.diskTotal < 5.0F) {
                        isNeedQua = false;
                    } else {
                        isNeedQua = true;
                    }
                } else {
                    isNeedQua = true;
                }
            }

            // a non-empty debug property overrides the config value
            String debugTsSave = SystemProperty.getPropertyWithDefault("debug.proxy.pp2p.ts.save", "");
            // tsSave is true only when the chosen string equals "true" exactly; a debug property
            // of "false" overrides a config value of "true", and any other text such as "TRUE"
            // also counts as false.
            boolean tsSave = "true".equals(TextUtils.isEmpty(debugTsSave)
                    ? Config.getString("proxy.pp2p.cache.ts.save", "true") : debugTsSave);
            publishInterval = CloudConfigWrapper.getIntConfig("proxy.pp2p.cache.ts.save.publishcnt", 10);

            OttLog.debug("pp2pcache_P2PSaveTsData", "initCache checkAvailableStorage : " + availableStorage + " ,isValidDir : " + isValidDir +
                    " ,pp2pEnable : " + pp2pEnable + " ,pp2pCacheDown :" + pp2pCacheDown + " , isForceStop : " + isForceStop +
                    " ,tsSave : " + tsSave + " ,isRegion : " + isRegion + " , isNeedQua : " + isNeedQua + " pubishCnt : " + publishInterval +
                    " ,writeDiskIsFull : " + writeDiskIsFull + " ,mM3U8DirCreate=" + m3u8DirCreated + " ,memClose : " + memoryClose);


            // A single failing condition leaves initialized false and subSaveDir null, which later
            // makes saveM3U8ToLocal bail out as well.
            if (!pp2pEnable || !pp2pCacheDown || !availableStorage || (!isValidDir) || isForceStop || (!tsSave) || (!isRegion)
                    || (!isNeedQua) || writeDiskIsFull || memoryClose) {
                initialized.set(false);
                return;
            }

            // Subdirectory named vid_quality, for example vid "abc" with quality "hd2" gives
            // "abc_hd2"; segment and playlist names reuse this prefix.
            subSaveDir = new File(rootDir, vid + "_" + quality);

            // The result is only recorded; initialization continues even when the directory could
            // not be created.
            this.m3u8DirCreated = FileUtils.ensureDirectory(subSaveDir);

            // Both strategies get this object as the callback and ProxyConfig.maxCacheSize as the
            // limit; the hot-video switch selects a server-controlled strategy over a plain
            // total-size one.
            if (P2PHotVidMTop.isHotVidEnabled()) {
                saveStrategy = new ServerCtlDiskUsage(this, (long) ProxyConfig.maxCacheSize);
            } else {
                saveStrategy = new P2pTotalSizeDiskUsage(this, (long) ProxyConfig.maxCacheSize);
            }
            initialized.set(true);
        } catch (Exception e) {
            e.printStackTrace();
            OttLog.error("pp2pcache_P2PSaveTsData", "initCache exception : " + e.getMessage());
            initialized.set(false);
        }
    }

    /**
     * Lists files in the target's parent directory whose names start with vid_quality and end with
     * ".m3u8"; only the first entry returned by listFiles is checked for non-zero length, so a
     * playlist with different count or creation fields in its name still counts as existing.
     */
    private boolean isM3u8Exist(File saveFile) {
        if (saveFile == null)
            return false;
        boolean isExist = false;
        try {
            File[] m3u8Array = saveFile.getParentFile().listFiles(
                    new FilenameFilter() {
                        @Override
                        public boolean accept(File dir, String name) {
                            return !TextUtils.isEmpty(name) && name.startsWith(vid + "_" + quality) && name.endsWith(".m3u8");
                        }
                    });
            if ((m3u8Array != null && m3u8Array.length > 0) && m3u8Array[0].length() > 0) {
                isExist = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
            OttLog.error("pp2pcache_P2PSaveTsData", "isExist exception : " + e.getMessage());
            // A listing failure also disables the saver, though the method itself just returns
            // false.
            initialized.set(false);
        }
        return isExist;
    }

    @Override
    public void deleteM3U8File() {
        try {
            // Requires more than 10 verified segments: a session that kept exactly 10 writes no
            // database row and no event.
            if (realTsCount > 10) {
                HashMap<String, String> dataMap = new HashMap<>();
                StringBuilder start_info = new StringBuilder();
                start_info.append("vid:").append(vid);
                start_info.append("_tscount:").append(totalTsCount);

                CacheBean cacheBean = P2PPushDao.getBeanByVideoId(vid + "_" + quality);
                // An existing row that is a push, or carries dataInfo, keeps its publish state,
                // push type and data; otherwise the row is written as a playing save with default
                // publish state and empty push data.
                if (cacheBean != null && (cacheBean.isPrepush == ProxyConfig.TYPE_PUSH || !TextUtils.isEmpty(cacheBean.dataInfo))) {
                    CacheBean bean = new CacheBean();
                    bean.videoId = vid;
                    bean.vvCount = String.valueOf(totalTsCount);
                    bean.cdnSize = String.valueOf(tsDownloadSize);
                    bean.p2pSize = "0";
                    bean.tsCount = String.valueOf(realTsCount);
                    bean.quality = quality;
                    bean.m3u8Url = oldUrl;
                    bean.isPublish = cacheBean.isPublish;
                    // Marked finished when fewer than 10 segments are missing, e.g. 120 total and
                    // 112 kept gives 8, so "1"; isExist is always "1" inside this branch because
                    // realTsCount already exceeds 10.
                    bean.isDownFinish = (totalTsCount - realTsCount) < 10 ? "1" : "0";
                    bean.isExist = realTsCount > 10 ? "1" : "0";
                    bean.isPrepush = cacheBean.isPrepush;
                    bean.dataInfo = cacheBean.dataInfo;
                    bean.sceneInfo = cacheBean.sceneInfo;
                    // The h265 flag is derived only from a quality prefix of "mp5".
                    bean.h265 = quality.startsWith("mp5") ? "1" : "0";
                    bean.reserve1 = "push";
                    bean.reserve2 = "cdn";
                    bean.date = String.valueOf(ProxyConfig.defaultValue);
                    P2PPushDao.savePushData(bean);
                } else {
                    CacheBean cb = new CacheBean();
                    cb.videoId = vid;
                    cb.vvCount = String.valueOf(totalTsCount);
                    cb.cdnSize = String.valueOf(tsDownloadSize);
                    cb.p2pSize = "0";
                    cb.tsCount = String.valueOf(realTsCount);
                    cb.quality = quality;
                    cb.m3u8Url = oldUrl;
                    cb.isPublish = ProxyConfig.TYPE_DEFAULT;
                    cb.isDownFinish = (totalTsCount - realTsCount) < 10 ? "1" : "0";
                    cb.isExist = realTsCount > 10 ? "1" : "0";
                    cb.isPrepush = ProxyConfig.TYPE_PLAYING;
                    cb.dataInfo = "";
                    cb.sceneInfo = "";
                    cb.h265 = quality.startsWith("mp5") ? "1" : "0";
                    cb.reserve1 = "playing_save";
                    cb.reserve2 = "";
                    cb.date = String.valueOf(ProxyConfig.defaultValue);
                    P2PPushDao.savePushData(cb);
                }

                dataMap.put("pp2p_cache_from_down_ts_count", String.valueOf(totalTsCount));
                dataMap.put("pp2p_cache_from_down_real_ts_count", String.valueOf(realTsCount));
                dataMap.put("pp2p_cache_ts_down_size", String.valueOf(tsDownloadSize));
                dataMap.put("pp2p_cache_start_info", start_info.toString());
                dataMap.put("pp2p_cache_alarm_start_time", String.valueOf(System.currentTimeMillis()));
                ProxyP2pUtil.reportEvent(ErrorCode.PROXY_TS_CACHE_DOWNLOAD, "99875", dataMap);
            }

            // Counts every entry except playlists; the directory is a candidate for removal only
            // when that count is zero.
            if (subSaveDir != null) {
                File[] tsArray = subSaveDir.listFiles(
                        new FilenameFilter() {
                            @Override
                            public boolean accept(File dir, String name) {
                                return !TextUtils.isEmpty(name) && !name.endsWith(".m3u8");
                            }
                        });
                if ((tsArray == null || tsArray.length <= 0)) {
                    OttLog.debug("pp2pcache_P2PSaveTsData", "deleteM3U8File mSubSaveDir : " + subSaveDir.getName());
                    subSaveDir.delete();
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void saveM3U8ToLocal() {
        FileWriter writer = null;
        if (subSaveDir == null) {
            m3u8Saved = false;
            initialized.set(false);
            return;
        }

        try {
            P2PCacheUtils.refreshCacheDate();
            // Name layout vid_quality_defaultValue_createTime_totalTsCount.m3u8; isM3u8Exist
            // matches only the vid_quality prefix, so the remaining fields do not decide reuse.
            String m3u8SaveName = vid + "_" + quality + "_" + ProxyConfig.defaultValue + "_" + createTime + "_" + totalTsCount + ".m3u8";
            File m3U8SaveFile = new File(subSaveDir, m3u8SaveName);
            if (isM3u8Exist(m3U8SaveFile)) {
                if (DebugFlags.debugM3u8) {
                    OttLog.debug("pp2pcache_P2PSaveTsData", "saveM3U8ToLocal is Exist : "
                            + m3u8SaveName + " ,file length : " + m3U8SaveFile.length());
                }
            } else {
                writer = new FileWriter(m3U8SaveFile);
                // The playlist body is built by M3u8Utils from the original URL rather than copied
                // from a downloaded playlist.
                String saveUrl = M3u8Utils.buildM3u8Content(oldUrl);
                writer.write(saveUrl);
                if (DebugFlags.debugM3u8) {
                    OttLog.debug("pp2pcache_P2PSaveTsData", "saveM3U8ToLocal write finish : " + m3u8SaveName +
                            ", totalCount : " + totalTsCount + "saveM3U8ToLocal oldUrl : " + oldUrl + "\n ,saveUrl : " + saveUrl);
                }
            }

            // Set whether the playlist was just written or already present, so a reused playlist
            // also unlocks memory saves.
            this.m3u8Saved = true;

            HashMap<String, String> dataMap = new HashMap<>();
            StringBuilder start_info = new StringBuilder();
            start_info.append("vid:").append(vid).append("_").append(quality);
            dataMap.put("pp2p_cache_create_dir", String.valueOf(m3u8DirCreated));
            dataMap.put("pp2p_cache_start_info", start_info.toString());
            dataMap.put("pp2p_cache_alarm_start_time", String.valueOf(System.currentTimeMillis()));
            ProxyP2pUtil.reportEvent(ErrorCode.PROXY_TS_CACHE_DOWNLOAD, "99857", dataMap);

        } catch (IOException e) {
            e.printStackTrace();
            OttLog.error("pp2pcache_P2PSaveTsData", "saveM3U8ToLocal exception : " + e.getMessage());
            m3u8Saved = false;
            initialized.set(false);
        } finally {
            CommonUtils.closeQuietly(writer);
        }
    }

    /**
     * Moves an already-downloaded segment file into the cache with replaceWith instead of copying
     * bytes, then verifies lengths; returns true when the segment is kept or was already cached.
     */
    private boolean saveTsFromPath(TsMemoryFile tsData) {
        if (tsData == null) {
            OttLog.error("pp2pcache_P2PSaveTsData", "saveTsFromPath tsFile is null");
            return false;
        }
        if (TextUtils.isEmpty(tsData.exbName)) {
            OttLog.error("pp2pcache_P2PSaveTsData", "saveTsFromPath tsFilePath is null");
            return false;
        }
        // A full cache disables the saver before any file is touched.
        if (P2PCacheUtils.isSaveCacheFull()) {
            initialized.set(false);
            return false;
        }

        boolean isWriteFinish = false;
        boolean isDelete = false;
        tsWriter = null;
        try {
            long tsFileDisk;
            boolean saveFileFinish = false;
            boolean rename;
            File tsFileDisk2 = new File(tsData.exbName);
            if (tsFileDisk2 != null && tsFileDisk2.exists()) {
                // Segment file name is vid_quality_, the MD5 of the base name extracted from
                // contentType, and realIndex; the same layout is used by saveTsFromMemory2, so
                // either path recognises the other's files.
                String md5Name = CommonUtils.md5(P2PCacheUtils.extractBaseName(tsData.contentType));
                String saveFileName = vid + "_" + quality + "_" + md5Name + "_" + tsData.realIndex;
                File saveFile = new File(subSaveDir.getAbsolutePath(), saveFileName);
                // A non-empty existing file counts as success without writing; returning from
                // inside the try still runs the finally block, which may publish to the engine.
                if (saveFile.exists() && saveFile.length() > 0) {
                    if (DebugFlags.debugTs) {
                        OttLog.debug("pp2pcache_P2PSaveTsData", "saveTsFromPath(" + tsData.realIndex + ") exist saveFile : " + saveFile.getName());
                        return true;
                    }
                    return true;
                }
                if (DebugFlags.debugTs) {
                    OttLog.debug("pp2pcache_P2PSaveTsData", "saveTsFromPath(" + tsData.realIndex + ") no exist saveFile : "
                            + saveFile.getAbsolutePath() + " ,tsFileDisk : " + tsFileDisk2.getAbsolutePath());
                }
                tsWriter = new DiscCache(saveFile, saveStrategy);
                // A true result from reserveSpace means the strategy refuses the space, so the
                // saver is disabled and the finally block deletes the writer's file.
                if (tsWriter.reserveSpace(tsData.downloaded)) {
                    isDelete = true;
                    initialized.set(false);
                    if (DebugFlags.debugTs) {
                        OttLog.debug("pp2pcache_P2PSaveTsData", "saveTsFromPath(" + tsData.realIndex + ") isStopDownload  ,saveFileName : " + saveFileName);
                    }
                    return false;
                }
                // The source length must equal the reported download size for the segment to be
                // kept.
                tsFileDisk = tsFileDisk2.length();
                saveFileFinish = tsFileDisk == tsData.downloaded;

                // The byte counters grow as soon as the move succeeds, before verification, so
                // bytes of a segment later deleted are still counted.
                rename = tsWriter.replaceWith(tsFileDisk2);
                if (rename) {
                    writeDiskSize += tsFileDisk;
                    tsDownloadSize += tsFileDisk;
                    tsWriter.complete();
                    if (P2PCacheUtils.isMd5Encrypt()) {
                        // With MD5 encryption enabled the stored file carries one extra block, so
                        // with downloaded 1000 the writer must report 1000 plus
                        // ProxyConfig.blockSize available bytes.
                        isWriteFinish = tsWriter.available() == (tsData.downloaded + ProxyConfig.blockSize);
                    } else {
                        isWriteFinish = tsWriter.available() == tsData.downloaded;
                    }
                    boolean checkWrite = tsWriter.isCompleted();
                    // The segment is kept and counted only when the writer is complete, the source
                    // length matched and the stored size matched; any failure marks it for
                    // deletion.
                    if (checkWrite && saveFileFinish && isWriteFinish) {
                        isDelete = false;
                        realTsCount++;
                    } else {
                        isDelete = true;
                    }
                } else {
                    isDelete = true;
                }
                if (DebugFlags.debugTs) {
                    OttLog.debug("pp2pcache_P2PSaveTsData", "saveTsFromPath(" + tsData.realIndex + ") tsFileDisk : "
                            + tsFileDisk + " ,mDownloadedSize : " + tsData.downloaded + " ,saveFinish : " + saveFileFinish +
                            " ,isWriteFinish : " + isWriteFinish + " ,isDelete : " + isDelete + " ,saveFileName : " + saveFileName + " ,rename : " + rename);
                }
            } else {
                // A missing source file returns false but marks nothing for deletion, since no
                // writer was created.
                isDelete = false;
                OttLog.debug("pp2pcache_P2PSaveTsData", "saveTsFromPath tsFileDisk no exist");
                return false;
            }
        } catch (Throwable e) {
            e.printStackTrace();
            isDelete = true;
        } finally {
            if (DebugFlags.debugTs) {
                OttLog.debug("pp2pcache_P2PSaveTsData", "saveTsFromPath writeDiskSize : " + writeDiskSize);
            }
            // Flushes this call's bytes to the shared cache-size counter and resets the field so
            // the next save starts from zero.
            if (writeDiskSize > 0) {
                P2PCacheUtils.updateSaveCacheDataSize(writeDiskSize);
                writeDiskSize = 0;
            }
            // The writer is closed before any delete, on success and failure alike.
            if (tsWriter != null) {
                tsWriter.close();
            }

            if (isDelete && tsWriter != null) {
                tsWriter.delete();
            }
            // Runs after every attempt, so the engine is asked to pick up the playing files
            // whenever the kept count sits on a multiple of publishInterval.
            if (realTsCount % publishInterval == 0) {
                P2PCacheMgr.getInstance().playingFileToEngineAsync(vid, quality);
            }
        }
        return !isDelete;
    }

    /**
     * Decides whether the downloaded temp file can be used directly: it must exist, be non-empty
     * and have exactly the downloaded size, and disk reads must be enabled; downloaded 500 with a
     * 480-byte file gives false.
     */
    private boolean checkTsFilePath(TsMemoryFile tsFile) {
        boolean isFile = false;
        if (tsFile == null) {
            isFile = false;
        } else if (TextUtils.isEmpty(tsFile.exbName)) {
            isFile = false;
        } else {
            try {
                File tsFileDisk = new File(tsFile.exbName);
                if (tsFileDisk != null && tsFileDisk.exists() && tsFileDisk.length() >0 &&
                        tsFileDisk.length() == tsFile.downloaded) {
                    isFile = true;
                } else {
                    isFile = false;
                }
                if(DebugFlags.debugTs){
                    OttLog.debug("pp2pcache_P2PSaveTsData", "checkTsFilePath: " +tsCheckEnabled.get()
                            + " ,fileCheck : " + isFile +" ,file.exists() : "+ tsFileDisk.exists()+" ,file length : "
                            + tsFileDisk.length() + " , mDownloadedSize : " + tsFile.downloaded);
                }
            } catch (Exception e) {
                // On an exception the file check stays false, so the segment falls back to the
                // memory path.
                e.printStackTrace();
            }
            isFile = tsCheckEnabled.get()&&isFile;
        }
        return isFile;
    }

    @Override
    public boolean saveTs(TsMemoryFile tsData) {
        boolean saveResult = false;
        if (tsData == null) {
            OttLog.error("pp2pcache_P2PSaveTsData", "tsFile is null.");
        } else {
            try {
                boolean checkTs = checkTsFilePath(tsData);
                if (DebugFlags.debugTs) {
                    OttLog.debug("pp2pcache_P2PSaveTsData", "tsFile.tsFilePath : " + tsData.exbName + " ,checkTs : " + checkTs);
                }
                if (checkTs) {
                    saveResult = saveTsFromPath(tsData);
                } else {
                    saveResult = saveTsFromMemory2(tsData);
                }
                if (DebugFlags.debugTs) {
                    OttLog.debug("pp2pcache_P2PSaveTsData", " saveTs saveResult : " + saveResult);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return saveResult;
    }

    /**
     * Streams a segment's bytes from memory into the cache; the guards require an initialized
     * saver, a saved playlist, a non-negative index, free cache space and at most 10 earlier
     * exceptions.
     */
    public boolean saveTsFromMemory2(TsMemoryFile tsFile) {
        if (!initialized.get()) {
            OttLog.error("pp2pcache_P2PSaveTsData", "saveTsFromMemory tsFile is null");
            return false;
        }
        if (!m3u8Saved) {
            OttLog.error("pp2pcache_P2PSaveTsData", "saveTsFromMemory no m3u8 File.");
            return false;
        }
        if (tsFile == null) {
            OttLog.error("pp2pcache_P2PSaveTsData", "saveTsFromMemory tsFile is null");
            return false;
        }
        if (tsFile.realIndex < 0) {
            OttLog.error("pp2pcache_P2PSaveTsData", "saveTsFromMemory tsFile mRealTsIndex < 0.");
            return false;
        }
        if (P2PCacheUtils.isSaveCacheFull()) {
            OttLog.debug("pp2pcache_P2PSaveTsData", "saveTsFromMemory checkSaveCacheIsFull is true ");
            initialized.set(false);
            return false;
        }
        // The threshold is exceeded at the eleventh recorded exception, after which this saver
        // stays disabled.
        if (memSaveFailCount.get() > 10) {
            initialized.set(false);
            return false;
        }

        File tsSaveFile = null;
        boolean isDelete = false;
        tsWriter = null;
        try {
            // Same name layout as saveTsFromPath, so a segment already stored by either path is
            // treated as done.
            String tsFileName = vid + "_" + quality + "_" + CommonUtils.md5(P2PCacheUtils.extractBaseName(tsFile.contentType)) + "_" + tsFile.realIndex;
            tsSaveFile = new File(subSaveDir.getAbsolutePath(), tsFileName);
            if (tsSaveFile.exists() && tsSaveFile.length() > 0) {
                if (DebugFlags.debugTs) {
                    OttLog.debug("pp2pcache_P2PSaveTsData", "saveTsFromMemory(" + tsFile.realIndex + ") exist saveFile : " + tsSaveFile.getName());
                    return true;
                }
                return true;
            }
            if (DebugFlags.debugTs) {
                OttLog.debug("pp2pcache_P2PSaveTsData", "saveTsFromMemory(" + tsFile.realIndex + ") no exist saveFile : " + tsSaveFile.getName());
            }
            tsWriter = new DiscCache(tsSaveFile, saveStrategy);
            // A refused reservation disables the saver and the finally block deletes the writer's
            // file.
            if (tsWriter.reserveSpace(tsFile.downloaded)) {
                isDelete = true;
                initialized.set(false);
                if (DebugFlags.debugTs) {
                    OttLog.debug("pp2pcache_P2PSaveTsData", "saveTsFromMemory(" + tsFile.realIndex + ") isStopDownload  ,saveFileName : " + tsFileName);
                }
                return false;
            }
            byte[] buffer = new byte[ProxyConfig.bufferSize];
            int totalBytes = 0;
            int readBytes;
            boolean saveFinish;
            // Copies in chunks of ProxyConfig.bufferSize until readData returns 0; totalBytes is
            // an int.
            while ((readBytes = tsFile.readData(buffer, 0, buffer.length)) != 0) {
                tsWriter.append(buffer, readBytes);
                totalBytes += readBytes;
            }
            //文件保存完成,可读。
            if (totalBytes == tsFile.downloaded) {
                tsWriter.complete();
                isDelete = false;
            } else {
                isDelete = true;
            }
            // Counters include the bytes even when the segment is about to be deleted.
            writeDiskSize += totalBytes;
            tsDownloadSize += totalBytes;
            saveFinish = totalBytes == tsFile.downloaded;
            boolean isWriteFinish = false;
            // Same size rule as the file path: with MD5 encryption the stored size must equal
            // downloaded plus ProxyConfig.blockSize.
            if (P2PCacheUtils.isMd5Encrypt()) {
                isWriteFinish = tsWriter.available() == (tsFile.downloaded + ProxyConfig.blockSize);
            } else {
                isWriteFinish = tsWriter.available() == tsFile.downloaded;
            }
            if (tsWriter.isCompleted() && saveFinish && isWriteFinish) {
                isDelete = false;
                realTsCount++;
            } else {
                isDelete = true;
            }
            if (DebugFlags.debugTs) {
                OttLog.debug("pp2pcache_P2PSaveTsData", "saveTsFromMemory(" + tsFile.realIndex + ") totalBytes : "
                        + totalBytes + " ,mDownloadedSize : " + tsFile.downloaded + " ,saveFinish : " + saveFinish +
                        " ,isWriteFinish : " + isWriteFinish + " ,isDelete : " + isDelete + " ,writeDiskSize : " + writeDiskSize +
                        " ,saveFileName : " + tsFileName);
            }
        } catch (Throwable e) {
            e.printStackTrace();
            OttLog.debug("pp2pcache_P2PSaveTsData", "saveTsFromMemory Exception  : " + e.getMessage());
            isDelete = true;
            // Only thrown exceptions count toward the failure limit; size mismatches delete the
            // segment without counting.
            memSaveFailCount.incrementAndGet();
        } finally {
            if (DebugFlags.debugTs) {
                OttLog.debug("pp2pcache_P2PSaveTsData", "saveTsFromMemory writeDiskSize : " + writeDiskSize);
            }
            if (writeDiskSize > 0) {
                P2PCacheUtils.updateSaveCacheDataSize(writeDiskSize);
                writeDiskSize = 0;
            }
            if (tsWriter != null) {
                tsWriter.close();
            }

            if (isDelete && tsWriter != null) {
                tsWriter.delete();
            }

            if (realTsCount % publishInterval == 0) {
                P2PCacheMgr.getInstance().playingFileToEngineAsync(vid, quality);
            }
        }
        return !isDelete;
    }

    @Override
    public void notify(ArrayList<String> toDeleteVids, String currentVid, boolean maxCacheReached) {
        if (maxCacheReached) {
            initialized.set(false);
        }
        if (DebugFlags.debugTs) {
            OttLog.debug("pp2pcache_P2PSaveTsData", "notify : delete : " + P2PCacheUtils.describeList(toDeleteVids));
        }
        deleteVidsInPushDb(toDeleteVids);
        try {
            P2PCacheMgr.getInstance().removeDownloadTask(toDeleteVids, currentVid, maxCacheReached);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Deletes push-database rows by vid_quality key, the same key format deleteM3U8File looks up;
     * a null or empty list does nothing and empty keys are skipped.
     */
    public void deleteVidsInPushDb(ArrayList<String> deleteVIDs) {
        if (deleteVIDs == null || deleteVIDs.size() <= 0) {
            return;
        }

        try {
            // Iterates over a copy so the loop works on a fixed snapshot of the caller's list.
            ArrayList<String> toDeleteIDs = new ArrayList<String>();
            toDeleteIDs.addAll(deleteVIDs);
            if (toDeleteIDs != null && toDeleteIDs.size() > 0) {
                for (int i = 0, size = toDeleteIDs.size(); i < size; i++) {
                    String vid_qua = toDeleteIDs.get(i);
                    if (DebugFlags.debugTs) {
                        OttLog.debug("pp2pcache_P2PSaveTsData", "deleteVIDInPushDB vid_qua : " + vid_qua);
                    }
                    if (!TextUtils.isEmpty(vid_qua)) {
                        P2PPushDao.deleteByVideoId(vid_qua);
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

}
