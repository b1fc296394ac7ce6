/*
 * Runs a self-contained playback test on the device. A loopback HTTP server produces a sliding
 * five-segment live playlist and generated ts segments, some of them deliberately slowed. A
 * background fake player fetches them through the URL that LocalServerHelp.getLocalUrl returns,
 * detects the stalls a real player would see, and posts start, heartbeat, end and stall reports.
 * start stores testKey and the time window under the class lock, then binds the server, which
 * builds fakeM3u8Url from testKey, before starting the player thread that reads that URL. Traffic
 * counters are filled by updateTsSpeedInfo and drained by each heartbeat. When the source is live
 * and forceReport is off, the player skips real downloads and sends no reports.
 */
package com.calbetra.m3u8Proxy;

import android.net.Uri;
import android.text.TextUtils;

import com.calbetra.m3u8Proxy.PUtils.CommonUtils;
import com.calbetra.m3u8Proxy.playlist.HlsMediaPlaylist;
import com.calbetra.m3u8Proxy.playlist.HlsPlaylistParser;
import com.calbetra.ottsdkwrapper.CloudConfigWrapper;
import com.calbetra.ottsdkwrapper.FeatureFlags;
import com.calbetra.ottsdkwrapper.OttLog;
import com.calbetra.ottsdkwrapper.UtWrapper;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.StringTokenizer;
import java.util.TimeZone;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

// 用本地假服务器和假播放器进行p2p测试
public class ProxyP2pTest {

    /**
     * 判断是否为假的m3u8地址
     */
    public static boolean isFakeM3u8Url(String url) {
        // Compares against the URL bindServer built for the current testKey, as an exact,
        // case-sensitive match; a null url throws NullPointerException.
        return url.equals(fakeM3u8Url);
    }

    /**
     * 判断是否为测试直播源
     */
    public static boolean isCurrentPlaybackType(int playbackType) {
        // playbackType stays 0 until runTestLoop assigns it, so the positive check stops a zero or
        // negative type from matching before any test playback has begun.
        if (playbackType > 0 && playbackType == ProxyP2pTest.playbackType) {
            return true;
        }
        return false;
    }

    /**
     * 获取当前的测试key
     */
    public static String getTestKey() {
        // The key stays set after a session ends, so this returns the key of the current or the
        // most recent session.
        return testKey;
    }

    /**
     * 开始播放测试流
     */
    public static void start(String key, long timestamp, long duration, boolean isLive, boolean isForceReport) {
        // The class lock makes the check and the set of sessionStarted one atomic step when start
        // is called from several threads. bindServer and startPlayer run after the lock is
        // released and are each synchronized on their own class.
        synchronized (ProxyP2pTest.class) {
            if (sessionStarted) {
                // 有正在进行的测试session
                if (!testKey.equals(key) || timestamp != startTimeMillis || playDurationMillis != duration) {
                    // A call with a different key, timestamp or duration is dropped while a
                    // session runs. A call with identical values does not update isLive or
                    // isForceReport, but it still reaches bindServer and startPlayer, which reuse
                    // the existing socket and thread.
                    return;
                }
            } else {
                // 启动一个新的测试session
                sessionStarted = true;
                testKey = key;
                startTimeMillis = timestamp;
                playDurationMillis = duration;
                isLiveSource = isLive;
                forceReport = isForceReport;
                // The filler arrays are built once and kept across sessions. Each loop pass
                // appends 32 characters: 31 plus a one-digit i, or 30 plus a two-digit i. So both
                // arrays hold 3200 ASCII bytes, the chunk size that sendFakeTs writes at a time.
                if (fakeTsDataEven == null || fakeTsDataOdd == null) {
                    StringBuilder sb1 = new StringBuilder();
                    StringBuilder sb2 = new StringBuilder();
                    for (int i = 0; i < 100; ++i) {
                        sb2.append(i);
                        if (i < 10) {
                            sb1.append("0A1B2C3D4E5F6G7H8I9J0K1L2M3N4O0");
                            sb2.append("0a1b2c3d4e5f6g7h8i9j0k1l2m3n4o0");
                        } else {
                            sb1.append("0A1B2C3D4E5F6G7H8I9J0K1L2M3N4O");
                            sb2.append("0a1b2c3d4e5f6g7h8i9j0k1l2m3n4o");
                        }
                        sb1.append(i);
                    }
                    fakeTsDataEven = sb1.toString().getBytes();
                    fakeTsDataOdd = sb2.toString().getBytes();
                }
            }

        }
        // 启动假的服务器
        FakeServer.bindServer();
        // 启动播放器
        FakePlayer.startPlayer();
    }

    /**
     * 更新流量信息
     */
    public static void updateTsSpeedInfo(long sizeBytes, long timeMillis,
                                         int p2pSource, int p2pSourceType, int sizePp2p, int sizePcdn) {
        // In live mode without forced reporting, nothing is counted, matching the player, which
        // sends no heartbeats in that mode.
        if (isLiveSource && !forceReport) {
            // 测试直播源且未强制上报时不统计
            return;
        }
        // A negative cdnBytes is the "not started" mark that startHeartBeat sets. The first update
        // after a heartbeat chain starts zeroes all six counters before adding to them.
        if (cdnBytes < 0) {
            cdnBytes = 0;
            pcdnBytes = 0;
            pp2pBytes = 0;
            cdnTimeMillis = 0;
            pcdnTimeMillis = 0;
            pp2pTimeMillis = 0;
        }
        // Maps the configured source type: 2 and 4 are kept, 1 becomes 3, and anything else
        // becomes 1.
        if (p2pSourceType == 2 || p2pSourceType == 4) {
            dataSourceCfg = p2pSourceType;
        } else if (p2pSourceType == 1) {
            dataSourceCfg = 3;
        } else {
            dataSourceCfg = 1;
        }
        // Maps the actual source: 2 becomes 2 (pp2p), 1 becomes 3 (pcdn), and anything else
        // becomes 1 (cdn). Only the cdn branch splits the bytes.
        if (p2pSource == 2) {
            dataSource = 2;
            pp2pBytes += sizeBytes;
            pp2pTimeMillis += timeMillis;
        } else if (p2pSource == 1) {
            dataSource = 3;
            pcdnBytes += sizeBytes;
            pcdnTimeMillis += timeMillis;
        } else {
            dataSource = 1;
            // Parts reported as coming from pp2p or pcdn are moved out of a cdn-attributed
            // segment. For example, sizeBytes 1000 with sizePp2p 300 and sizePcdn 200 adds 300 to
            // pp2p, 200 to pcdn and 500 to cdn. The whole of timeMillis still goes to
            // cdnTimeMillis.
            if (sizePp2p > 0) {
                pp2pBytes += sizePp2p;
                sizeBytes -= sizePp2p;
                if (DebugFlags.enabled) {
                    OttLog.debug("p2ptest", "updateTsSpeedInfo: some data is from pp2p=" + sizePp2p);
                }
            }
            if (sizePcdn > 0) {
                pcdnBytes += sizePcdn;
                sizeBytes -= sizePcdn;
                if (DebugFlags.enabled) {
                    OttLog.debug("p2ptest", "updateTsSpeedInfo: some data is from pcdn=" + sizePcdn);
                }
            }
            // Clamps at zero, so part sizes larger than the total cannot make the cdn count go
            // down.
            cdnBytes += (sizeBytes < 0 ? 0 : sizeBytes);
            cdnTimeMillis += timeMillis;
        }
        if (DebugFlags.enabled) {
            OttLog.debug("p2ptest", "updateTsSpeedInfo: "
                    + "bytesPp2p=(" + pp2pBytes + "," + pp2pTimeMillis + "); "
                    + "bytesPcdn=(" + pcdnBytes + "," + pcdnTimeMillis + "); "
                    + "bytesCdn=(" + cdnBytes + "," + cdnTimeMillis + ")");
        }
    }

    /**
     * 设置模拟卡顿的ts范围, 每多少个ts中模拟2次卡顿(范围为10~1000,默认100)
     */
    public static void setFakeTsCount(int range) {
        // For example, 5 becomes 10 and 5000 becomes 1000. The minimum of 10 also keeps the loops
        // that draw two distinct stall indices from running forever.
        if (range < 10) {
            range = 10;
        } else if (range > 1000) {
            range = 1000;
        }
        // Used by the modulo in sendFakeTs and by the next redraw of the stall indices.
        FakeServer.cartonTsRange = range;
    }

    /**
     * 获取模拟卡顿的ts范围
     */
    public static int getFakeTsCount() {
        return FakeServer.cartonTsRange;
    }

    /**
     * Set by start and cleared by the player thread when its run ends, so only one session runs at
     * a time.
     */
    private static boolean sessionStarted = false;
    /**
     * First port bindServer tries; it is updated to the port that actually bound.
     */
    private static int serverPort = 9800;
    /**
     * Built by bindServer once a port is bound.
     */
    private static String fakeM3u8Url = "";
    private static String testKey = "";
    /**
     * Scheduled start of the session, in wall-clock ms. It gates the player thread and sets the
     * server's media sequence. FakePlayer declares its own field with the same name, so code
     * inside FakePlayer must write ProxyP2pTest.startTimeMillis to reach this one.
     */
    private static long startTimeMillis = 0;
    /**
     * Length of the session window after startTimeMillis; the player stops once startTimeMillis
     * plus this value has passed.
     */
    private static long playDurationMillis = 0;
    private static boolean isLiveSource = false;
    private static boolean forceReport = false;
    /**
     * Filler for segments with an even index; the odd array is used for odd indices, so
     * neighbouring segments differ in content.
     */
    private static byte[] fakeTsDataEven = null;
    private static byte[] fakeTsDataOdd = null;
    private static int playbackType = 0; // 当前正在播放的测试视频的type
    private static int dataSource = 1;
    private static int dataSourceCfg = 1;
    /**
     * -1 marks counters that are not yet set up; see updateTsSpeedInfo and fillSpeedInfo.
     */
    private static long cdnBytes = -1;
    private static long pcdnBytes = -1;
    private static long pp2pBytes = -1;
    private static long cdnTimeMillis = 0;
    private static long pcdnTimeMillis = 0;
    private static long pp2pTimeMillis = 0;

    /**
     * Simulated player. One thread waits for the start time, staggers its start, then runs
     * playback passes until the window closes, while heartbeats run on executor tasks.
     */
    private static class FakePlayer {

        /**
         * Non-null while the player thread exists; the thread clears it on exit so a later start
         * can create a new one.
         */
        private static Thread clientThread = null;
        /**
         * 0 means heartbeats are stopped. A positive value counts the heartbeats sent and chooses
         * the next delay.
         */
        private static int heartBeatCount = 0;
        /**
         * True while a heartBeatTask call is scheduled and has not yet run its reschedule step.
         */
        private static boolean heartBeatPending = false;
        /**
         * Delay in seconds used to schedule the pending heartbeat; it is also sent with that
         * heartbeat.
         */
        private static int nextHeartBeatDelay = 0;
        /**
         * Wall-clock start of the current runTestLoop attempt, separate from the session start of
         * the outer class.
         */
        private static long startTimeMillis = 0;
        /**
         * 0 while not stalled; otherwise the time the current stall began.
         */
        private static long bufferingStartTime = 0;
        /**
         * Media ms counted as available when the current stall began.
         */
        private static long bufferedMillis = 0;
        /**
         * End time of the previous stall, or the attempt start if there has been none; the stall
         * test measures elapsed time from it.
         */
        private static long lastDownloadTime = 0;
        /**
         * Sum of all stall durations in this attempt.
         */
        private static long totalBufferingTime = 0;
        /**
         * Media ms of the segments downloaded successfully so far in this attempt.
         */
        private static long bufferLength = 0;
        /**
         * Running number given to each stall event in this attempt.
         */
        private static int tsSequence = 0;
        /**
         * Collects the stall events that happen while one segment downloads; it is handed off
         * after that segment and set back to null.
         */
        private static FakeImpairment impairment = null;

        static void startPlayer() {
            startClientThread();
        }

        /**
         * Synchronized so that overlapping start calls cannot create two player threads.
         */
        private static synchronized void startClientThread() {
            if (clientThread == null) {
                clientThread = new Thread("testp2p.client") {

                    @Override
                    public void run() {
                        while (true) {
                            // Polls every 10 s until the scheduled start has passed and the player
                            // reports it is ready.
                            if (ProxyP2pTest.startTimeMillis <= System.currentTimeMillis() && FeatureFlags.PlayerFlags.isPlayerReady()) {
                                break;
                            }
                            try {
                                Thread.sleep(10000L);
                            } catch (Throwable e) {
                            }
                        }
                        if (ProxyP2pUtil.isPp2pEnabled()) {
                            // 按设备分桶错开开始时间
                            int tempBucket = CloudConfigWrapper.getIntConfig("proxy.pp2p.test.bucket", 60);
                            // Clamps the configured bucket count to 10..200, with a default of 60.
                            int maxBucket;
                            if (tempBucket < 10) {
                                maxBucket = 10;
                            } else if (tempBucket > 200) {
                                maxBucket = 200;
                            } else {
                                maxBucket = tempBucket;
                            }
                            String deviceId = "";
                            try {
                                // A failure here leaves deviceId empty and falls back to a random
                                // offset.
                                deviceId = anet.channel.util.m.a(AppContext.context);
                            } catch (Throwable e) {
                            }
                            if (!TextUtils.isEmpty(deviceId)) {
                                // Masking off the sign bit keeps the modulo non-negative. The
                                // offset stays the same for a device, so devices spread over
                                // maxBucket slots of 5 s each; for example, offset 13 waits 65 s,
                                // and at most 199 × 5 = 995 s.
                                int fixedOffset = (deviceId.hashCode() & 0x7fffffff) % maxBucket;
                                while ((--fixedOffset) >= 0) {
                                    try {
                                        Thread.sleep(5000L);
                                    } catch (Throwable e) {
                                    }
                                }
                            } else {
                                // Without a device id the offset is random in [0, maxBucket) and
                                // changes from run to run.
                                int randomOffset = new Random().nextInt(maxBucket);
                                while ((--randomOffset) >= 0) {
                                    try {
                                        Thread.sleep(5000L);
                                    } catch (Throwable e) {
                                    }
                                }
                            }
                        }
                        // runTestLoop returns 1 when it reached the end of the window and 0 when
                        // it gave way to another playback; a 0 is retried after 10 s while the
                        // window is still open.
                        while ((ProxyP2pTest.startTimeMillis + playDurationMillis) > System.currentTimeMillis()) {
                            if (1 == runTestLoop()) {
                                break;
                            }
                            try {
                                // 10秒后重新检查
                                Thread.sleep(10000L);
                            } catch (Throwable e) {
                            }
                        }
                        // Clears the thread reference and sessionStarted before exiting so the
                        // next start begins a fresh session; the executor task waits up to 1 s for
                        // this thread to finish.
                        final Thread waitFinish = clientThread;
                        clientThread = null;
                        sessionStarted = false;
                        TaskExecutor.execute(new Runnable() {

                            @Override
                            public void run() {
                                try {
                                    waitFinish.join(1000L);
                                } catch (Throwable e) {
                                }
                            }
                        });
                    }
                };
                clientThread.start();
            }
        }

        private static boolean isOtherPlaying(int playbackType) {
            boolean ret = false;
            // Before the test type is known (argument 0), any playing item counts as other
            // playback. After that, only a playing item of a different type counts.
            int type = M3u8Data.getCurrentId();
            if ((0 == playbackType || type != playbackType) && M3u8Data.isPlaying(type)) {
                ret = true;
                OttLog.debug("p2ptest", "current is playing, info=" + M3u8Data.getInfo(type)
                        + "; try test later");
            }
            return ret;
        }

        /**
         * Returns 1 when the session window closes and 0 when another playback takes over. Each
         * pass fetches the playlist, downloads the segments not seen before, and then sleeps out
         * the rest of one segment duration.
         */
        private static int runTestLoop() {
            if (isOtherPlaying(0)) {
                return 0;
            }
            String localM3u8Url = LocalServerHelp.getLocalUrl(fakeM3u8Url);
            // The key found for the local URL becomes playbackType, which isCurrentPlaybackType
            // and isOtherPlaying compare against.
            playbackType = LocalServerHelp.findM3u8Key(localM3u8Url, true);
            if (isLiveSource && !forceReport) {
                TsMemoryCache.asyncCount = playbackType;
            }
            // firstTs stays true until the first segment download succeeds, so the 800000-byte
            // grace in downloadTs covers every retry of that first segment.
            boolean firstTs = true;
            int lastSequence = 0;
            // Resets all per-attempt playback state, so a retried attempt does not inherit stalls
            // or buffer length from the previous one.
            startTimeMillis = System.currentTimeMillis();
            bufferingStartTime = 0;
            bufferedMillis = 0;
            lastDownloadTime = startTimeMillis;
            totalBufferingTime = 0;
            bufferLength = 0;
            tsSequence = 0;
            impairment = null;
            while (true) {
                long startReadTime = System.currentTimeMillis();
                // Compared against the outer session start. At the end of the window, the local
                // proxy entry for this URL is cleared and heartbeats are stopped.
                if ((ProxyP2pTest.startTimeMillis + playDurationMillis) <= startReadTime) {
                    LocalServerHelp.clearByUrl(localM3u8Url);
                    stopHeartBeat();
                    return 1;
                } else if (isOtherPlaying(playbackType)) {
                    stopHeartBeat();
                    return 0;
                }
                // null means the playlist could not be fetched or parsed; the next pass checks the
                // end time and other playback again before retrying.
                HlsMediaPlaylist playlist = downloadPlaylist(localM3u8Url);
                if (null == playlist) {
                    // 10秒后重新检查
                    try {
                        Thread.sleep(10000L);
                    } catch (Throwable e) {
                    }
                    continue;
                } else if (0 == lastSequence) {
                    // 开始直播
                    HashMap<String, String> paramMap = new HashMap<>();
                    // lastSequence is still 0 only before the first playlist of this attempt is
                    // processed, so startTest and the heartbeat chain start once per attempt.
                    paramMap.put("testkey", testKey);
                    paramMap.put("testm3u8", fakeM3u8Url);
                    ProxyP2pUtil.sendEvent("startTest", paramMap);
                    // 启动心跳
                    startHeartBeat();
                }
                // Live mode without forced reporting takes the stream once, from the first
                // playlist's sequence.
                if (0 == lastSequence && isLiveSource && !forceReport) {
                    TsMemoryManager.acquireStream(playbackType, playlist.mediaSequence, false);
                }
                int mediaSequence = playlist.mediaSequence;
                int tsCount = 0;
                if (null != playlist.segments) {
                    tsCount = playlist.segments.size();
                }
                long mediaDuration = 0;
                for (int i = 0; i < tsCount; ++i) {
                    HlsMediaPlaylist.Segment ts = playlist.segments.get(i);
                    // Pacing interval in ms, taken from the first non-null segment; for example,
                    // 8.000 s gives 8000.
                    if (0 == mediaDuration && null != ts) {
                        mediaDuration = (long) (ts.duration * 1000f);
                    }
                    int tsIndex = mediaSequence + i;
                    // Skips segments fetched in an earlier pass. For example, with lastSequence
                    // 104 and a window of 101..105, only 105 is downloaded.
                    if (tsIndex <= lastSequence) {
                        continue;
                    }
                    if (null == ts) {
                        continue;
                    }
                    // Expected size: 13900 plus an even offset of 0..198 packets, times 188 bytes.
                    // sendFakeTs uses the same formula. For index 105, (630 % 200) = 30 gives
                    // 13930 × 188 = 2,618,840 bytes.
                    int tsLength = (13900 + (6 * tsIndex) % 200) * 188;
                    // 下载失败最多重试3次; 测试直播源且未强制上报时不实际下载ts
                    for (int retry = 0; retry < 3; ++retry) {
                        // Up to three tries. A try succeeds only if exactly tsLength bytes arrive.
                        // In live mode without forced reporting, the expression yields tsLength
                        // itself, so there is no network read. The cost argument is media ms per
                        // byte, about 8000 / 2,618,840 ≈ 0.00305 for index 105.
                        if (isOtherPlaying(playbackType)) {
                            stopHeartBeat();
                            return 0;
                        } else if (tsLength != (isLiveSource && !forceReport ? tsLength
                                : downloadTs(ts.getUrl(playlist.getBaseUrl()),
                                1000f * ts.duration / tsLength, firstTs))) {
                            // A short or failed read retries. After three failures the segment is
                            // skipped and adds no media time to bufferLength.
                            continue;
                        }
                        firstTs = false;
                        // 累计已缓冲的播放时长
                        bufferLength += ts.duration * 1000;
                        break;
                    }
                    // If stalls happened during this segment, the events are stamped with the
                    // segment index and finish time and posted from the executor, off this thread.
                    if (null != impairment) {
                        impairment.mTsIndex = tsIndex;
                        impairment.mFinishTime = System.currentTimeMillis();
                        TaskExecutor.execute(impairment);
                        impairment = null;
                    }
                }
                // For example, sequence 101 with 5 segments gives 105, so the next pass only
                // fetches indices above 105.
                lastSequence = mediaSequence + tsCount - 1;
                long endReadTime = System.currentTimeMillis();
                // Estimated playback position: attempt start plus stall time plus media
                // downloaded. Subtracting now gives the buffer ahead, which is logged.
                long playerTime = startTimeMillis + totalBufferingTime + bufferLength;
                OttLog.debug("p2ptest", "fakeplayer.buffer=" + (playerTime - endReadTime));
                long readDelta = endReadTime - startReadTime;
                // Paces passes to one segment duration; for example, a pass taking 3000 ms with
                // 8000 ms segments sleeps 5000 ms.
                if (readDelta < mediaDuration) {
                    try {
                        Thread.sleep(mediaDuration - readDelta);
                    } catch (Throwable e) {
                    }
                }
            }
        }

        private static HlsMediaPlaylist downloadPlaylist(String url) {
            HlsMediaPlaylist m3u8 = null;
            InputStream in = null;
            try {
                // Only a connect timeout is set here; the read has no explicit timeout.
                HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
                conn.setConnectTimeout(6000);
                in = conn.getInputStream();
                // Any exception, including a failed cast to HlsMediaPlaylist, is logged and
                // returns null.
                m3u8 = (HlsMediaPlaylist) (new HlsPlaylistParser()).parse(Uri.parse(url), in, null, -1, -1);
            } catch (Throwable t) {
                OttLog.errorWithThrowable("p2ptest", "error download m3u8=" + url, t);
            } finally {
                CommonUtils.closeQuietly(in);
            }
            return m3u8;
        }

        /**
         * Reads the whole segment and returns its byte count, or 0 on error. While reading, it
         * models a player buffer: it starts a stall when elapsed time passes the media available,
         * and ends it once 200 ms more media has arrived.
         */
        private static int downloadTs(String tsUrl, float kbTimeCost, boolean ignoreFirstTwoMS) {
            InputStream in = null;
            int readCount = 0;
            int bytesRead = 0;
            byte[] buffer = new byte[8192];
            long firstReadTime = System.currentTimeMillis();
            try {
                HttpURLConnection conn = (HttpURLConnection) new URL(tsUrl).openConnection();
                conn.setConnectTimeout(6000);
                conn.setReadTimeout(6000);
                in = conn.getInputStream();
                // Each read updates the model with the media gained so far, bytesRead ×
                // kbTimeCost.
                while ((readCount = in.read(buffer)) >= 0) {
                    bytesRead += readCount;
                    long readEndTime = System.currentTimeMillis();
                    if (0 == bufferingStartTime) {
                        // During the first segment, no stall can begin until more than 800000
                        // bytes have arrived.
                        if (ignoreFirstTwoMS && bytesRead <= 800000) {
                            // 首个ts的前800000字节不计算缓冲
                            continue;
                        }
                        // A stall begins when the time since the last stall ended (or since the
                        // attempt began) exceeds the media gained since then. For example, with
                        // bufferLength 16000, 1,000,000 bytes read at 0.003 ms per byte, and 20000
                        // ms elapsed, 19000 < 20000, so a stall starts and bufferedMillis becomes
                        // 19000.
                        if (readEndTime - lastDownloadTime > bufferLength + bytesRead * kbTimeCost - bufferedMillis) {
                            // 开始延迟
                            bufferingStartTime = readEndTime;
                            bufferedMillis = (long) (bufferLength + bytesRead * kbTimeCost);
                            OttLog.debug("p2ptest", "downloadTs.buffering start=" + readEndTime
                                    + ", bufferlength=" + bufferLength + ", read=" + bytesRead);
                        }
                    } else {
                        // The stall ends once more than 200 media ms have arrived since it began.
                        // Continuing the example, within the same segment that needs bytesRead ×
                        // 0.003 > 3200, so about 1,066,667 bytes.
                        if (bufferLength + bytesRead * kbTimeCost - bufferedMillis > 200f) {
                            // 结束延迟
                            long bufferTime = readEndTime - bufferingStartTime;
                            // Each stall is also added to the total used by the buffer estimate in
                            // runTestLoop.
                            totalBufferingTime += bufferTime;
                            OttLog.debug("p2ptest", "downloadTs.buffering end=" + readEndTime
                                    + ", bufferlength=" + bufferLength
                                    + ", read=" + bytesRead
                                    + ", buffering time=" + bufferTime
                                    + ", sequence=" + tsSequence
                                    + ", total buffering time=" + totalBufferingTime);
                            bufferingStartTime = 0;
                            if (null == impairment) {
                                impairment = new FakeImpairment();
                                // All stalls of one segment share this send time: the moment that
                                // segment's download began.
                                impairment.mSendTime = firstReadTime;
                            }
                            FakeImpairment.BufferEvent event = new FakeImpairment.BufferEvent();
                            event.startTime = readEndTime - bufferTime;
                            event.endTime = readEndTime;
                            event.sequence = tsSequence++;
                            // The first stall of an attempt has gap 0. Later stalls measure from
                            // the end of the previous stall, because lastDownloadTime only moves
                            // when a stall ends.
                            if (lastDownloadTime == startTimeMillis) {
                                event.gapTime = 0;
                            } else {
                                event.gapTime = event.startTime - lastDownloadTime;
                            }
                            lastDownloadTime = readEndTime;
                            impairment.mInfo.add(event);
                        }
                    }
                }
                OttLog.debug("p2ptest", "tsurl=" + tsUrl + "; readCount=" + bytesRead
                        + "; cost=" + (System.currentTimeMillis() - firstReadTime) + "ms");
            } catch (Throwable t) {
                // Returning 0 always fails the caller's exact-length check, since every expected
                // length is at least 13900 × 188 bytes.
                bytesRead = 0;
                OttLog.errorWithThrowable("p2ptest", "error download ts=" + tsUrl, t);
            } finally {
                CommonUtils.closeQuietly(in);
            }
            return bytesRead;
        }

        /**
         * Sends one heartbeat, then reschedules itself while heartBeatCount is positive. With
         * counts 1, 2, 3, 4 and more, the delays are 5, 5, 10 and 20 s. A call that fires after
         * stopHeartBeat still sends once, then does not reschedule.
         */
        private static Callable<Void> heartBeatTask = new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                sendHeartBeatEvent();
                // The lock matches startHeartBeat and stopHeartBeat, so the count, the delay and
                // the pending flag change together.
                synchronized (FakePlayer.class) {
                    heartBeatPending = false;
                    if (heartBeatCount > 0) {
                        heartBeatCount += 1;
                        nextHeartBeatDelay = getNextHeartBeatDelay();
                        TaskExecutor.schedule(heartBeatTask, nextHeartBeatDelay,
                                TimeUnit.SECONDS);
                        heartBeatPending = true;
                    }
                }
                return null;
            }
        };

        /**
         * Starts a chain only when heartbeats are stopped. It resets the traffic counters to the
         * -1 mark and the source fields to 1, so the first heartbeat reports only traffic from
         * this chain.
         */
        private static void startHeartBeat() {
            boolean start = false;
            OttLog.warn("p2ptest", "startFakeLiveHeartBeat");
            synchronized (FakePlayer.class) {
                if (heartBeatCount <= 0) {
                    start = true;
                    heartBeatCount = 1;
                    nextHeartBeatDelay = getNextHeartBeatDelay();
                    dataSource = 1;
                    dataSourceCfg = 1;
                    cdnBytes = -1;
                    pcdnBytes = -1;
                    pp2pBytes = -1;
                    cdnTimeMillis = 0;
                    pcdnTimeMillis = 0;
                    pp2pTimeMillis = 0;
                    // A call still pending from an earlier chain carries on the new one.
                    if (!heartBeatPending) {
                        // Scheduled only when no call is pending; otherwise that call sees the
                        // positive count and keeps the chain going.
                        TaskExecutor.schedule(heartBeatTask, nextHeartBeatDelay,
                                TimeUnit.SECONDS);
                        heartBeatPending = true;
                    }
                }
            }
            // The start event is sent outside the lock, only by the call that actually started the
            // chain.
            if (start) {
                sendPlayerEvent(false);
            }
        }

        private static void stopHeartBeat() {
            boolean stop = false;
            OttLog.warn("p2ptest", "stopFakeLiveHeartBeat");
            synchronized (FakePlayer.class) {
                if (heartBeatCount > 0) {
                    stop = true;
                }
                // Setting the count to 0 makes a pending heartbeatTask stop rescheduling after it
                // runs.
                heartBeatCount = 0;
            }
            // The end event is sent only when a running chain was stopped, so repeated stops
            // report once.
            if (stop) {
                sendPlayerEvent(true);
            }
        }

        private static int getNextHeartBeatDelay() {
            // heartBeatCount<=2: 5s, ==3: 10s, 其余: 20s
            int delay = 20;
            // Depends on the count at the moment it is called; startHeartBeat calls it with count
            // 1, and heartBeatTask calls it after adding one.
            if (heartBeatCount <= 2) {
                // 前面3个都为5s
                delay = 5;
            } else if (heartBeatCount == 3) {
                // 第4个为10s
                delay = 10;
            }
            OttLog.warn("p2ptest", "getNextHeartBeatDelay delay=" + delay);
            return delay;
        }

        private static void sendPlayerEvent(boolean isEndEvent) {
            // Nothing is reported in live mode without forced reporting, which matches the other
            // report paths.
            if (isLiveSource && !forceReport) {
                // 测试直播源且未强制上报时不上报UT
            } else {
                OttLog.warn("p2ptest", "sendLivePlayerEvent, isEndEvent=" + isEndEvent);
                HashMap<String, String> defaultProperties = new HashMap<String, String>();
                defaultProperties.put("ut_send_time", String.valueOf(System.currentTimeMillis()));
                defaultProperties.put("data_source", String.valueOf(dataSource));
                defaultProperties.put("data_source_cfg", String.valueOf(dataSourceCfg));
                defaultProperties.put("live_type", String.valueOf(1));
                defaultProperties.put("video_format", String.valueOf(0));
                defaultProperties.put("isFreeView", String.valueOf(1));
                defaultProperties.put("categoryId", testKey);
                defaultProperties.put("categoryName", "ott_live_test");
                defaultProperties.put("play_type", "直播");
                defaultProperties.put("intrIP", "0.0.0.0");
                defaultProperties.put("drmType", "-1");
                defaultProperties.put("screen_id", testKey);
                defaultProperties.put("view", "ott_live_test");
                defaultProperties.put("vid", testKey);
                defaultProperties.put("ckey", testKey);
                defaultProperties.put("psid", testKey);
                defaultProperties.put("ccode", testKey);
                defaultProperties.put("ver", "3.0.1.40");
                // Any throwable from the send is swallowed, so reporting never interrupts the
                // player thread.
                try {
                    ((UtWrapper.UtEventSender) null).sendTrackedEvent(isEndEvent, testKey, testKey, defaultProperties);
                } catch (Throwable e) {
                }
            }
        }

        private static void sendHeartBeatEvent() {
            if (isLiveSource && !forceReport) {
                // 测试直播源且未强制上报时不上报UT
            } else {
                OttLog.warn("p2ptest", "sendLiveHeartBeatEvent");
                HashMap<String, String> defaultProperties = new HashMap<String, String>();
                // Drains the traffic counters first, so each heartbeat carries only the bytes and
                // time since the previous one.
                fillSpeedInfo(defaultProperties);
                // The heartbeat's ordinal; it is 1 for the first heartbeat of a chain.
                defaultProperties.put("lognum", String.valueOf(heartBeatCount));
                defaultProperties.put("ut_send_time", String.valueOf(System.currentTimeMillis()));
                defaultProperties.put("data_source", String.valueOf(dataSource));
                defaultProperties.put("data_source_cfg", String.valueOf(dataSourceCfg));
                defaultProperties.put("live_type", String.valueOf(1));
                defaultProperties.put("video_format", String.valueOf(0));
                defaultProperties.put("isFreeView", String.valueOf(1));
                defaultProperties.put("categoryId", testKey);
                defaultProperties.put("categoryName", "ott_live_test");
                defaultProperties.put("play_type", "直播");
                defaultProperties.put("end_type", "exit");
                defaultProperties.put("intrIP", "0.0.0.0");
                defaultProperties.put("drmType", "-1");
                defaultProperties.put("screen_id", testKey);
                defaultProperties.put("view", "ott_live_test");
                defaultProperties.put("vid", testKey);
                defaultProperties.put("ckey", testKey);
                defaultProperties.put("psid", testKey);
                defaultProperties.put("ccode", testKey);
                defaultProperties.put("ver", "3.0.1.40");
                try {
                    ((UtWrapper.UtEventSender) null).sendEventWithIds(testKey, testKey,
                            String.valueOf(nextHeartBeatDelay), defaultProperties);
                } catch (Throwable e) {
                }
            }
        }

        /**
         * For each source, it reads bytes and time, computes a speed, puts three entries, and
         * zeroes the counters for the next interval.
         */
        private static void fillSpeedInfo(HashMap<String, String> property) {
            if (null == property) {
                return;
            }
            if (DebugFlags.enabled) {
                OttLog.debug("p2ptest", "updateSpeedInfo: "
                        + "bytesPp2p=(" + pp2pBytes + "," + pp2pTimeMillis + "); "
                        + "bytesPcdn=(" + pcdnBytes + "," + pcdnTimeMillis + "); "
                        + "bytesCdn=(" + cdnBytes + "," + cdnTimeMillis + ")");
            }
            {
                long bytes = cdnBytes;
                long time = cdnTimeMillis;
                float speed = 0.0f;
                // Bytes per second divided by 128 gives kilobits per second (×8 ÷ 1024). For
                // example, 2,618,840 bytes in 4000 ms is 654,710 B/s, or about 5114.9 kbps.
                if (time > 0) {
                    // Bps to kbps
                    speed = (bytes * 1000f / time) / 128f;
                } else {
                    // With no time recorded, including the -1 "not started" mark, bytes are
                    // reported as 0 along with a speed of 0.
                    bytes = 0;
                }
                // Zeroed rather than set to -1, so updateTsSpeedInfo keeps adding to them without
                // resetting again.
                cdnBytes = 0;
                cdnTimeMillis = 0;
                property.put("cdn_bytes", String.valueOf(bytes));
                property.put("cdn_time", String.valueOf(time));
                property.put("cdn_speed", String.valueOf(speed));
            }
            {
                long bytes = pcdnBytes;
                long time = pcdnTimeMillis;
                float speed = 0.0f;
                if (time > 0) {
                    // Bps to kbps
                    speed = (bytes * 1000f / time) / 128f;
                } else {
                    bytes = 0;
                }
                pcdnBytes = 0;
                pcdnTimeMillis = 0;
                property.put("pcdn_bytes", String.valueOf(bytes));
                property.put("pcdn_time", String.valueOf(time));
                property.put("pcdn_speed", String.valueOf(speed));
            }
            {
                long bytes = pp2pBytes;
                long time = pp2pTimeMillis;
                float speed = 0.0f;
                if (time > 0) {
                    // Bps to kbps
                    speed = (bytes * 1000f / time) / 128f;
                } else {
                    bytes = 0;
                }
                pp2pBytes = 0;
                pp2pTimeMillis = 0;
                property.put("pp2p_bytes", String.valueOf(bytes));
                property.put("pp2p_time", String.valueOf(time));
                property.put("pp2p_speed", String.valueOf(speed));
            }
        }

        /**
         * One segment's stall report. run posts one playback record per collected stall event and
         * runs on the executor, not on the player thread.
         */
        private static class FakeImpairment implements Runnable {

            /**
             * Index of the segment during which the stalls happened; it is also used to recompute
             * that segment's length.
             */
            private int mTsIndex = 0;
            /**
             * Time the segment's download began; it is passed to the report in two positions.
             */
            private long mSendTime = 0;
            /**
             * Time the segment's download loop finished, set by runTestLoop just before posting.
             */
            private long mFinishTime = 0;
            /**
             * Stall events in the order they occurred.
             */
            private ArrayList<BufferEvent> mInfo = new ArrayList<BufferEvent>();

            @Override
            public void run() {
                // Nothing is reported in live mode without forced reporting, as with the other
                // reports.
                if (isLiveSource && !forceReport) {
                    // 测试直播源且未强制上报时不上报缓冲信息
                    return;
                }
                int size = mInfo.size();
                // Same length formula as the server and the player, so the report carries the
                // segment's true size.
                int tsLength = (13900 + (6 * mTsIndex) % 200) * 188;
                for (int i = 0; i < size; ++i) {
                    BufferEvent event = mInfo.get(i);
                    if (null != event) {
                        try {
                            // startTimeMillis here resolves to FakePlayer's attempt start, not the
                            // session start. Errors per event are swallowed so the remaining
                            // events are still sent.
                            UtWrapper.UtStatsStub.recordPlayback(testKey, fakeM3u8Url,
                                    startTimeMillis, 0L,
                                    event.startTime, event.endTime,
                                    mTsIndex, mSendTime, mSendTime, mFinishTime, 0L,
                                    8000L, tsLength, event.sequence, event.gapTime);
                        } catch (Throwable e) {
                        }
                    }
                }
            }

            /**
             * startTime and endTime are the stall's wall-clock bounds; gapTime is the time since
             * the previous stall ended; sequence is the stall's running number within the attempt.
             */
            private static class BufferEvent {
                private long startTime;
                private long endTime;
                private long gapTime;
                private int sequence = 0;
            }
        }
    }

    /**
     * Loopback HTTP server. One thread accepts connections and hands each to the executor, and
     * each request gets one response before the socket closes.
     */
    private static class FakeServer {

        /**
         * null until a bind succeeds; acceptLoop sets it back to null on exit so a later
         * bindServer binds again.
         */
        private static ServerSocket serverSocket = null;
        private static Thread serverThread = null;
        /**
         * Written as the first byte of every fake segment; 0x47 is the MPEG-TS packet sync byte.
         */
        private static final byte[] syncByte = new byte[]{0x47};
        /**
         * Segment indices are taken modulo this value to choose which ones stall.
         */
        private static int cartonTsRange = 100;
        /**
         * Armed stall residues, or -1 once used; when both are -1, sendFakeTs draws two new ones.
         */
        private static int cartonIndex1 = 30;
        private static int cartonIndex2 = 60;

        /**
         * Synchronized so concurrent callers cannot bind two sockets or start two accept threads.
         */
        private static synchronized void bindServer() {
            int port = serverPort;
            // Tries ports upward from serverPort, wrapping from 10000 back to 9800, and keeps
            // trying until one binds on 127.0.0.1.
            while (null == serverSocket) {
                if (port > 9999) {
                    port = 9800;
                }
                ServerSocket socket = null;
                try {
                    socket = new ServerSocket();
                    socket.setReuseAddress(true);
                    socket.bind(new InetSocketAddress("127.0.0.1", port));
                    OttLog.error("p2ptest", "bindServer end bind success host=127.0.0.1, myPort=" + port);
                    if (socket.isBound()) {
                        serverPort = port;
                        serverSocket = socket;
                        break;
                    }
                } catch (Throwable t) {
                    CommonUtils.closeQuietly(socket);
                    OttLog.errorWithThrowable("p2ptest", "error bind socket", t);
                }
                // A failed bind moves on to the next port.
                ++port;
            }
            // Rebuilt on every call, so a new session's testKey is used even when the socket is
            // already bound.
            fakeM3u8Url = "http://127.0.0.1:" + serverPort + "/fakem3u8/" + testKey + ".m3u8";
            if (null == serverThread) {
                serverThread = new Thread("testp2p.server") {
                    @Override
                    public void run() {
                        acceptLoop();
                    }
                };
                serverThread.start();
            }
        }

        private static void acceptLoop() {
            // Draws two distinct residues below cartonTsRange; the redraw loop ends because the
            // range is at least 10.
            cartonIndex1 = new Random().nextInt(cartonTsRange);
            while ((cartonIndex2 = new Random().nextInt(cartonTsRange)) == cartonIndex1) ;
            OttLog.debug("p2ptest", "fake carton ts no1=" + cartonIndex1 + "; no2=" + cartonIndex2);
            try {
                do {
                    Socket socket = null;
                    try {
                        if (serverSocket.isBound() && !serverSocket.isClosed()) {
                            final Socket finalAccept = socket = serverSocket.accept();
                            // Each client gets a 50 s read timeout and a 5 s linger on close.
                            finalAccept.setSoTimeout(50 * 1000);
                            finalAccept.setSoLinger(true, 5);
                            TaskExecutor.execute(new Runnable() {

                                @Override
                                public void run() {
                                    handleClient(finalAccept);
                                }
                            });
                        }
                    } catch (Throwable t) {
                        // An accept error is logged and the loop continues while the socket stays
                        // open.
                        OttLog.errorWithThrowable("p2ptest",
                                "ServerSocket: error accept", t);
                        CommonUtils.closeQuietly(socket);
                    }
                } while (null != serverSocket && !serverSocket.isClosed());
            } catch (Throwable e) {
                OttLog.errorWithThrowable("p2ptest", "server thread crash", e);
            } finally {
                // Clearing both fields lets the next bindServer create a new socket and thread.
                CommonUtils.closeQuietly(serverSocket);
                serverSocket = null;
                serverThread = null;
            }
        }

        /**
         * Routes by the parsed URI. The playlist path must match the current testKey exactly;
         * segment URIs need only begin with the key-tagged prefix. Anything else gets 404,
         * including a request that could not be parsed.
         */
        private static void handleClient(Socket clientSocket) {
            InputStream in = null;
            OutputStream out = null;
            try {
                in = clientSocket.getInputStream();
                out = clientSocket.getOutputStream();
                if (null != in && null != out) {
                    Map<String, String> requestStatus = new HashMap<String, String>();
                    Map<String, String> requestHeaders = new HashMap<String, String>();
                    String uri = readRequest(in, requestStatus, requestHeaders);
                    HttpMethod method = HttpMethod.lookup(requestStatus.get("method"));
                    if (null == method) {
                        method = HttpMethod.GET;
                    }
                    if (("/fakem3u8/" + testKey + ".m3u8").equals(uri)) {
                        sendFakeM3u8(out, requestHeaders);
                    } else if (null != uri && uri.startsWith("/fakets?testkey=" + testKey)) {
                        sendFakeTs(out, uri, requestHeaders);
                    } else {
                        sendNotFound(out);
                    }
                }
            } catch (Throwable t) {
                OttLog.errorWithThrowable("p2ptest", "error send stream", t);
            } finally {
                CommonUtils.closeQuietly(in);
                CommonUtils.closeQuietly(out);
                CommonUtils.closeQuietly(clientSocket);
            }
        }

        /**
         * Handles only what the first read returns, up to 8192 bytes. The request line gives the
         * method and URI, and headers are parsed only when a third token, the version, is present.
         * Later duplicate header names overwrite earlier ones.
         */
        private static String readRequest(InputStream inputStream, Map<String, String> result,
                                          Map<String, String> headers) {
            String uri = null;
            try {
                byte[] buf = new byte[8192];
                if (inputStream.read(buf, 0, buf.length) > 0) {
                    // The whole buffer is decoded, so text after the request is followed by NUL
                    // characters.
                    String request = new String(buf, "UTF-8");
                    // Parse the first line of the request to find the URI
                    int sep = request.indexOf("\r\n");
                    String firstLine = sep > 0 ? request.substring(0, sep) : request;
                    StringTokenizer st = new StringTokenizer(firstLine);
                    if (st.hasMoreTokens()) {
                        result.put("method", st.nextToken());
                        if (st.hasMoreTokens()) {
                            uri = st.nextToken();
                            result.put("uri", uri);
                            if (st.hasMoreTokens()) {
                                int pre = sep;
                                // parse headers
                                while (pre > 0) {
                                    // Steps from one CRLF to the next; when none is left, the rest
                                    // of the buffer is the last line and the loop ends.
                                    sep = request.indexOf("\r\n", pre + 2);
                                    String line = null;
                                    if (sep > 0) {
                                        line = request.substring(pre + 2, sep);
                                    } else {
                                        line = request.substring(pre + 2);
                                    }
                                    // String.trim strips NUL and the blank line before the body,
                                    // so neither becomes a header.
                                    if (null != line && line.trim().length() > 0) {
                                        // Splits at the first colon, so values such as "host:port"
                                        // keep their own colons.
                                        final int p1 = line.indexOf(':');
                                        if (p1 >= 0) {
                                            final String name = line.substring(0, p1).trim();
                                            final String value = line.substring(p1 + 1).trim();
                                            headers.put(name, value);
                                        }
                                    }
                                    pre = sep;
                                }
                            }
                        }
                    }
                }
            } catch (Throwable t) {
                OttLog.errorWithThrowable("p2ptest", "error findUri", t);
            }
            return uri;
        }

        private static void appendHeader(StringBuilder status, String name, String value) {
            status.append(name).append(": ").append(value).append("\r\n");
        }

        private static void sendFakeM3u8(OutputStream out, final Map<String, String> requestHeaders) {
            // The window start advances one index every 8 s from index 100. For example, 20 s
            // after the session start gives 100 + 20000/8000 = 102, so segments 102..106 are
            // listed.
            final long tsStartIndex = 100 + (System.currentTimeMillis() - startTimeMillis) / (8 * 1000);
            StringBuilder sb = new StringBuilder();
            sb.append("#EXTM3U").append("\r\n");
            sb.append("#EXT-X-MEDIA-SEQUENCE").append(":").append(tsStartIndex).append("\r\n");
            sb.append("#EXT-X-TARGETDURATION").append(":").append(10).append("\r\n");
            sb.append("#EXT-X-VERSION").append(":").append(3).append("\r\n");
            // Five 8-second entries, each a segment URL on this server carrying the key and its
            // index.
            final int TS_COUNT = 5;
            final long tsStart = tsStartIndex;
            for (int i = 0; i < TS_COUNT; ++i) {
                sb.append("#EXTINF").append(":").append("8.000").append(",").append("\r\n");
                sb.append("http://127.0.0.1:").append(serverPort).append("/fakets?testkey=").append(testKey).append("&ts=").append(i + tsStart).append("\r\n");
            }
            final byte[] body = sb.toString().getBytes();

            Map<String, String> headers = new HashMap<String, String>();
            // Echoes the request headers back, dropping the length and transfer-encoding headers
            // so they cannot contradict the body sent here.
            for (Map.Entry<String, String> entry : requestHeaders.entrySet()) {
                String key = entry.getKey();
                String value = entry.getValue();
                if (null != key && null != value) {
                    if (key.contains("null") && value.contains("HTTP/1.1")) {
                        continue;
                    }
                    if ("Content-Length".equalsIgnoreCase(key)) {
                        continue;
                    } else if ("Transfer-Encoding".equalsIgnoreCase(key)) {
                        continue;
                    }
                    headers.put(key, value);
                }
            }
            // A request's own Accept-Ranges value, copied above, is kept; otherwise "none" is set.
            if (TextUtils.isEmpty(requestHeaders.get("Accept-Ranges"))) {
                headers.put("Accept-Ranges", "none");
            }
            headers.put("Server", CommonUtils.getServerName());
            // Set after the copy, so the length always matches the playlist bytes written.
            headers.put("Content-Length", String.valueOf(body.length));
            headers.remove("Transfer-Encoding");
            headers.remove("transfer-encoding");
            headers.put("Connection", "close");
            headers.put("Content-Type", ClientSocketHttpResponse.contentTypes.get("m3u8"));
            // A new formatter on each call means concurrent handler threads never share one;
            // SimpleDateFormat is not thread-safe.
            final SimpleDateFormat gmtFrmt = new SimpleDateFormat("E, d MMM yyyy HH:mm:ss 'GMT'", Locale.US);
            gmtFrmt.setTimeZone(TimeZone.getTimeZone("GMT"));
            headers.put("Date", gmtFrmt.format(new Date()));

            // send
            ClientSocketHttpResponse.Status status = ClientSocketHttpResponse.Status.OK;
            StringBuilder headerSb = new StringBuilder();
            headerSb.append("HTTP/1.1").append(" ").append(status.getDescription()).append(" ").append("\r\n");
            for (Map.Entry<String, String> entry : headers.entrySet()) {
                appendHeader(headerSb, entry.getKey(), entry.getValue());
            }
            headerSb.append("\r\n");
            byte[] header = headerSb.toString().getBytes();

            try {
                out.write(header);
                out.flush();
                out.write(body);
                out.flush();
            } catch (Throwable t) {
                OttLog.errorWithThrowable("p2ptest", "error send m3u8", t);
            }
        }

        /**
         * Replies with a segment of exactly the length the player expects. Two indices in each
         * cartonTsRange are streamed slowly so the player sees a stall.
         */
        private static void sendFakeTs(OutputStream out, String uri, final Map<String, String> requestHeaders) {
            final long now = System.currentTimeMillis();
            int tsIndex = 0;
            String tempParam = "&ts=";
            try {
                // A missing or non-numeric index leaves tsIndex at 0.
                String tempTs = CommonUtils.getParamValue(uri, tempParam, "&");
                tsIndex = Integer.parseInt(tempTs);
            } catch (Throwable e) {
            }
            // 每cartonTsRange个ts中模拟2次卡顿
            boolean fakeCarton = false;
            // Matching a residue uses it up. For example, with range 100 and residues 30 and 60,
            // index 130 stalls and disarms the first; index 160 stalls and disarms the second,
            // which triggers a new draw.
            if (cartonIndex1 >= 0 && (tsIndex % cartonTsRange) == cartonIndex1) {
                fakeCarton = true;
                cartonIndex1 = -1;
            }
            if (cartonIndex2 >= 0 && (tsIndex % cartonTsRange) == cartonIndex2) {
                fakeCarton = true;
                cartonIndex2 = -1;
            }
            if (cartonIndex1 < 0 && cartonIndex2 < 0) {
                cartonIndex1 = new Random().nextInt(cartonTsRange);
                while ((cartonIndex2 = new Random().nextInt(cartonTsRange)) == cartonIndex1) ;
                OttLog.debug("p2ptest", "new fake carton ts no1=" + cartonIndex1 + "; no2=" + cartonIndex2);
            }
            int fakeCartonTime = 0;
            if (fakeCarton) {
                // Stall length is drawn from four bands: 10–20 s (50%), 20–30 s (25%), 30–40 s
                // (15%) and 40–50 s (10%). Each formula is linear in the random value within its
                // band; for example, 0.8 gives 10000 × 0.8 / 0.15 − 20000 ≈ 33,333 ms.
                double random = (new Random()).nextDouble();
                fakeCartonTime = 10 * 1000;
                if (random < 0.5) {
                    // 50% 卡顿10~20s
                    fakeCartonTime = (int) ((double) (10 * 1000) * (random) / 0.5 + (10 * 1000));
                } else if (random < 0.75) {
                    // 25% 卡顿20~30s
                    fakeCartonTime = (int) ((double) (10 * 1000) * (random) / 0.25);
                } else if (random < 0.9) {
                    // 15% 卡顿30~40s
                    fakeCartonTime = (int) ((double) (10 * 1000) * (random) / 0.15 - (20 * 1000));
                } else if (random < 1.0) {
                    // 10% 卡顿40~50s
                    fakeCartonTime = (int) ((double) (10 * 1000) * (random) / 0.10 - (50 * 1000));
                }
            }
            // Same formula as FakePlayer, so the Content-Length equals what the player's
            // exact-length check wants.
            int tsLength = (13900 + (6 * tsIndex) % 200) * 188;
            Map<String, String> headers = new HashMap<String, String>();
            headers.put("Content-Type", ClientSocketHttpResponse.contentTypes.get("ts"));
            final SimpleDateFormat gmtFrmt = new SimpleDateFormat("E, d MMM yyyy HH:mm:ss 'GMT'", Locale.US);
            gmtFrmt.setTimeZone(TimeZone.getTimeZone("GMT"));
            headers.put("Date", gmtFrmt.format(new Date()));
            if (TextUtils.isEmpty(requestHeaders.get("Accept-Ranges"))) {
                headers.put("Accept-Ranges", "none");
            }
            headers.put("Server", CommonUtils.getServerName());
            headers.put("Connection", "close");
            headers.put("Content-Length", String.valueOf(tsLength));
            headers.put("Via", "TESTSERVER");
            OttLog.debug("p2ptest", "send fakets=" + uri + "; length=" + tsLength);
            // send
            ClientSocketHttpResponse.Status status = ClientSocketHttpResponse.Status.OK;
            StringBuilder headerSb = new StringBuilder();
            headerSb.append("HTTP/1.1").append(" ").append(status.getDescription()).append(" ").append("\r\n");
            for (Map.Entry<String, String> entry : headers.entrySet()) {
                appendHeader(headerSb, entry.getKey(), entry.getValue());
            }
            headerSb.append("\r\n");
            byte[] header = headerSb.toString().getBytes();

            // Alternates the filler by index parity; both arrays are 3200 bytes.
            byte[] tempData = (0 == (tsIndex % 2)) ? fakeTsDataEven : fakeTsDataOdd;
            try {
                out.write(header);
                out.flush();
                // The body is the sync byte, then the request URI, then filler, adding up to
                // exactly tsLength bytes.
                out.write(syncByte);
                byte[] bytes = uri.getBytes();
                out.write(bytes);
                // For example, tsLength 2,618,840 with a 40-byte URI gives 2,618,799 bytes of
                // filler: 818 full 3200-byte chunks and 1,199 bytes left over.
                int bodyLength = tsLength - 1 - bytes.length;
                int chunkCount = bodyLength / (200 * 16);
                int rest = bodyLength % (200 * 16);
                // The stall time is spread over the chunks; 33,333 ms over 818 chunks gives 40 ms
                // per chunk, about 32.7 s in all.
                int sleepTime = fakeCartonTime;
                if (chunkCount > 0) {
                    sleepTime /= chunkCount;
                }
                for (int i = 0; i < chunkCount; ++i) {
                    out.write(tempData);
                    // Flushing after each sleep lets the data arrive slowly instead of in one
                    // burst at the end.
                    if (fakeCarton) {
                        if (sleepTime > 0) {
                            try {
                                Thread.sleep(sleepTime);
                            } catch (Throwable e) {
                            }
                            out.flush();
                        }
                    }
                }
                // The leftover bytes come from the start of the filler, since the remainder is
                // always under 3200.
                if (rest > 0) {
                    out.write(tempData, 0, rest);
                }
                out.flush();
                OttLog.debug("p2ptest", "sendTs uri=" + uri + ", cost=" + (System.currentTimeMillis() - now) + "ms"
                        + ", fakeCarton=" + fakeCarton + ", fakeCartonTime=" + fakeCartonTime);
            } catch (Throwable t) {
                OttLog.errorWithThrowable("p2ptest", "error send ts=" + uri, t);
            }
        }

        /**
         * Headers only, with no body or Content-Length; the closed connection ends the response.
         */
        private static void sendNotFound(OutputStream out) {
            ClientSocketHttpResponse.Status status = ClientSocketHttpResponse.Status.NOT_FOUND;
            StringBuilder sb = new StringBuilder();
            sb.append("HTTP/1.1").append(" ").append(status.getDescription()).append(" ").append("\r\n");
            appendHeader(sb, "Content-Type", "text/plain");
            final SimpleDateFormat gmtFrmt = new SimpleDateFormat("E, d MMM yyyy HH:mm:ss 'GMT'", Locale.US);
            gmtFrmt.setTimeZone(TimeZone.getTimeZone("GMT"));
            appendHeader(sb, "Date", gmtFrmt.format(new Date()));
            appendHeader(sb, "Connection", "close");
            sb.append("\r\n");
            byte[] headerInfo = sb.toString().getBytes();
            try {
                out.write(headerInfo);
                out.flush();
            } catch (Throwable t) {
                OttLog.errorWithThrowable("p2ptest", "error send m3u8", t);
            }
        }
    }
}
