/*
 * Decides whether the P2P video cache may start, keep downloading or run in low-disk mode by
 * comparing the cache directory's size and the external storage's free space against a reserve and
 * a cap. The checks read tuning values from a debug system property when set and otherwise from
 * cloud config, then write their limits into the shared static fields ProxyConfig.maxCacheSize or
 * ProxyConfig.maxBufferSize, and into diskKeepSize and diskStats. checkAvailableStorage and
 * checkContinueDownload first call updateDiskConfig, which recomputes the reserve and the cache
 * cap from total disk size and platform type, and then test that result against live free space.
 * Sizes are held in bytes, with ProxyConfig.maxDiskSize acting as the bytes-per-gigabyte factor,
 * so each value divided by it in a log is in gigabytes.
 */
package com.calbetra.m3u8Proxy.p2pvideocache;

import android.text.TextUtils;

import com.calbetra.m3u8Proxy.DebugFlags;
import com.calbetra.m3u8Proxy.SystemProperty;
import com.calbetra.m3u8Proxy.PUtils.CommonUtils;
import com.calbetra.m3u8Proxy.PUtils.StorageUtils;
import com.calbetra.m3u8Proxy.file.FileListing;
import com.calbetra.ottsdkwrapper.CloudConfigWrapper;
import com.calbetra.ottsdkwrapper.OttLog;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class CacheContinueUtil {

    /**
     * Total external storage in gigabytes as last measured by updateDiskConfig, raised to 1 when
     * nothing is mounted or the size reads as zero; it feeds the percentage floors on the reserve.
     */
    public static float diskTotal = 0;
    /**
     * Diagnostic key/value snapshot: updateDiskConfig clears it and records mount state, total
     * size and whether the cache may start, then the storage checks add free, planned and used
     * sizes under fixed keys, overwriting what an earlier check wrote.
     */
    private static HashMap<String, String> diskStats = new HashMap<String, String>();
    /**
     * Bytes to keep free on the disk; starts at half a gigabyte and is replaced on each
     * updateDiskConfig call, and a call that completes leaves it at no less than 0.2 of
     * maxDiskSize.
     */
    public static long diskKeepSize = (long) (0.5f * ProxyConfig.maxDiskSize); // Reserved 0.5G space

    /**
     * Recomputes diskKeepSize and ProxyConfig.maxCacheSize and returns whether the disk is large
     * enough for the cache at all. The bucket string must split into exactly six comma-separated
     * percentages; the disk's total size in gigabytes picks one tier and the cap becomes that
     * percent of the total, e.g. a 16 G disk whose tier holds 10 gives 1.6 G. With any other
     * number of parts, or a disk below lowSpeedFactor, the result is false and the cap keeps its
     * previous value until the finally block clamps it.
     */
    private static boolean updateDiskConfig() {
        boolean isActive = false;
        boolean isExternalStorageMounted = false;
        float diskTotalSize = 0;
        int checkPlatformType = 0;
        String diskUsageBucket = ProxyConfig.bitrateList;
        try {
            // A non-empty debug property wins over the cloud value; the cloud default is
            // ProxyConfig.bitrateList, which also stays in place if a lookup throws.
            String sysBucket = SystemProperty.getPropertyWithDefault("debug.proxy.pp2p.cache.bucket", "");
            if(TextUtils.isEmpty(sysBucket)) {
                sysBucket = CloudConfigWrapper.getStringConfig("sysplayer.proxy.pp2p.cache.bucket", ProxyConfig.bitrateList);
            }
            diskUsageBucket = sysBucket;
            isExternalStorageMounted = StorageUtils.isExternalStorageMounted();
            // With no external storage mounted the size is treated as 0 and then raised to 1 G, so
            // the tier test below still runs with a small positive size.
            diskTotalSize = isExternalStorageMounted ? StorageUtils.getAllExternalStorageSize() : 0; //单位G
            diskTotalSize = diskTotalSize > 0 ? diskTotalSize : 1;

            //============Check Magic Box Version BEGIN==================
            checkPlatformType = P2PCacheUtils.platformType;
            if (DebugFlags.isDebug) {
                OttLog.debug("pp2pcache_P2PDiskUsage", "diskUsage checkPlatformType : " + checkPlatformType);
            }
            //============Check Magic Box Version END====================

            diskTotal = diskTotalSize;

            // A set debug property fixes the reserve directly, with half a gigabyte as the parse
            // default, and skips the platform-specific reserve keys entirely.
            String disk_remain = SystemProperty.getPropertyWithDefault("debug.proxy.pp2p.cache.dremain", "");
            if (!TextUtils.isEmpty(disk_remain)) {
                diskKeepSize = CommonUtils.parseLong(disk_remain, (long) (0.5f * ProxyConfig.maxDiskSize));
                if (DebugFlags.isDebug) {
                    OttLog.debug("pp2pcache_P2PDiskUsage", "diskUsage debug remain : " + disk_remain);
                }
            } else {
                // Generic cloud reserve first; platform types 1 to 3 then replace it with their
                // own key and default, while every branch raises it to at least a configured
                // percent of the total disk.
                diskKeepSize = CloudConfigWrapper.getLongConfig("sysplayer.proxy.pp2p.cache.remain", (long) (0.5f * ProxyConfig.maxDiskSize));
                try {
                    if (checkPlatformType == 1) {
                        diskKeepSize = CloudConfigWrapper.getLongConfig("sysplayer.proxy.pp2p.cache.remain_magic", (long) (1.0f * ProxyConfig.maxDiskSize));
                        int magicPer = CloudConfigWrapper.getIntConfig("sysplayer.proxy.pp2p.cache.remain_magic_per", 20);
                        // Percent floor: with magicPer 20 on a 32 G disk the floor is 0.2 * 32 =
                        // 6.4 G, so a configured reserve of 1 G is raised to 6.4 G. Dividing by
                        // 100f keeps small percents from truncating to zero.
                        if (diskKeepSize < (magicPer / 100f) * (diskTotal * ProxyConfig.maxDiskSize)) {
                            diskKeepSize = (long) ((magicPer / 100f) * (diskTotal * ProxyConfig.maxDiskSize));
                        }
                        if (DebugFlags.isDebug) {
                            OttLog.debug("pp2pcache_P2PDiskUsage", "diskUsage magic DISK_KEEP_SIZE(G) : " + (diskKeepSize / ProxyConfig.maxDiskSize));
                        }
                    } else if (checkPlatformType == 2) {
                        diskKeepSize = CloudConfigWrapper.getLongConfig("sysplayer.proxy.pp2p.cache.remain_alliance", (long) (0.8f * ProxyConfig.maxDiskSize));
                        // Types 2 and 3 read the same percent key as type 1, but with a default of
                        // 10 instead of 20.
                        int magicPer = CloudConfigWrapper.getIntConfig("sysplayer.proxy.pp2p.cache.remain_magic_per", 10);
                        if (diskKeepSize < (magicPer / 100f) * (diskTotal * ProxyConfig.maxDiskSize)) {
                            diskKeepSize = (long) ((magicPer / 100f) * (diskTotal * ProxyConfig.maxDiskSize));
                        }
                        if (DebugFlags.isDebug) {
                            OttLog.debug("pp2pcache_P2PDiskUsage", "diskUsage alliance DISK_KEEP_SIZE(G) : " + (diskKeepSize / ProxyConfig.maxDiskSize));
                        }
                    } else if (checkPlatformType == 3) {
                        diskKeepSize = CloudConfigWrapper.getLongConfig("sysplayer.proxy.pp2p.cache.remain_alifun", (long) (0.8f * ProxyConfig.maxDiskSize));
                        int magicPer = CloudConfigWrapper.getIntConfig("sysplayer.proxy.pp2p.cache.remain_magic_per", 10);
                        if (diskKeepSize < (magicPer / 100f) * (diskTotal * ProxyConfig.maxDiskSize)) {
                            diskKeepSize = (long) ((magicPer / 100f) * (diskTotal * ProxyConfig.maxDiskSize));
                        }
                        if (DebugFlags.isDebug) {
                            OttLog.debug("pp2pcache_P2PDiskUsage", "diskUsage alifun DISK_KEEP_SIZE(G) : " + (diskKeepSize / ProxyConfig.maxDiskSize));
                        }
                    } else {
                        // Any other platform type keeps the generic reserve from above and applies
                        // its own percent key, default 10.
                        int magicPer = CloudConfigWrapper.getIntConfig("sysplayer.proxy.pp2p.cache.remain_per", 10);
                        if (diskKeepSize < (magicPer / 100f) * (diskTotal * ProxyConfig.maxDiskSize)) {
                            diskKeepSize = (long) ((magicPer / 100f) * (diskTotal * ProxyConfig.maxDiskSize));
                        }
                        if (DebugFlags.isDebug) {
                            OttLog.debug("pp2pcache_P2PDiskUsage", "diskUsage android DISK_KEEP_SIZE(G) : " + (diskKeepSize / ProxyConfig.maxDiskSize));
                        }
                    }
                } catch (Exception e) {
                    // A failure inside the platform branches leaves whichever reserve value was
                    // assigned last; the 0.2 G floor below still applies to it.
                    e.printStackTrace();
                }
            }

            // Absolute floor reached by both the debug and the cloud path, so the reserve is at
            // least 0.2 G from here on.
            if (diskKeepSize < (0.2f * ProxyConfig.maxDiskSize)) {
                diskKeepSize = (long) (0.2f * ProxyConfig.maxDiskSize);
            }

            // Tier table: index 0 covers totals from lowSpeedFactor to normalSpeedFactor, each
            // next index covers the next threshold band, and index 5 everything above speedLevel3.
            // Unparseable entries become 0, which the finally block turns into a 1-byte cap.
            String[] disucks = diskUsageBucket.split(",");
            int[] buckets = new int[6];
            if (disucks != null && disucks.length == 6) {
                for (int index = 0; index < disucks.length; index++) {
                    buckets[index] = CommonUtils.parseInt(disucks[index], 0);
                }
                // Disks smaller than lowSpeedFactor gigabytes are rejected; apart from an
                // exception this is the only path in the six-part case that returns false.
                if (diskTotalSize < ProxyConfig.lowSpeedFactor) {
                    isActive = false;
                } else if (diskTotalSize >= ProxyConfig.lowSpeedFactor && diskTotalSize <= ProxyConfig.normalSpeedFactor) {
                    isActive = true;
                    // The percent is multiplied by total gigabytes before dividing by 100 and is
                    // then scaled to bytes; the product is a float, so no integer truncation
                    // happens here.
                    ProxyConfig.maxCacheSize = (buckets[0] * diskTotalSize) / 100 * ProxyConfig.maxDiskSize;
                } else if (diskTotalSize > ProxyConfig.normalSpeedFactor && diskTotalSize <= ProxyConfig.fastSpeedFactor) {
                    isActive = true;
                    ProxyConfig.maxCacheSize = (buckets[1] * diskTotalSize) / 100 * ProxyConfig.maxDiskSize;
                } else if (diskTotalSize > ProxyConfig.fastSpeedFactor && diskTotalSize <= ProxyConfig.speedLevel1) {
                    isActive = true;
                    ProxyConfig.maxCacheSize = (buckets[2] * diskTotalSize) / 100  * ProxyConfig.maxDiskSize;
                } else if (diskTotalSize > ProxyConfig.speedLevel1 && diskTotalSize <= ProxyConfig.speedLevel2) {
                    isActive = true;
                    ProxyConfig.maxCacheSize = (buckets[3] * diskTotalSize) / 100 * ProxyConfig.maxDiskSize;
                } else if (diskTotalSize > ProxyConfig.speedLevel2 && diskTotalSize <= ProxyConfig.speedLevel3) {
                    isActive = true;
                    ProxyConfig.maxCacheSize = (buckets[4] * diskTotalSize) / 100 * ProxyConfig.maxDiskSize;
                } else {
                    isActive = true;
                    ProxyConfig.maxCacheSize = (buckets[5] * diskTotalSize) / 100 * ProxyConfig.maxDiskSize;
                }
            }
        } catch (Exception e) {
            // Exceptions are logged and swallowed; isActive keeps its last value and the finally
            // block still clamps the cap and refreshes diskStats.
            e.printStackTrace();
            OttLog.error("pp2pcache_P2PDiskUsage", "diskUsage exception : " + e.getMessage());
        } finally {
            // The finally block always runs, so the upper bound is fetched even after an
            // exception. The default bound is 2 G; a debug property overrides it for every
            // platform, otherwise each platform type has its own cloud key.
            long maxSize = (long) (ProxyConfig.maxDiskSize * 2.0f);
            String disk_max = SystemProperty.getPropertyWithDefault("debug.proxy.pp2p.cache.dmax", "");
            if (!TextUtils.isEmpty(disk_max)) {
                maxSize = CommonUtils.parseLong(disk_max, (long) (ProxyConfig.maxDiskSize * 2.0f));
                if (DebugFlags.isDebug) {
                    OttLog.debug("pp2pcache_P2PDiskUsage", "diskUsage debug maxSize : " + (maxSize / ProxyConfig.maxDiskSize));
                }
            } else {
                // Uses the platform type read in the try block; if that read never happened,
                // checkPlatformType is still 0 and the key for other devices is used.
                if (checkPlatformType == 1) {
                    //Magic Box
                    maxSize = CloudConfigWrapper.getLongConfig("sysplayer.proxy.pp2p.cache.max_magic", (long) (ProxyConfig.maxDiskSize * 2.0f));
                } else if (checkPlatformType == 2) {
                    //联盟盒子
                    maxSize = CloudConfigWrapper.getLongConfig("sysplayer.proxy.pp2p.cache.max_alliance", (long) (ProxyConfig.maxDiskSize * 2.0f));
                } else if (checkPlatformType == 3) {
                    maxSize = CloudConfigWrapper.getLongConfig("sysplayer.proxy.pp2p.cache.max_alifun", (long) (ProxyConfig.maxDiskSize * 2.0f));
                } else {
                    //其他设备
                    maxSize = CloudConfigWrapper.getLongConfig("sysplayer.proxy.pp2p.cache.max_other", (long) (ProxyConfig.maxDiskSize * 2.0f));
                }
            }
            if (DebugFlags.isDebug) {
                OttLog.debug("pp2pcache_P2PDiskUsage", "maxSize(G) : " + (maxSize / ProxyConfig.maxDiskSize));
            }
            // Clamps the cap into the range from 1 byte to maxSize: a zero or negative result from
            // a 0 bucket becomes 1, and e.g. 40 percent of a 64 G disk (25.6 G) is cut to the 2 G
            // default bound.
            ProxyConfig.maxCacheSize = (ProxyConfig.maxCacheSize <= 0 ? 1 : ProxyConfig.maxCacheSize); //0时，设置为1
            ProxyConfig.maxCacheSize = (ProxyConfig.maxCacheSize >= maxSize ? maxSize : ProxyConfig.maxCacheSize);//超出时，设置为最大值
            if (DebugFlags.isDebug) {
                OttLog.debug("pp2pcache_P2PDiskUsage", "diskUsage P2PConstant.P2P_CACHE_SIZE(1) : " + (ProxyConfig.maxCacheSize / ProxyConfig.maxDiskSize)
                        + " (G) ,P2PConstant.DISK_USAGE_BUCKET : " + diskUsageBucket + " diskTotalSize : " + diskTotalSize + " (G) ,canStart : " + isActive
                        + " ,isExternal : " + isExternalStorageMounted
                );
            }

            // Cleared before refilling so keys from a previous check do not survive; the storage
            // checks add their own keys after this call returns.
            diskStats.clear();
            diskStats.put("pp2p_cache_disk_external", String.valueOf(isExternalStorageMounted));
            diskStats.put("pp2p_cache_disk_total", String.valueOf(diskTotalSize));
            diskStats.put("pp2p_cache_disk_can_start", String.valueOf(isActive));
        }
        return isActive;
    }

    /**
     * 检查磁盘剩余空间
     */
    public static boolean checkAvailableStorage(File saveDir) {
        // Starts true; only the null-directory check, a false updateDiskConfig, the low-space
        // branch or an exception turn it false.
        boolean isReallyStart = true;
        float diskFreeSize = 0;
        long saveDirCurrentSize = 0;
        try {
            // Returning inside try still runs the finally block, which records that saveDir was
            // null along with zero free and used sizes.
            if (saveDir == null) {
                OttLog.error("pp2pcache_P2PDiskUsage", "checkAvailableStorage saveDir is null, false.");
                return false;
            }
            // Recomputes the reserve and the cap from config before they are adjusted to live free
            // space below; a false result means the disk is too small or the bucket string is
            // malformed, and the method stops there.
            boolean diskUsage = updateDiskConfig();
            if (!diskUsage) {
                OttLog.error("pp2pcache_P2PDiskUsage", "checkAvailableStorage diskUsage, false.");
                return false;
            }
            long adJustDisk = CacheContinueUtil.diskKeepSize;
            //单位B
            List<File> saveFiles = Arrays.asList(saveDir.listFiles());
            // The children of saveDir are summed in bytes; any exception from listing or measuring
            // lands in the catch below and the method returns false.
            saveDirCurrentSize = FileListing.getTotalSize(saveFiles);
            //单位G
            float freeSizeInG = StorageUtils.getAvailableExternalStorageSizeIfMounted();
            diskFreeSize = ProxyConfig.maxDiskSize * freeSizeInG;
            // canUsed is the free space above the reserve. Example: 5 G free with a 1 G reserve
            // gives 4 G; with 2 G already cached the cache may reach 6 G, so a config cap of 10 G
            // is lowered to 6 G while a cap of 5 G stays.
            float canUsed = diskFreeSize - adJustDisk;
            if(canUsed > 0 && saveDirCurrentSize + canUsed < ProxyConfig.maxCacheSize) {
                ProxyConfig.maxCacheSize = saveDirCurrentSize + canUsed;
            }

            //如果可用空间为零，则查看缓存目录大小
            if(canUsed <= 0){
                // When free space is at or below the reserve the cache may still run, shrunk to
                // existing data minus the shortfall, provided more than 0.5 G is actually free.
                // Example: 0.8 G free, a 1 G reserve and 3 G cached give canUsed -0.2 G and a cap
                // of 2.8 G.
                if(saveDirCurrentSize > 0 && saveDirCurrentSize+canUsed > 0 && diskFreeSize > (long)(0.5f * ProxyConfig.maxDiskSize)){
                    //剩余空间大于0.5G
                    ProxyConfig.maxCacheSize = saveDirCurrentSize + canUsed;
                    isReallyStart = true;
                }else{
                    //不启动并清理垃圾数据
                    isReallyStart = false;
                    // Refusing to start is the only branch in this method that also asks
                    // P2PCacheUtils to clear the disk cache.
                    P2PCacheUtils.clearDiskCacheAsync();
                }
            } else {
                isReallyStart = true;
            }

            // Logged unconditionally, unlike the other checks, whose size summaries are only
            // logged when DebugFlags.isDebug is set.
            OttLog.debug("pp2pcache_P2PDiskUsage", "checkAvailableStorage P2PConstant.P2P_CACHE_SIZE(2) : " + (ProxyConfig.maxCacheSize / ProxyConfig.maxDiskSize)
                    + " (G) ,adJustDisk : " + (adJustDisk / ProxyConfig.maxDiskSize) + " (G), saveDirCurrentSize : " + (saveDirCurrentSize / ProxyConfig.maxDiskSize)
                    + " (G) ,diskFreeSize : " + (diskFreeSize / ProxyConfig.maxDiskSize) + " (G) ,canUsed : " + (canUsed / ProxyConfig.maxDiskSize)
                    + " (G) ,realStart : " + isReallyStart);

            if (DebugFlags.isVerbose) {
                OttLog.debug("pp2pcache_P2PDiskUsage", "checkAvailableStorage saveDirCurrentSize(G) : " + (saveDirCurrentSize / ProxyConfig.maxDiskSize)
                        + " saveDir : " + (saveDir == null ? "empty dri" : saveDir.getAbsolutePath())
                );
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Any exception means the cache does not start; the finally block still records the
            // sizes gathered so far.
            isReallyStart = false;
        } finally {
            // These keys are shared with checkLowDiskStorage, so the stats reflect whichever of
            // the two checks ran last.
            diskStats.put("pp2p_cache_disk_real_start", String.valueOf(isReallyStart));
            diskStats.put("pp2p_cache_hot_dir_info", String.valueOf(saveDir == null));
            diskStats.put("pp2p_cache_disk_free", String.valueOf(diskFreeSize / ProxyConfig.maxDiskSize));
            diskStats.put("pp2p_cache_disk_will_used", String.valueOf(ProxyConfig.maxCacheSize / ProxyConfig.maxDiskSize));
            diskStats.put("pp2p_cache_has_used", String.valueOf(saveDirCurrentSize / ProxyConfig.maxDiskSize));
        }
        return isReallyStart;
    }

    /**
     * 检查是否可以继续下载
     */
    public static boolean checkContinueDownload(File saveDir) {
        // Starts false; the do/while(false) block lets each failed precondition break out early
        // and leave it false, and only the final size comparison can set it true.
        boolean isReallyStart = false;
        try {
            do {
                if (saveDir == null) {
                    OttLog.error("pp2pcache_P2PDiskUsage", "checkContinueDownload saveDir is null, false.");
                    break;
                }

                boolean diskUsage = updateDiskConfig();
                if (!diskUsage) {
                    OttLog.error("pp2pcache_P2PDiskUsage", "checkContinueDownload diskUsage, false.");
                    break;
                }

                // The continue switch must be exactly the string "true", taken from the debug
                // property when set and otherwise from cloud config; any other value fails the
                // check.
                String disk_dc = SystemProperty.getPropertyWithDefault("debug.proxy.pp2p.cache.dc", "");
                boolean continueDownload = "true".equals(TextUtils.isEmpty(disk_dc) ? CloudConfigWrapper.getStringConfig("sysplayer.proxy.pp2p.cache.dcontinue", "") : disk_dc);
                if (!continueDownload) {
                    OttLog.error("pp2pcache_P2PDiskUsage", "checkContinueDownload continueDownload, false.");
                    break;
                }

                // When P2PHotVidMTop reports hot video enabled, the check stops here and returns
                // false.
                if (P2PHotVidMTop.isHotVidEnabled()) {
                    OttLog.error("pp2pcache_P2PDiskUsage", "checkContinueDownload isServerCtl, true.");
                    break;
                }

                // Unlike checkAvailableStorage, this check writes no cap and no diskStats entries
                // of its own beyond those updateDiskConfig sets.
                long adJustDisk = CacheContinueUtil.diskKeepSize;
                //单位B
                List<File> saveFiles = Arrays.asList(saveDir.listFiles());
                long saveDirCurrentSize = FileListing.getTotalSize(saveFiles);
                //单位G
                float diskFreeSize = StorageUtils.getAvailableExternalStorageSizeIfMounted();
                float availableSpace = diskFreeSize * ProxyConfig.maxDiskSize;
                // Continuing needs the cache to occupy less than half of the space above the
                // reserve. Example: 5 G free and a 1 G reserve give canUsed 4 G, so 1.5 G cached
                // continues while 2 G cached stops.
                float canUsed = availableSpace - adJustDisk;
                isReallyStart = canUsed > 0 && saveDirCurrentSize < (canUsed / 2);

                if (DebugFlags.isDebug) {
                    OttLog.debug("pp2pcache_P2PDiskUsage", "checkContinueDownload P2PConstant.P2P_CACHE_SIZE(2) : " + (ProxyConfig.maxCacheSize / ProxyConfig.maxDiskSize)
                            + " (G) ,adJustDisk : " + (adJustDisk / ProxyConfig.maxDiskSize) + " (G), saveDirCurrentSize : " + (saveDirCurrentSize / ProxyConfig.maxDiskSize)
                            + " (G) ,diskFreeSize : " + (availableSpace / ProxyConfig.maxDiskSize) + " (G) ,canUsed : " + (canUsed / ProxyConfig.maxDiskSize)
                            + " (G) ,realStart : " + isReallyStart + " ,dcontinue : " + continueDownload);
                }

                if (DebugFlags.isDebug) {
                    OttLog.debug("pp2pcache_P2PDiskUsage", "checkContinueDownload saveDirCurrentSize(G) : " + (saveDirCurrentSize / ProxyConfig.maxDiskSize)
                            + " saveDir : " + (saveDir == null ? "empty dri" : saveDir.getAbsolutePath())
                    );
                }

            } while (false);

        } catch (Exception e) {
            // Exceptions are swallowed and the result stays false.
            e.printStackTrace();
        }
        return isReallyStart;
    }

    /**
     * 检查磁盘剩余空间
     */
    public static boolean checkLowDiskStorage(File saveDir) {
        // Works apart from updateDiskConfig: it neither recomputes nor reads diskKeepSize, and it
        // sizes ProxyConfig.maxBufferSize rather than the cache cap.
        boolean isReallyStart = true;
        long saveDirCurrentSize = 0;
        float diskFreeSize = 0;
        try {
            // As in checkAvailableStorage, the early return still runs the finally block.
            if (saveDir == null) {
                OttLog.error("pp2pcache_P2PDiskUsage", "checkAvailableStorage saveDir is null, false.");
                return false;
            }

            String buffer_disk = SystemProperty.getPropertyWithDefault("debug.proxy.pp2p.cache.ldisk", "");
            // The buffer cap comes from cloud config, default 0.28 G, only while the debug
            // property is empty; when that property is set the cap is 0.
            ProxyConfig.maxBufferSize = TextUtils.isEmpty(buffer_disk) ? CloudConfigWrapper.getLongConfig("sysplayer.proxy.pp2p.cache.low.disk", (long) (0.28f * ProxyConfig.maxDiskSize)) : 0L;

            // The reserve for this mode defaults to 0.1 G from cloud config and stays 0 when the
            // debug property is set.
            long adJustDisk = 0;
            String buffer_remain = SystemProperty.getPropertyWithDefault("debug.proxy.pp2p.ldisk.rem", "");
            if(TextUtils.isEmpty(buffer_remain)) {
                adJustDisk = CloudConfigWrapper.getLongConfig("sysplayer.proxy.pp2p.cache.low.remain", (long) (0.1f * ProxyConfig.maxDiskSize));
            }

            //单位B
            List<File> saveFiles = Arrays.asList(saveDir.listFiles());
            saveDirCurrentSize = FileListing.getTotalSize(saveFiles);
            //单位G
            float freeSizeInG = StorageUtils.getAvailableExternalStorageSizeIfMounted();
            diskFreeSize = ProxyConfig.maxDiskSize * freeSizeInG;
            // Example: 0.2 G free and a 0.1 G reserve give canUsed 0.1 G; with 0.05 G already
            // buffered, the 0.28 G cap is lowered to 0.15 G.
            float canUsed = diskFreeSize - adJustDisk;
            if(canUsed > 0 && saveDirCurrentSize + canUsed < ProxyConfig.maxBufferSize) {
                ProxyConfig.maxBufferSize = saveDirCurrentSize + canUsed;
            }

            //如果可用空间为零，则不启动
            isReallyStart = !(ProxyConfig.maxBufferSize < 0);
            // Starting requires a non-negative buffer cap and free space above the reserve;
            // canUsed at or below zero always refuses, and unlike checkAvailableStorage no cache
            // clearing is requested.
            if (canUsed <= 0) {
                isReallyStart = false;
            }

            if (DebugFlags.isDebug) {
                OttLog.debug("pp2pcache_P2PDiskUsage", "checkAvailableStorage P2PConstant.P2P_CACHE_SIZE(2) : " + (ProxyConfig.maxBufferSize / ProxyConfig.maxDiskSize)
                        + " (G) ,adJustDisk : " + (adJustDisk / ProxyConfig.maxDiskSize) + " (G), saveDirCurrentSize : " + (saveDirCurrentSize / ProxyConfig.maxDiskSize)
                        + " (G) ,diskFreeSize : " + (diskFreeSize / ProxyConfig.maxDiskSize) + " (G) ,canUsed : " + (canUsed / ProxyConfig.maxDiskSize)
                        + " (G) ,realStart : " + isReallyStart);
            }
            if (DebugFlags.isVerbose) {
                OttLog.debug("pp2pcache_P2PDiskUsage", "checkAvailableStorage saveDirCurrentSize(G) : " + (saveDirCurrentSize / ProxyConfig.maxDiskSize)
                        + " saveDir : " + (saveDir == null ? "empty dri" : saveDir.getAbsolutePath())
                );
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Any exception means no start; the finally block still records what was measured.
            isReallyStart = false;
        } finally {
            // Same keys as checkAvailableStorage, so each of the two checks overwrites the other's
            // stats.
            diskStats.put("pp2p_cache_disk_real_start", String.valueOf(isReallyStart));
            diskStats.put("pp2p_cache_hot_dir_info", String.valueOf(saveDir == null));
            diskStats.put("pp2p_cache_disk_free", String.valueOf(diskFreeSize / ProxyConfig.maxDiskSize));
            diskStats.put("pp2p_cache_disk_will_used", String.valueOf(ProxyConfig.maxCacheSize / ProxyConfig.maxDiskSize));
            diskStats.put("pp2p_cache_has_used", String.valueOf(saveDirCurrentSize / ProxyConfig.maxDiskSize));
        }
        return isReallyStart;
    }
}
