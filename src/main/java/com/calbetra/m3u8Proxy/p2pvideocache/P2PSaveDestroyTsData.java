/*
 * Copies the TS segments of one video and definition into a per-video folder under the proxy cache
 * root during playback, along with a local copy of its playlist. The constructor runs initCache
 * once, which sets the `initialized` flag only when every configuration, network, storage and
 * time-window condition passes. Callers write the playlist with saveM3U8ToLocal first, because
 * saveTsStream refuses segments until `m3u8Saved` is set. saveTs then either moves an existing
 * on-disk segment file or streams the in-memory data into a DiscCache bound to a
 * PlayDestroyDiskUsage watcher, which reports back through notify. Successful saves are counted so
 * the folder is periodically handed to P2PCacheMgr, and deleteM3U8File or clear remove the folder.
 */
package com.calbetra.m3u8Proxy.p2pvideocache;

import android.text.TextUtils;

import com.calbetra.m3u8Proxy.AppContext;
import com.calbetra.m3u8Proxy.DebugFlags;
import com.calbetra.m3u8Proxy.ErrorCode;
import com.calbetra.m3u8Proxy.Config;
import com.calbetra.m3u8Proxy.ProxyP2pUtil;
import com.calbetra.m3u8Proxy.PUtils.CommonUtils;
import com.calbetra.m3u8Proxy.PUtils.FileUtils;
import com.calbetra.m3u8Proxy.PUtils.M3u8Utils;
import com.calbetra.m3u8Proxy.PUtils.NetworkStateUtils;
import com.calbetra.m3u8Proxy.SystemProperty;
import com.calbetra.m3u8Proxy.TsMemoryFile;
import com.calbetra.m3u8Proxy.file.DiscCache;
import com.calbetra.m3u8Proxy.file.DiskUsageCache;
import com.calbetra.m3u8Proxy.file.DiskUsageCallback;
import com.calbetra.m3u8Proxy.file.PlayDestroyDiskUsage;
import com.calbetra.m3u8Proxy.videocache.StorageUtils;
import com.calbetra.ottsdkwrapper.CloudConfigWrapper;
import com.calbetra.ottsdkwrapper.OttLog;

import java.io.File;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Acts both as the writer the proxy calls and as the disk-usage callback. `initialized` is the
 * shared off switch: initCache, hasM3u8File, saveM3U8ToLocal, a true reserveSpace result, too many
 * stream failures and a reflected notify can all set it false. Of the two save paths, only
 * saveTsStream reads it.
 */
public class P2PSaveDestroyTsData implements DiskUsageCallback, SaveTsData {
    /**
     * Created in initCache with this object as its callback; every DiscCache built for a segment
     * is handed this watcher.
     */
    private DiskUsageCache diskUsageWatcher;
    private File rootDir;
    /**
     * Per-video folder (not a file) named vid_definition; it holds both the playlist and the
     * segments.
     */
    private File m3u8File;
    private String vid;
    private String oldUrl;
    private String definition;
    private int totalTsCount;//M3U8 里面ts 总数目
    /**
     * Field rather than local: each save method resets it to null first, so its finally block only
     * closes or deletes the writer created by that call.
     */
    private DiscCache tsFileWriter;
    private AtomicBoolean initialized = new AtomicBoolean(false);//是否初始化成功
    private AtomicInteger failCount = new AtomicInteger(0);//保存TS失败次数
    /**
     * Set by saveM3U8ToLocal; saveTsStream returns false until it is true.
     */
    private boolean m3u8Saved = false;
    /**
     * Read from P2PHotVidMTop in the constructor and embedded in the saved playlist name.
     */
    private long ttid = 0;
    /**
     * Counts only segments that passed every size check; the modulo test in each save's finally
     * block uses it.
     */
    private int downloadedTsCount = 0;
    /**
     * Replaced in initCache by the cloud value; it is the step at which the folder is pushed to
     * P2PCacheMgr.
     */
    private int publishCount = 10;
    /**
     * Grows by the bytes copied in saveTsStream, even when that save is then judged a failure;
     * only logged.
     */
    private long writeDiskSize = 0;
    /**
     * Grows exactly like writeDiskSize but is reported in the deleteM3U8File alarm.
     */
    private long downloadTsSize = 0;
    /**
     * Result of ensureDirectory; initialization does not depend on it, and it is only reported in
     * the saveM3U8ToLocal alarm.
     */
    private boolean dirCreated = false;
    /**
     * Captured once in initCache; when false, isTsFileValid always fails, so every segment takes
     * the streaming path.
     */
    private AtomicBoolean storageAvailable = new AtomicBoolean(true);

    /**
     * @param vid             视频ID
     * @param definition      清晰度
     * @param oldUrl          origin m3u8 content
     * @param totalTsCount    m3u8中ts片段总数目
     * @param blockSize       not used here
     * @param rootDir         the directory of the root of proxy cache dir
     */
    public P2PSaveDestroyTsData(String vid, String definition, String oldUrl, int totalTsCount, int blockSize, File rootDir) {
        this.vid = vid;
        this.oldUrl = oldUrl;
        this.definition = definition;
        this.totalTsCount = totalTsCount;
        this.rootDir = rootDir;
        // Must be read before saveM3U8ToLocal runs, because the playlist file name includes it.
        ttid = P2PHotVidMTop.getHotVideoVVCount(vid);
        // Runs synchronously, so isInit already reflects the decision once the constructor
        // returns; blockSize is never stored.
        initCache();
    }

    @Override
    public boolean isInit() {
        return initialized.get();
    }

    @Override
    public void clear() {
        // Drops the watcher and writer references and deletes the whole folder, but leaves
        // `initialized` as it was.
        if (DebugFlags.isDebug) {
            OttLog.debug("pp2pcache_P2PSaveDestroyTsData", "clear ");
        }
        if (diskUsageWatcher != null) {
            diskUsageWatcher = null;
        }
        if (m3u8File != null) {
            FileUtils.deleteDirectory(m3u8File.getAbsolutePath());
            m3u8File = null;
        }
        if (tsFileWriter != null) {
            tsFileWriter = null;
        }
    }

    private void initCache() {
        try {
            if (rootDir == null) {
                // Falls back to the app's own cache folder when the caller passed no root.
                rootDir = StorageUtils.getIndividualCacheDirectory(AppContext.context);
            }
            if (rootDir == null) {
                OttLog.error("pp2pcache_P2PSaveDestroyTsData", "mRootDir is null.");
                initialized.set(false);
                return;
            }
            if (!NetworkStateUtils.isP2PNetEnabled()) {
                OttLog.error("pp2pcache_P2PSaveDestroyTsData", "getPP2PNetEnable no enable");
                initialized.set(false);
                return;
            }
            // Snapshot used later by isTsFileValid, so the move-versus-stream choice is fixed for
            // this instance's lifetime.
            storageAvailable.set(P2PCacheUtils.isReadFromDisk());
            boolean checkAvailableStorage = CacheContinueUtil.checkLowDiskStorage(rootDir);
            boolean isValidDir = rootDir != null && rootDir.exists();
            boolean pp2pEnable = ProxyP2pUtil.isPP2PEnabled();
            boolean isForceStop = P2PCacheUtils.isCacheForceStopped();
            boolean isRegion = ProxyP2pUtil.isRegionEnabled();
            boolean memClose = ProxyP2pUtil.isMemoryClosed();
            //是否是节约磁盘策步时段
            boolean lowDiskSave = isHotVideoBySavingTime();
            // Any written size above 100, as reported by getWrittenSize, blocks caching for this
            // video.
            boolean hasDiskWrite = P2PCacheUtils.getWrittenSize() > 100;
            boolean closeTTid = ProxyP2pUtil.isTtidClosed();
            boolean closeUtdid = P2PCacheUtils.isLowDiskCloseByUtdid();
            boolean closeModel =P2PCacheUtils.isLowDiskCloseByModel();
            //是否不是hd4清晰度
            boolean isNeedQua = !TextUtils.isEmpty(definition) && definition.contains("hd4") ? false : true;
            // A non-empty system property overrides the config value; only the exact string "true"
            // enables saving.
            String tsSave = SystemProperty.getPropertyWithDefault("debug.proxy.pp2p.ts.savedry", "");
            if (TextUtils.isEmpty(tsSave)) {
                tsSave = Config.getValue("proxy.pp2p.cache.ts.save.destroy", "true");
            }
            boolean tsSaveEnable = "true".equals(tsSave);
            this.publishCount = CloudConfigWrapper.getIntConfig("proxy.pp2p.cache.ts.save.publishcnt", 10);
            OttLog.debug("pp2pcache_P2PSaveDestroyTsData", "initCache checkAvailableStorage : " + checkAvailableStorage + " ,isValidDir : " + isValidDir
                    + " ,pp2pEnable : " + pp2pEnable + " , isForceStop : " + isForceStop + " ,tsSave : " + tsSaveEnable + " ,isRegion : " + isRegion + " , isNeedQua : " + isNeedQua
                    + " pubishCnt : " + publishCount + " ,mM3U8DirCreate=" + dirCreated + " ,memClose : " + memClose + " ,lowDiskSave : " + lowDiskSave
                    + " ,hasDiskWrite : " + hasDiskWrite + " ,closeTTid : " + closeTTid + " ,closeModel : " + closeModel + " ,closeUtdid :  " + closeUtdid
            );
            // All thirteen conditions must hold; any single failure leaves the instance
            // uninitialized and every streamed save refused.
            if (pp2pEnable
                    && checkAvailableStorage
                    && isValidDir
                    && !isForceStop
                    && tsSaveEnable
                    && isRegion
                    && isNeedQua
                    && !memClose
                    && lowDiskSave
                    && !hasDiskWrite
                    && !closeTTid
                    && !closeModel
                    && !closeUtdid) {
                // For vid "v1" and definition "hd2" this is folder rootDir/v1_hd2.
                m3u8File = new File(rootDir, vid + "_" + definition);
                dirCreated = FileUtils.ensureDirectory(m3u8File);
                // Bounded by ProxyConfig.maxBufferSize; the watcher calls back into notify with
                // this instance as its target.
                diskUsageWatcher = new PlayDestroyDiskUsage(this, (long) ProxyConfig.maxBufferSize);
                initialized.set(true);
            } else {
                initialized.set(false);
            }
        } catch (Exception e) {
            e.printStackTrace();
            OttLog.error("pp2pcache_P2PSaveDestroyTsData", "initCache exception : " + e.getMessage());
            initialized.set(false);
        }
    }

    /**
     * Lists the parent of desFile (the per-video folder) for any name that starts with
     * vid_definition and ends in ".m3u8". Only the first match returned is checked for non-zero
     * length, so a playlist saved earlier with a different ttid or segment count still counts as
     * present. An exception here also disables the instance.
     */
    private boolean hasM3u8File(File desFile) {
        boolean isExist = false;
        try {
            if (desFile != null) {
                File file = desFile.getParentFile();
                File[] m3u8File = null;
                m3u8File = file.listFiles(new FilenameFilter() {
                    @Override
                    public boolean accept(File dir, String name) {
                        return !TextUtils.isEmpty(name) && name.startsWith(vid + "_" + definition) && name.endsWith(".m3u8");
                    }
                });
                if (m3u8File != null && m3u8File.length > 0) {
                    File tempFile = m3u8File[0];
                    if (tempFile.length() > 0) {
                        isExist = true;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            OttLog.error("pp2pcache_P2PSaveDestroyTsData", "isExist exception : " + e.getMessage());
            initialized.set(false);
        }
        return isExist;
    }

    /**
     * 删除M3U8文件
     */
    @Override
    public void deleteM3U8File() {
        try {
            if (DebugFlags.isDebug) {
                OttLog.debug("pp2pcache_P2PSaveDestroyTsData", "deleteM3U8File ... ");
            }
            // An empty list is passed on when no folder was created.
            ArrayList<String> fileName = new ArrayList<>();
            if (m3u8File != null) {
                FileUtils.deleteDirectory(m3u8File.getAbsolutePath());
                fileName.add(m3u8File.getName());
            }
            // The false flag matches the non-reflected case that notify also forwards.
            P2PCacheMgr.getInstance().removeDownloadTask(fileName, vid, false);
            HashMap<String, String> map = new HashMap<>();
            StringBuilder val = new StringBuilder();
            val.append("vid:").append(vid);
            val.append("_tscount:").append(totalTsCount);
            // The alarm compares the playlist's segment total with the number actually saved and
            // the bytes streamed.
            map.put("pp2p_cache_from_down_ts_count", String.valueOf(totalTsCount));
            map.put("pp2p_cache_from_down_real_ts_count", String.valueOf(downloadedTsCount));
            map.put("pp2p_cache_ts_down_size", String.valueOf(downloadTsSize));
            map.put("pp2p_cache_start_info", val.toString());
            map.put("pp2p_cache_alarm_start_time", String.valueOf(System.currentTimeMillis()));
            ProxyP2pUtil.reportAlarm(ErrorCode.PROXY_TS_CACHE_DOWNLOAD, "99873", map);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void saveM3U8ToLocal() {
        // Without a folder nothing can be cached, so the instance is disabled.
        if (m3u8File == null) {
            m3u8Saved = false;
            initialized.set(false);
            return;
        }
        FileWriter fileWriter = null;
        try {
            //---- save ts ttid/totalTsCount --//
            P2PCacheUtils.refreshCacheDate();
            // For example vid "v1", definition "hd2", ttid 5 and 120 segments give
            // v1_hd2_<defaultValue>_5_120.m3u8.
            String saveFileName = vid + "_" + definition + "_" + ProxyConfig.defaultValue + "_" + ttid + "_" + totalTsCount + ".m3u8";
            File desFile = new File(m3u8File, saveFileName);
            if (hasM3u8File(desFile)) {
                if (DebugFlags.isVerbose) {
                    OttLog.debug("pp2pcache_P2PSaveDestroyTsData", "saveM3U8ToLocal is Exist : " + saveFileName + " ,file length : " + desFile.length());
                }
            } else {
                fileWriter = new FileWriter(desFile);
                // The original playlist text is rewritten by M3u8Utils.toLocalContent before it is
                // written, so the stored copy is not the raw input.
                String saveUrl = M3u8Utils.toLocalContent(oldUrl);
                fileWriter.write(saveUrl);
                if (DebugFlags.isVerbose) {
                    OttLog.debug("pp2pcache_P2PSaveDestroyTsData", "saveM3U8ToLocal write finish : " + saveFileName + ", totalCount : " + totalTsCount + "saveM3U8ToLocal oldUrl : " + oldUrl + "\n ,saveUrl : " + saveUrl);
                }
            }
            // Set whether the file was found or newly written, which opens the streaming path.
            m3u8Saved = true;
            HashMap<String, String> map = new HashMap<>();
            StringBuilder val = new StringBuilder();
            val.append("vid:").append(vid).append("_").append(definition);
            map.put("pp2p_cache_create_dir", String.valueOf(dirCreated));
            map.put("pp2p_cache_start_info", val.toString());
            map.put("pp2p_cache_alarm_start_time", String.valueOf(System.currentTimeMillis()));
            ProxyP2pUtil.reportAlarm(ErrorCode.PROXY_TS_CACHE_DOWNLOAD, "99874", map);
        } catch (IOException e) {
            e.printStackTrace();
            OttLog.error("pp2pcache_P2PSaveDestroyTsData", "saveM3U8ToLocal exception : " + e.getMessage());
            m3u8Saved = false;
            initialized.set(false);
        } finally {
            CommonUtils.closeQuietly(fileWriter);
        }
    }

    /**
     * Decides whether the segment can be moved from disk. exbName must name an existing, non-empty
     * file whose length equals `downloaded`, and storageAvailable must be true. For instance,
     * downloaded 188000 with a 188000-byte file passes, while a 187000-byte file fails.
     */
    private boolean isTsFileValid(TsMemoryFile tsFile) {
        if (tsFile == null || TextUtils.isEmpty(tsFile.exbName)) {
            return false;
        }
        boolean fileCheck = false;
        try {
            File tsFileDisk = new File(tsFile.exbName);
            if (tsFileDisk != null && tsFileDisk.exists() && tsFileDisk.length() > 0 && tsFileDisk.length() == tsFile.downloaded) {
                fileCheck = true;
            } else {
                fileCheck = false;
            }
            if (DebugFlags.isDebug) {
                OttLog.debug("pp2pcache_P2PSaveDestroyTsData", "checkTsFilePath: " + storageAvailable.get()
                        + " ,fileCheck : " + fileCheck + " ,file.exists() : " + tsFileDisk.exists() + " ,file length : " + tsFileDisk.length() + " , mDownloadedSize : " + tsFile.downloaded);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The storage flag is applied last, so the debug log above still reports the file check.
        return storageAvailable.get() && fileCheck;
    }

    /**
     * Chooses the move path when isTsFileValid passes and the streaming copy otherwise; any
     * exception yields false.
     */
    @Override
    public boolean saveTs(TsMemoryFile tsFile) {
        boolean saveResult = false;
        try {
            if (tsFile == null) {
                OttLog.error("pp2pcache_P2PSaveDestroyTsData", "tsFile is null.");
                return saveResult;
            }
            boolean checkTs = isTsFileValid(tsFile);
            if (DebugFlags.isDebug) {
                OttLog.debug("pp2pcache_P2PSaveDestroyTsData", "tsFile.tsFilePath : " + tsFile.exbName + " ,checkTs : " + checkTs);
            }
            if (checkTs) {
                saveResult = saveTsFromPath2(tsFile);
            } else {
                saveResult = saveTsStream(tsFile);
            }
            if (DebugFlags.isDebug) {
                OttLog.debug("pp2pcache_P2PSaveDestroyTsData", " saveTs saveResult : " + saveResult);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return saveResult;
    }

    /**
     * Unlike saveTsStream, this path checks neither `initialized` nor `m3u8Saved` before writing.
     */
    private boolean saveTsFromPath2(TsMemoryFile tsFile) {
        if (tsFile == null) {
            OttLog.error("pp2pcache_P2PSaveDestroyTsData", "saveTsFromPath tsFile is null");
            return false;
        }
        if (TextUtils.isEmpty(tsFile.exbName)) {
            OttLog.error("pp2pcache_P2PSaveDestroyTsData", "saveTsFromPath tsFilePath is null");
            return false;
        }
        String saveFileName = "";
        boolean isDelete = false;
        boolean isWriteFinish = false;
        tsFileWriter = null;
        try {
            File tsFileDisk = new File(tsFile.exbName);
            if (tsFileDisk == null || !tsFileDisk.exists()) {
                OttLog.debug("pp2pcache_P2PSaveDestroyTsData", "saveTsFromPath tsFileDisk no exist");
                return false;
            }
            //保存ts名字规则 [vid_definition_baseUrl_realIndex]
            saveFileName = vid + "_" + definition + "_" + CommonUtils.encodeName(P2PCacheUtils.extractBaseName(tsFile.contentType)) + "_" + tsFile.realIndex;
            File desTsFile = new File(m3u8File.getAbsolutePath(), saveFileName);
            // A non-empty destination is treated as already saved: it returns true without
            // incrementing the count, though finally still runs.
            if (desTsFile != null && desTsFile.exists() && desTsFile.length() > 0) {
                isDelete = false;
                if (DebugFlags.isDebug) {
                    OttLog.debug("pp2pcache_P2PSaveDestroyTsData", "saveTsFromPath(" + tsFile.realIndex + ") exist saveFile : " + desTsFile.getName());
                }
                return true;
            } else if (DebugFlags.isDebug) {
                OttLog.debug("pp2pcache_P2PSaveDestroyTsData", "saveTsFromPath(" + tsFile.realIndex
                        + ") no exist saveFile : " + desTsFile.getAbsolutePath() + " ,tsFileDisk : " + tsFileDisk.getAbsolutePath());
            }
            tsFileWriter = new DiscCache(desTsFile, diskUsageWatcher);
            // A true result here stops the save: the instance is disabled, the destination is
            // deleted in finally, and the call returns false.
            boolean setSuccess = tsFileWriter.reserveSpace(tsFile.downloaded);
            if (setSuccess) {
                isDelete = true;
                initialized.set(false);
                if (DebugFlags.isDebug) {
                    OttLog.debug("pp2pcache_P2PSaveDestroyTsData", "saveTsFromPath(" + tsFile.realIndex + ") isStopDownload  ,saveFileName : " + saveFileName);
                }
                return false;
            }
            long tsFileLength = tsFileDisk.length();
            // The source length is taken before the move, since afterwards the file lives at the
            // cache location.
            boolean saveFinish = (tsFileLength == tsFile.downloaded);
            // replaceWith moves the source file into the cache entry; when it returns false, the
            // entry is marked for deletion.
            boolean rename = tsFileWriter.replaceWith(tsFileDisk);
            if (rename) {
                tsFileWriter.complete();
                // With MD5 encryption the readable size must be the segment size plus
                // ProxyConfig.blockSize; otherwise it must equal `downloaded` exactly.
                if (P2PCacheUtils.isMd5Encrypt()) {
                    isWriteFinish = tsFileWriter.available() == (tsFile.downloaded + ProxyConfig.blockSize);
                } else {
                    isWriteFinish = tsFileWriter.available() == tsFile.downloaded;
                }
                // Fails if the writer is incomplete, the source size differed, or the cached size
                // is off; only a full pass counts the segment.
                if (!tsFileWriter.isCompleted() || !saveFinish || !isWriteFinish) {
                    isDelete = true;
                } else {
                    //保存成功放入本地磁盘后会删除源文件，下次再判断本地存不存在不走移动流程了
                    isDelete = false;
                    downloadedTsCount += 1;
                }
            } else {
                isDelete = true;
            }
            if (DebugFlags.isDebug) {
                OttLog.debug("pp2pcache_P2PSaveDestroyTsData", "saveTsFromPath(" + tsFile.realIndex + ") tsFileDisk : " + tsFileLength +
                        " ,mDownloadedSize : " + tsFile.downloaded + " ,saveFinish : " + saveFinish + " ,isWriteFinish : " + isWriteFinish
                        + " ,isDelete : " + isDelete + " ,saveFileName : " + saveFileName + " ,rename : " + rename);
            }
            return !isDelete;
        } catch (Throwable t) {
            t.printStackTrace();
            // A throwable leaves the method on the final return false, after finally closes and
            // deletes the entry.
            isDelete = true;
        } finally {
            if (DebugFlags.isDebug) {
                OttLog.debug("pp2pcache_P2PSaveDestroyTsData", "saveTsFromPath writeDiskSize : " + writeDiskSize);
            }
            if (tsFileWriter != null) {
                tsFileWriter.close();
            }
            if (isDelete && tsFileWriter != null) {
                tsFileWriter.delete();
            }
            // Runs on every exit through try, including early returns that leave the count
            // unchanged. With publishCount 10 it fires on each such call while the count is 0, and
            // again on each call while it stays at 10.
            if (downloadedTsCount % publishCount == 0) {
                P2PCacheMgr.getInstance().playingFileToEngineAsync(vid, definition);
            }
        }
        return false;
    }

    /**
     * The streaming fallback copies the in-memory segment through a DiscCache chunk by chunk, and
     * it needs both the init flag and a saved playlist.
     */
    public boolean saveTsStream(TsMemoryFile tsFile) {
        if (!initialized.get() || !m3u8Saved) {
            return false;
        }
        if (tsFile == null || tsFile.realIndex < 0) {
            return false;
        }
        // Only thrown exceptions raise failCount, so the eleventh exception disables the instance
        // on the next call; size mismatches do not count.
        if (failCount.get() > 10) {
            initialized.set(false);
            return false;
        }
        String saveFileName = "";
        boolean isDelete = false;
        tsFileWriter = null;
        try {
            //保存ts名字规则 [vid_definition_baseUrl_realIndex]
            saveFileName = vid + "_" + definition + "_" + CommonUtils.encodeName(P2PCacheUtils.extractBaseName(tsFile.contentType))
                    + "_" + tsFile.realIndex;
            File desFile = new File(m3u8File.getAbsolutePath(), saveFileName);
            // An already stored non-empty segment counts as saved, exactly as in the move path.
            if (desFile != null && desFile.exists() && desFile.length() > 0) {
                if (DebugFlags.isDebug) {
                    OttLog.debug("pp2pcache_P2PSaveDestroyTsData", "saveTs(" + tsFile.realIndex + ") exist saveFile : " + desFile.getName());
                }
                return true;
            } else if (DebugFlags.isDebug) {
                OttLog.debug("pp2pcache_P2PSaveDestroyTsData", "saveTs(" + tsFile.realIndex + ") no exist saveFile : " + desFile.getName());
            }
            tsFileWriter = new DiscCache(desFile, diskUsageWatcher);
            boolean setSuccess = tsFileWriter.reserveSpace(tsFile.downloaded);
            // Same meaning as in the move path: a true result disables the instance and discards
            // the entry.
            if (setSuccess) {
                isDelete = true;
                initialized.set(false);
                if (DebugFlags.isDebug) {
                    OttLog.debug("pp2pcache_P2PSaveDestroyTsData", "saveTs(" + tsFile.realIndex + ") isStopDownload  ,saveFileName : " + saveFileName);
                }
                return false;
            }
            // The buffer is sized by ProxyConfig.bufferSize and reused for every chunk.
            byte[] data = new byte[ProxyConfig.bufferSize];
            int totalBytes = 0;
            int readLength = 0;
            // Copying stops when readData returns 0, and each chunk is appended in order.
            while ((readLength = tsFile.readData(data, 0, data.length)) != 0) {
                tsFileWriter.append(data, readLength);
                totalBytes += readLength;
            }
            // complete is called only when the byte count matches, so a short copy leaves the
            // writer incomplete and fails the check below.
            if (totalBytes == tsFile.downloaded) {
                tsFileWriter.complete();
            }
            writeDiskSize += totalBytes;
            downloadTsSize += totalBytes;
            boolean saveFinish = totalBytes == tsFile.downloaded;
            boolean isWriteFinish;
            if (P2PCacheUtils.isMd5Encrypt()) {
                isWriteFinish = tsFileWriter.available() == (tsFile.downloaded + ProxyConfig.blockSize);
            } else {
                isWriteFinish = tsFileWriter.available() == tsFile.downloaded;
            }
            // Same three-part check as the move path; for example, 188000 copied bytes with
            // `downloaded` 188000 and an equal available size keeps the file.
            isDelete = !tsFileWriter.isCompleted() || !saveFinish || !isWriteFinish;
            if (!isDelete) {
                downloadedTsCount += 1;
            }
            if (DebugFlags.isDebug) {
                OttLog.debug("pp2pcache_P2PSaveDestroyTsData", "saveTs(" + tsFile.realIndex + ") totalBytes : " + totalBytes
                        + " ,mDownloadedSize : " + tsFile.downloaded + " ,saveFinish : " + saveFinish + " ,isWriteFinish : " + isWriteFinish
                        + " ,isDelete : " + isDelete + " ,writeDiskSize : " + writeDiskSize + " ,saveFileName : " + saveFileName);
            }
            return !isDelete;
        } catch (Throwable e) {
            e.printStackTrace();
            OttLog.debug("pp2pcache_P2PSaveDestroyTsData", "saveTs Exception  : " + e.getMessage());
            isDelete = true;
            failCount.incrementAndGet();
        } finally {
            if (DebugFlags.isDebug) {
                OttLog.debug("pp2pcache_P2PSaveDestroyTsData", "saveTs writeDiskSize : " + writeDiskSize);
            }
            if (tsFileWriter != null) {
                tsFileWriter.close();
            }
            // A failed or partial entry is removed so later calls do not see a non-empty file and
            // skip the segment.
            if (isDelete && tsFileWriter != null) {
                tsFileWriter.delete();
            }
            if (downloadedTsCount % publishCount == 0) {
                P2PCacheMgr.getInstance().playingFileToEngineAsync(vid, definition);
            }
        }
        return false;
    }


    /**
     * Called by the disk-usage watcher. A reflected event disables further saves, and both kinds
     * forward the file list to P2PCacheMgr.
     */
    @Override
    public void notify(ArrayList<String> files, String vid, boolean isReflect) {
        if (isReflect) {
            initialized.set(false);
        }
        try {
            P2PCacheMgr.getInstance().removeDownloadTask(files, vid, isReflect);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads four comma-separated fields: enable flag, start second, end second and a force flag.
     * The default "true,72000,75600,false" gives a window from 72000 to 75600 seconds after local
     * midnight, that is 20:00:00 to 21:00:00 inclusive.
     */
    private static synchronized boolean isHotVideoBySavingTime() {
        boolean hotTime = false;
        try {
            // A non-empty system property takes precedence over the cloud config.
            String timePot = SystemProperty.getPropertyWithDefault("debug.proxy.pp2p.cache.lowpot", "");
            if (TextUtils.isEmpty(timePot)) {
                timePot = CloudConfigWrapper.getStringConfig("proxy.pp2p.cache.vid.low.disk.point", "true,72000,75600,false");
            }
            if (TextUtils.isEmpty(timePot)) {
                OttLog.error("pp2pcache_P2PSaveDestroyTsData", "findHotVideoBySavingDestroyTime timePoint is null");
                return false;
            }
            String[] split = timePot.split(",");
            if (split == null || split.length != 4) {
                OttLog.error("pp2pcache_P2PSaveDestroyTsData", "findHotVideoBySavingDestroyTime timePoint is null");
                return false;
            }
            // A fourth field of "true" skips the clock check entirely and returns true.
            if ("true".equals(split[3])) {
                OttLog.error("pp2pcache_P2PSaveDestroyTsData", "findHotVideoBySavingDestroyTime timePoint is true");
                return true;
            }
            if ("false".equals(split[0])) {
                OttLog.error("pp2pcache_P2PSaveDestroyTsData", "findHotVideoBySavingDestroyTime timePoint is false");
                return false;
            }
            // Any first field other than exactly "true" disables the window.
            if (!"true".equals(split[0])) {
                return false;
            }
            int startPoint = CommonUtils.parseInt(split[1], 0);
            int endPoint = CommonUtils.parseInt(split[2], 0);
            // Seconds since local midnight; for example, 20:30:15 gives 20*3600 + 30*60 + 15 =
            // 73815.
            int currPoint = Calendar.getInstance(TimeZone.getDefault()).get(Calendar.HOUR_OF_DAY) * 60 * 60
                    + Calendar.getInstance(TimeZone.getDefault()).get(Calendar.MINUTE) * 60
                    + Calendar.getInstance(TimeZone.getDefault()).get(Calendar.SECOND);
            if (DebugFlags.isDebug) {
                OttLog.debug("pp2pcache_P2PSaveDestroyTsData", "findHotVideoBySavingDestroyTime startTime : " + startPoint + " ,endTime : " + endPoint + " ,currTime : " + currPoint);
            }
            // A negative start or an end past 86400 (one day in seconds) is rejected.
            if (startPoint < 0 || endPoint > 86400) {
                return false;
            }
            // Both bounds are inclusive; a start later than the end can never match.
            if (currPoint >= startPoint && currPoint <= endPoint) {
                hotTime = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return hotTime;
    }
}
