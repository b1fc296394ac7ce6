/*
 * Collects per-segment download sizes and times, split into P2P, PCDN and CDN buckets by the
 * source code of each segment, and periodically reports them through AppMonitor. onVideoTsUpdate
 * keeps two parallel sets of counters: a running set, and a per-report set that commitpp2pVod
 * turns into speeds and sizes and then zeroes. A separate upload-only report is sent while nothing
 * is playing. All state lives in one lazily created shared instance, and the one-time AppMonitor
 * registration is guarded by a static flag.
 */
package com.youku.shuttleproxy;

import android.os.SystemClock;

import com.alibaba.mtl.appmonitor.AppMonitor;
import com.alibaba.mtl.appmonitor.model.DimensionSet;
import com.alibaba.mtl.appmonitor.model.DimensionValueSet;
import com.alibaba.mtl.appmonitor.model.MeasureSet;
import com.alibaba.mtl.appmonitor.model.MeasureValueSet;
import com.youku.player.util.Logger;

import java.util.HashMap;
import java.util.Set;

/**
 * vpm log manager
 */
public class VpmLogManager {
    private static final String TAG = "VpmLogManager";

    private static VpmLogManager INSTANCE;

    /**
     * Creates the instance once, under the class lock, on first use; later calls return that same
     * object.
     */
    public final static VpmLogManager getInstance() {
        if (INSTANCE == null) {
            synchronized (VpmLogManager.class) {
                if (INSTANCE == null) {
                    INSTANCE = new VpmLogManager();
                }
            }
        }

        return INSTANCE;
    }

    /**
     * Compared against SystemClock.elapsedRealtime(). Starting at 0 means the first report fires
     * as soon as uptime exceeds the interval.
     */
    private long mBmbVodPlayLastHeartBeat = 0;
    private long mBmbVodPlayHeartBeatInterval = 60 * 1000; // default 60s
    private boolean mBmbVodPlayUseHeartBeat = true;

    public String mVideoId;
    public String mShowId;
    public String mFormat;

    private long mBmbVodPlayLastHeartBeatUpload = 0;
    /**
     * A value of -1 means no segment has been counted yet; onVideoTsUpdate turns it into 0 before
     * adding.
     */
    private long mByteCount = -1;
    private long mDownloadTime = -1;
    private long mPp2pByteCount = -1;
    private long mPp2pDownloadTime = -1;

    private long mPcdnByteCount = -1;
    private long mPcdnDownloadTime = -1;
    private long mVideoFrameByteSize = 0;

    /**
     * Per-report counters: commitpp2pVod reads these and sets them back to 0 after each report,
     * while the counters above keep accumulating.
     */
    private long mPlayVodByteCount = -1;
    private long mPlayVodDownloadTime = -1;
    private long mPlayVodPp2pByteCount = -1;
    private long mPlayVodPp2pDownloadTime = -1;
    private long mPlayVodPcdnByteCount = -1;
    private long mPlayVodPcdnDownloadTime = -1;
    private long mPlayVodLastTime = 0;
    private long mPlayVodUploadSize = -1;	// P2P总上传数据大小
    /**
     * Static, so the AppMonitor registration happens at most once per process, across every
     * instance.
     */
    private static boolean isRegisterpp2p = false;

    public int curTsSource = 1;
    public int curTsSourceCfg = 1;

    private long mTotalDownloadDuration = 0L;

    private boolean isPlaying = false;
    private boolean isLive = false;

    private VpmLogManager() {
    }

    /**
     * Setting mByteCount back to -1 is enough to re-zero all six running counters on the next
     * segment update, because that update checks only mByteCount. The running time counters
     * themselves are not touched here.
     */
    public void reSet() {
        mPlayVodByteCount = -1;
        mPlayVodDownloadTime = -1;
        mPlayVodPp2pByteCount = -1;
        mPlayVodPp2pDownloadTime = -1;
        mPlayVodPcdnByteCount = -1;
        mPlayVodPcdnDownloadTime = -1;
        mByteCount = -1;
        mVideoId = "";
        mShowId = "";
        mFormat = "";
        isPlaying = false;
        isLive = false;
        curTsSource = 0;
        curTsSourceCfg = 0;
    }
    /**
     * Adds one segment's size to the per-source byte totals and its elapsed time (first-back minus
     * send, plus last-back minus first-back, which equals read minus send) to the matching time
     * totals.
     */
    public void onVideoTsUpdate(int index, long send, long readd, long read, long bitrate, long duration, long size, String url, String client_ip, String server_ip, boolean cache, int net_type, int tsSource) {
        long currentTime = System.currentTimeMillis();

        mVideoFrameByteSize += size;
        // Integer division drops the remainder: a duration of 9800 adds 9.
        mTotalDownloadDuration += (duration / 1000);

        if (Logger.DEBUG) {
            Logger.d(TAG, "onVideoTsUpdate downloaded duration=" + mTotalDownloadDuration);

            Logger.d(TAG, "TSINFO: tsIndex=" + index);
            Logger.d(TAG, "        tsFirstSend=" + send);
            Logger.d(TAG, "        tsFirstBack=" + readd);
            Logger.d(TAG, "        tsLastBack=" + read);
            Logger.d(TAG, "        tsBitRate=" + bitrate);
            Logger.d(TAG, "        tsDuration=" + duration);
            Logger.d(TAG, "        tsLength=" + size);
            Logger.d(TAG, "" + url);
            Logger.d(TAG, "        currentTime=" + currentTime);
            Logger.d(TAG, "        current-tsLastBack=" + (currentTime - read));
        }

        long segTime = (readd - send);
        long segReadTime = (read - readd);

        if (mByteCount < 0) {
            mByteCount = 0;
            mDownloadTime = 0;

            mPp2pByteCount = 0;
            mPp2pDownloadTime = 0;

            mPcdnByteCount = 0;
            mPcdnDownloadTime = 0;
        }
        // The per-report set has its own sentinel check, because commitpp2pVod zeroes this set
        // independently of the running set.
        if (mPlayVodByteCount < 0) {
            mPlayVodByteCount = 0;
            mPlayVodDownloadTime = 0;
            mPlayVodPp2pByteCount = 0;
            mPlayVodPp2pDownloadTime = 0;
            mPlayVodPcdnByteCount = 0;
            mPlayVodPcdnDownloadTime = 0;
        }
        // A source of 2 goes to P2P and 1 goes to PCDN; any other value, including the 0 that
        // reSet leaves in curTsSource, falls to CDN.
        if (tsSource == 2) {// P2P
            mPp2pByteCount += size;
            mPp2pDownloadTime += segTime + segReadTime;

            mPlayVodPp2pByteCount += size;
            mPlayVodPp2pDownloadTime += (segTime + segReadTime);

        } else if (tsSource == 1) { // PCDN
            mPcdnByteCount += size;
            mPcdnDownloadTime += segTime + segReadTime;

            mPlayVodPcdnByteCount += size;
            mPlayVodPcdnDownloadTime += (segTime + segReadTime);
        } else { // CDN
            mByteCount += size;
            mDownloadTime += segTime + segReadTime;

            mPlayVodByteCount += size;
            mPlayVodDownloadTime += (segTime + segReadTime);
        }

    }

    /**
     * Sends nothing for live playback or when heartbeats are disabled. Otherwise it reports only
     * once the interval has passed, or immediately when isPlayChanged is true. Exceptions are
     * printed and swallowed.
     */
    public void commitpp2pVod(boolean isPlayChanged) {
        if (!mBmbVodPlayUseHeartBeat || isLive) {
            return;
        }

        long currentTime = SystemClock.elapsedRealtime();

        try {
            // The interval test is strict: with a 60000 interval, exactly 60000 elapsed does not
            // trigger a report.
            if ((currentTime - mBmbVodPlayLastHeartBeat) > mBmbVodPlayHeartBeatInterval || isPlayChanged) {
                mBmbVodPlayLastHeartBeat = currentTime;

                HashMap dimensions = new HashMap<String, String> ();
                HashMap values = new HashMap<String, Double> ();

                dimensions.put("", mVideoId);
                dimensions.put("playWay", "net");
                dimensions.put("isRTMPE", "0");
                dimensions.put("", "true");
                dimensions.put("memberType", "");
                dimensions.put("mediaType", "0");
                dimensions.put("showId", mShowId);
                dimensions.put("videoFormat", "");
                dimensions.put("streamType", "");
                dimensions.put("format", mFormat);
                dimensions.put("fileid", "");

                float bfkSpeed = 0;
                // If no time has been recorded (0, or -1 before any segment), the reported size is
                // forced to 0 and the speed stays 0, while the raw time value is still reported as
                // is.
                long oldByte = mPlayVodByteCount;
                long oldTime = mPlayVodDownloadTime;
                if (mPlayVodDownloadTime > 0) {
                    // Example: 256000 bytes over 2000 time units gives 256000 * 1000 / 2000 =
                    // 128000, and 128000 / 128 = 1000.
                    bfkSpeed = ((mPlayVodByteCount * 1000.0f) / mPlayVodDownloadTime) / 128.0f;
                }else {
                    oldByte = 0;
                }
                // Zeroing right after the snapshot makes each report cover only the segments since
                // the previous report.
                mPlayVodByteCount = 0;
                mPlayVodDownloadTime = 0;

                float p2pSpeed = 0;
                long old2PByte = mPlayVodPp2pByteCount;
                long old2PTime = mPlayVodPp2pDownloadTime;
                if (mPlayVodPp2pDownloadTime > 0) {
                    p2pSpeed = ((mPlayVodPp2pByteCount * 1000.0f) / mPlayVodPp2pDownloadTime) / 128.0f;
                }else {
                    old2PByte = 0;
                }
                mPlayVodPp2pByteCount = 0;
                mPlayVodPp2pDownloadTime = 0;

                float pcdnSpeed = 0;
                long oldCdnByte = mPlayVodPcdnByteCount;
                long oldCdnTime = mPlayVodPcdnDownloadTime;
                if (mPlayVodPcdnDownloadTime > 0) {
                    pcdnSpeed = ((mPlayVodPcdnByteCount * 1000.0f) / mPlayVodPcdnDownloadTime) / 128.0f;
                }else {
                    oldCdnByte = 0;
                }
                mPlayVodPcdnByteCount = 0;
                mPlayVodPcdnDownloadTime = 0;

                long downloadInterval = 0;
                // The first report gives an interval of 0 and only records the wall-clock time;
                // later reports give the milliseconds since the previous report.
                if (mPlayVodLastTime == 0) {
                    downloadInterval = 0;
                    mPlayVodLastTime = System.currentTimeMillis();
                } else {
                    long currentsysTime = System.currentTimeMillis();
                    downloadInterval = currentsysTime - mPlayVodLastTime;
                    mPlayVodLastTime = currentsysTime;
                }

                dimensions.put("CDNSpeed", String.valueOf(bfkSpeed));
                dimensions.put("CDNDownloadSize", String.valueOf(oldByte));
                dimensions.put("P2PSpeed", String.valueOf(p2pSpeed));
                dimensions.put("P2PDownloadSize", String.valueOf(old2PByte));
                dimensions.put("", String.valueOf(pcdnSpeed));
                dimensions.put("PCDNDownloadSize", String.valueOf(oldCdnByte));
                dimensions.put("downloadInterval", String.valueOf(downloadInterval));
                dimensions.put("", String.valueOf(oldCdnTime));
                dimensions.put("", String.valueOf(oldTime));
                dimensions.put("p2p_time", String.valueOf(old2PTime));

                // When no PCDN bytes were counted, the PCDN level and P2P total fields are
                // reported as 0 so that they are still present.
                if (oldCdnByte <= 0) {
                    dimensions.put("PCDNFirstLevelDownloadSize", String.valueOf(0));
                    dimensions.put("PCDNSecondLevelDownloadSize", String.valueOf(0));
                    dimensions.put("PCDNThirdLevelDownloadSize", String.valueOf(0));
                    dimensions.put("P2PDownloadSizeTotal", String.valueOf(0));
                    dimensions.put("P2POutputSize", String.valueOf(0));
                    dimensions.put("P2PCacheOutputSize", String.valueOf(0));
                }

                long upoladSize = mPlayVodUploadSize;
                // Shares this counter with commitpp2pVodUpload; whichever of the two reports first
                // takes the value and zeroes it.
                mPlayVodUploadSize = 0; // 需要清空值
                dimensions.put("P2PUploadSize", String.valueOf(upoladSize));

                if (Logger.DEBUG) {
                    Logger.d(TAG, dimensions + "");
                }

                commit4pp2pVod(dimensions, values);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // 单独P2P上传数据
    public void commitpp2pVodUpload(boolean isPlayChanged) {

        long currentTime = SystemClock.elapsedRealtime();

        // Needs a positive upload size, no playback in progress, and its own timestamp older than
        // the shared interval. The live and heartbeat-enable flags are not checked here.
        if ((mPlayVodUploadSize > 0) && (!isPlaying) && ((currentTime - mBmbVodPlayLastHeartBeatUpload) > mBmbVodPlayHeartBeatInterval)) {// 如果是在播，则不做提交
            mBmbVodPlayLastHeartBeatUpload = currentTime;

            HashMap dimensions = new HashMap<String, String> ();
            HashMap values = new HashMap<String, Double> ();

            dimensions.put("playWay", "net");
            dimensions.put("mediaType", "0");

            long upoladSize = mPlayVodUploadSize;
            mPlayVodUploadSize = 0; // 需要清空值
            dimensions.put("P2PUploadSize", String.valueOf(upoladSize));

            Logger.d(TAG, dimensions + "");

            commit4pp2pVod(dimensions, values);
        }
    }

    /**
     * A non-positive interval restores the 60000 default. Any positive value below 10000 is raised
     * to 10000, so 3000 becomes 10000, while 20000 is kept.
     */
    public void enableHeartBeatForBmbVodPlay(boolean enable, long lInterval) {
        mBmbVodPlayUseHeartBeat = enable;
        if (lInterval <= 0) {
            mBmbVodPlayHeartBeatInterval = 60 * 1000;
        } else {
            if (lInterval < (10 * 1000)) {
                lInterval = (10 * 1000);
            }

            mBmbVodPlayHeartBeatInterval = lInterval;
        }
    }

    /**
     * On the first non-null call, it registers a dimension set built from the fixed base names
     * plus that call's dimension keys, and a measure set built from the value keys. It then
     * commits every call's maps. Keys first seen in later calls are not added to the registration.
     */
    public static void commit4pp2pVod(HashMap<String,String> dimensions,HashMap<String,Double> values){
        try{
            if(dimensions != null && values != null){
                if(!isRegisterpp2p){
                    // The flag is set before registering, so if the registration throws, it is
                    // never attempted again.
                    isRegisterpp2p = true;
                    DimensionSet timeDimensionSet = DimensionSet.create(new String[]{"","playWay","isRTMPE","","memberType","isLogin","format"});
                    if(dimensions.size() > 0){
                        Set<String> sets = dimensions.keySet();
                        for(String key : sets){
                            timeDimensionSet.addDimension(key);
                        }
                    }

                    MeasureSet measureSet = MeasureSet.create();
                    if(values.size()>0){
                        Set<String>sets = values.keySet();
                        for(String key : sets){
                            measureSet.addMeasure(key );
                        }
                    }
                    AppMonitor.register("", "", measureSet,
                            timeDimensionSet , true);
                }
                // Null maps skip the commit and only log, and any exception is printed rather than
                // thrown to the caller.
                AppMonitor.Stat.commit("", "", DimensionValueSet.fromStringMap(dimensions), MeasureValueSet.create(values));
            }else{
                Logger.d(TAG, "no dimensions or values");
            }
        }catch(Exception e){
            e.printStackTrace();
        }
    }
}
