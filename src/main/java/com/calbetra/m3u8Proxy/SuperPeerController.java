package com.calbetra.m3u8Proxy;

import android.net.Uri;

import com.calbetra.m3u8Proxy.PUtils.CommonUtils;
import com.calbetra.m3u8Proxy.playlist.HlsMediaPlaylist;
import com.calbetra.m3u8Proxy.playlist.HlsPlaylistParser;
import com.calbetra.ottsdkwrapper.OttLog;
import com.calbetra.ottsdkwrapper.UtWrapper;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

/**
 * Control P2P acceleration cloud streaming.
 */
public class SuperPeerController {
    // 用于控制模拟播放是否结束
    static boolean fakeLiveRunning = false;
    private static String liveUrl = "";
    private static String liveId = "";
    private static HashMap<String, String> extraParams = null;
    // 用于控制模拟播放开启和结束时机(状态)
    static long startDelay = 0;
    static long playDuration = 0;
    // true表示真正走超级p2p云流
    private static boolean superPeerEnabled = false;
    // true表示请求Cdn
    private static boolean requestCdn = false;
    // 标识真实数据源(cdn,p2p,pcdn)
    private static int dataSource = 1;
    private static int dataSourceCfg = 1; // 配置
    // cdn,pcdn,p2p累计下载量和时间
    private static long cdnBytes = -1;
    private static long pcdnBytes = -1;
    private static long pp2pBytes = -1;
    // 对应数据量的时长
    private static long cdnTime = 0;
    private static long pcdnTime = 0;
    private static long pp2pTime = 0;

    // 模拟线上播放
    static class FakeLiveSession {
        static Thread heartBeatThread = null;

        // 心跳逻辑
        private static int heartBeatCount = 0; // <= 0表示心跳停止
        private static int nextDelay = 0; // 下次心跳时长
        private static long fakeBuffer = 0; // 心跳模拟buffer

        /**
         * Each run sends one heartbeat, then reschedules itself only while heartBeatCount is still
         * positive, so stopHeartBeat zeroing the count ends the chain after the send in progress.
         * The count rises by one per beat. With startHeartBeat's first 5 s wait, the gaps run 5,
         * 5, 10, 20, 20 ... seconds.
         */
        private static Callable<Void> heartBeatTask = new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                sendLiveHeartBeat();
                synchronized (FakeLiveSession.class) {
                    if (heartBeatCount > 0) {
                        ++heartBeatCount;
                        nextDelay = getNextHeartBeatDelay();
                        TaskExecutor.schedule(heartBeatTask, nextDelay, TimeUnit.SECONDS);
                    }
                }
                return null;
            }
        };

        private FakeLiveSession() {
        }

        /**
         * With myIndex 0, any playing index counts as real playback. Otherwise only a playing
         * index other than myIndex counts, so the session's own prepared stream does not interrupt
         * itself.
         */
        private static boolean isCurrentPlaying(int myIndex) {
            final int currentIndex = M3u8Data.getPlayingIndex();
            if ((myIndex == 0 || currentIndex != myIndex)
                    && M3u8Data.isPlaying(currentIndex)) {
                // 真实数据正在播放, 暂停模拟连接
                OttLog.debug("SuperPeer", "current is playing, info=" + M3u8Data.getInfo(currentIndex) + "; try later");
                return true;
            }
            return false;
        }

        // 执行一次模拟播放，返回0表示被真实播放打断，返回1表示模拟播放完成
        static int runFakeLive() {
            // 先判断真实播放是否在播放, 如果在播放则不进行模拟播放
            if (isCurrentPlaying(0)) {
                return 0;
            }
            // 开始模拟播放
            final String liveM3U8 = ProxyErrorReporter.getLocalUrl(liveUrl);
            // The index found for the local URL is passed to isCurrentPlaying and TsMemoryManager,
            // so the whole session refers to one stream.
            int prepareIndex = ProxyErrorReporter.findM3u8Key(liveM3U8, true);
            // 设置异步下载模式
            if (superPeerEnabled && !requestCdn) {
                // Only in real super P2P mode without CDN does the memory cache get this index; in
                // the other modes the loop below downloads segments itself.
                TsMemoryCache.asyncCount = prepareIndex;
            }
            // 统计开始模拟时间
            final long start = System.currentTimeMillis();
            // 当前已经播放到的media-sequence
            int lastIndex = 0;
            // 清空buffer
            fakeBuffer = 0;
            // 开始循环
            while (true) {
                // 结束断定
                final long deadline = startDelay + playDuration;
                // The deadline is re-read every round, so a change to startDelay or playDuration
                // takes effect at the next round.
                final long roundStart = System.currentTimeMillis();
                if (deadline <= roundStart) {
                    // 执行完成
                    break;
                }
                // 真实播放正在进行，我们应该退出
                if (isCurrentPlaying(prepareIndex)) {
                    stopHeartBeat();
                    return 0;
                }
                final HlsMediaPlaylist playlist = downloadPlaylist(liveM3U8);
                if (playlist == null) {
                    // 延时等待后重试
                    try {
                        // When the playlist fails, the loop waits 10 s and retries; the deadline
                        // and interruption checks still run before each retry.
                        Thread.sleep(10 * 1000);
                    } catch (Throwable e) {
                    }
                    continue;
                }
                // lastIndex 0 means no playlist has been handled yet. The start event and
                // heartbeat go out only after the first successful fetch, and extraParams must be
                // non-null by then. startHeartBeat does nothing while a heartbeat is already
                // running.
                if (lastIndex == 0) {
                    HashMap<String, String> params = new HashMap<String, String>();
                    params.put("liveId", liveId);
                    params.put("liveUrl", liveUrl);
                    params.put("requestCdn", String.valueOf(requestCdn));
                    // 额外的参数
                    params.putAll(extraParams);
                    // 开始模拟播放
                    ProxyP2pUtil.sendEvent("startSuperPeer", params);
                    // 重启心跳(可能停止过)
                    startHeartBeat();
                }
                if (lastIndex == 0 && superPeerEnabled && !requestCdn) { // 首次模拟播放流程
                    // 还未开始播放
                    TsMemoryManager.acquireStream(prepareIndex, playlist.mediaSequence, false);
                }
                long segmentDelay = 0;
                final int offset = playlist.mediaSequence;
                // A playlist without a segment list counts as zero segments. segmentDelay then
                // stays 0 and the next round starts without waiting.
                final int segmentSum = playlist.segments != null ? playlist.segments.size() : 0;
                for (int i = 0; i < segmentSum; ++i) {
                    HlsMediaPlaylist.Segment segment = playlist.segments.get(i);
                    // The first non-null segment sets the wait; a duration of 6.0 s gives 6000 ms.
                    if (segmentDelay == 0 && segment != null) {
                        // 对于m3u8,每个ts段时长大致相同, 取第一段ts时长当成m3u8的延时等待
                        segmentDelay = (long) (segment.duration * 1000);
                    }
                    // Segment numbers are mediaSequence + i, and only numbers above lastIndex are
                    // new. Example: lastIndex 104, mediaSequence 100 and 6 segments fetch only
                    // 105.
                    if (lastIndex < offset + i && segment != null) {
                        boolean adddedCount = false;
                        // 还未下载的ts
                        for (int j = 0; j < 3; ++j) {
                            // Fake or CDN mode tries each segment up to three times. In real super
                            // P2P mode the player downloads it, so it is counted at once.
                            if (!superPeerEnabled || requestCdn) {
                                // 模拟播放,则需要进行下载模拟; 真实播放则在播放中下载.
                                final String url = segment.getUrl(playlist.getBaseUrl());
                                if (downloadSegment(url)) {
                                    adddedCount = true;
                                    break;
                                }
                            } else {
                                adddedCount = true;
                                break;
                            }
                        }
                        // A segment that fails all three tries adds nothing to fakeBuffer. It is
                        // not tried again, because lastIndex moves past it below.
                        if (adddedCount) {
                            // 心跳模拟流程
                            fakeBuffer += 1000 * segment.duration;
                        }
                    }
                }
                // lastIndex becomes the last number in this playlist whether or not its downloads
                // succeeded; mediaSequence 100 with 6 segments gives 105.
                lastIndex = offset + segmentSum - 1;
                final long finish = System.currentTimeMillis();
                // This logs media time fetched minus wall time since start. 30000 ms fetched after
                // 24000 ms elapsed logs 6000.
                OttLog.debug("SuperPeer", "fakeplayer.buffer=" + (fakeBuffer + start - finish));
                // 用于等待下一个m3u8
                long duration = finish - roundStart;
                // The loop sleeps only the rest of one segment duration: a 1500 ms round with 6000
                // ms segments sleeps 4500 ms.
                if (duration < segmentDelay) { // 等待属于下一个m3u8的第一个ts
                    try {
                        Thread.sleep(segmentDelay - duration);
                    } catch (Throwable e) {
                    }
                }
            }
            // This is reached only when the deadline passes; the interrupted path returns earlier
            // without clearByUrl.
            ProxyErrorReporter.clearByUrl(liveM3U8);
            stopHeartBeat();
            return 1;
        }

        /**
         * The connect timeout is 6 s. Any failure while connecting, reading or parsing is logged
         * and yields null.
         */
        private static HlsMediaPlaylist downloadPlaylist(String liveM3U8) {
            InputStream ios = null;
            try {
                HttpURLConnection conn = (HttpURLConnection) new URL(liveM3U8).openConnection();
                conn.setConnectTimeout(6000);
                ios = conn.getInputStream();
                HlsPlaylistParser parser = new HlsPlaylistParser();
                Uri uri = Uri.parse(liveM3U8);
                return (HlsMediaPlaylist) parser.parse(uri, ios, null, -1, -1);
            } catch (Throwable e) {
                OttLog.errorWithThrowable("SuperPeer", "error download m3u8=" + liveM3U8 , e);
            } finally {
                CommonUtils.closeQuietly(ios);
            }
            return null;
        }

        /**
         * The body is read and discarded. The download counts only if the bytes read equal
         * Content-Length, so a response without a length (-1) is a failure. Connect and read each
         * time out after 6 s.
         */
        private static boolean downloadSegment(String url) {
            InputStream ios = null;
            boolean result = false;
            final long start = System.currentTimeMillis();
            try {
                HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
                conn.setConnectTimeout(6000);
                conn.setReadTimeout(6000);
                ios = conn.getInputStream();
                final int tsLength = conn.getContentLength();
                if (tsLength < 0) {
                    return result;
                }

                final byte[] tmpBuffer = new byte[8 * 1024];
                int readCount = 0;
                while (true) {
                    final int len = ios.read(tmpBuffer);
                    if (len < 0) {
                        break;
                    }
                    readCount += len;
                }
                OttLog.debug("SuperPeer", "tsurl=" + url + "; readCount=" + readCount + "/"
                        + tsLength + "; cost=" + (System.currentTimeMillis() - start) + "ms");
                result = readCount == tsLength;
            } catch (Throwable e) {
                OttLog.errorWithThrowable("SuperPeer", "error download ts=" + url , e);
            } finally {
                CommonUtils.closeQuietly(ios);
            }
            return result;
        }

        /**
         * Statistics are reset only when no heartbeat is running, so every restart begins fresh;
         * -1 bytes means no sample yet. The start event is sent outside the lock.
         */
        private static void startHeartBeat() {
            OttLog.warn("SuperPeer", "startFakeLiveHeartBeat");
            boolean started = false;
            synchronized (FakeLiveSession.class) {
                if (heartBeatCount <= 0) {
                    heartBeatCount = 1;
                    nextDelay = getNextHeartBeatDelay();
                    dataSource = 1;
                    dataSourceCfg = 1;
                    cdnBytes = pcdnBytes = pp2pBytes = -1;
                    cdnTime = pcdnTime = pp2pTime = 0;
                    // 开始启动心跳
                    TaskExecutor.schedule(heartBeatTask, nextDelay, TimeUnit.SECONDS);
                    started = true;
                }
            }
            if (started) {
                sendLivePlayerEvent(false);
            }
        }

        /**
         * The count is always zeroed so that a pending heartbeatTask will not reschedule. The end
         * event goes out only if a heartbeat was running, so repeated calls send it once.
         */
        private static void stopHeartBeat() {
            OttLog.warn("SuperPeer", "stopFakeLiveHeartBeat");
            boolean end = false;
            synchronized (FakeLiveSession.class) {
                if (heartBeatCount > 0) {
                    end = true;
                }
                heartBeatCount = 0;
            }
            if (end) {
                // 发送结束点播事件
                sendLivePlayerEvent(true);
            }
        }

        // 决定把间隔控制在[5,10, 20]
        private static int getNextHeartBeatDelay() {
            // A count of 1 or 2 gives 5 s, 3 gives 10 s, and 4 or more gives 20 s.
            int delay = 5; // 默认每5s心跳1次
            if (heartBeatCount <= 2) {
                delay = 5;
            } else if (heartBeatCount == 3) {
                delay = 10;
            } else {
                delay = 20;
            }
            OttLog.warn("SuperPeer", "getNextHeartBeatDelay delay=" + delay);
            return delay;
        }

        /**
         * Events go out only in fake or CDN mode; falg true marks the end event, false the start.
         */
        private static void sendLivePlayerEvent(final boolean falg) {
            if (!superPeerEnabled || requestCdn) {
                OttLog.warn("SuperPeer", "sendLivePlayerEvent, isEndEvent=" + falg);
                // 发起event
                HashMap<String, String> playerParam = new HashMap<String, String>(extraParams);
                playerParam.put("ut_send_time", String.valueOf(System.currentTimeMillis()));
                playerParam.put("data_source", String.valueOf(dataSource));
                playerParam.put("data_source_cfg", String.valueOf(dataSourceCfg));
                playerParam.put("proxyver", "3.0.1.40");
                try {
                    // the sender is null here, so the call fails and is ignored
                    ((UtWrapper.UtEventSender) null).sendTrackedEvent(falg,
                            liveId, liveId, playerParam);
                } catch (Throwable e) {
                }
            }
        }

        private static void sendLiveHeartBeat() {
            if (!superPeerEnabled || requestCdn) {
                OttLog.warn("SuperPeer","sendLiveHeartBeatEvent");
                // send heart event
                HashMap<String, String> playerParam = new HashMap<String, String>(extraParams);
                updateSpeedInfo(playerParam);
                playerParam.put("lognum", String.valueOf(heartBeatCount));
                playerParam.put("ut_send_time", String.valueOf(System.currentTimeMillis()));
                playerParam.put("data_source", String.valueOf(dataSource));
                playerParam.put("data_source_cfg", String.valueOf(dataSourceCfg));
                playerParam.put("proxyver", "3.0.1.40");
                try {
                    // the sender is null here, so the call fails and is ignored
                    ((UtWrapper.UtEventSender) null).sendEventWithIds(liveId, liveId,
                            String.valueOf(nextDelay), playerParam);
                } catch (Throwable e) {
                }
            }
        }

        /**
         * Each heartbeat reports bytes, time and speed per source, then zeroes the counters so the
         * next one covers only the interval since. The speed is bytes*1000/ms/128 in kbit/s:
         * 256000 bytes in 2000 ms gives 1000.
         */
        private static void updateSpeedInfo(HashMap<String, String> map) {
            if (map != null) {
                if (DebugFlags.enabled) {
                    OttLog.debug("SuperPeer", "updateSpeedInfo: bytesPp2p=(" + pp2pBytes + ","
                            + pp2pTime + "); bytesPcdn=(" + pcdnBytes + ","
                            + pcdnTime + "); bytesCdn=(" + cdnBytes + "," + cdnTime + ")");
                }
                // cdn. kbit/s
                long bytesCdn = cdnBytes;
                long timeCdn = cdnTime;
                float cdnSpeed = 0;
                // When no time has been recorded the bytes go out as 0, so the initial -1 is never
                // reported.
                if (timeCdn > 0) {
                    cdnSpeed = bytesCdn * 1000.0F / timeCdn / 128.0F;
                } else {
                    bytesCdn = 0;
                }
                cdnBytes = cdnTime = 0;
                map.put("cdn_bytes", String.valueOf(bytesCdn));
                map.put("cdn_time", String.valueOf(timeCdn));
                map.put("cdn_speed", String.valueOf(cdnSpeed)); // kbit/s
                // pcdn. kbit/s
                long bytesPcdn = pcdnBytes;
                long timePcdn = pcdnTime;
                float pcdnSpeed = 0;
                if (timePcdn > 0) {
                    pcdnSpeed = bytesPcdn * 1000.0F / timePcdn / 128.0F;
                } else {
                    bytesPcdn = 0;
                }
                pcdnBytes = pcdnTime = 0;
                map.put("pcdn_bytes", String.valueOf(bytesPcdn));
                map.put("pcdn_time", String.valueOf(timePcdn));
                map.put("pcdn_speed", String.valueOf(pcdnSpeed)); // kbit/s
                // pp2p. kbit/s
                long bytesPp2p = pp2pBytes;
                long timePp2p = pp2pTime;
                float pp2pSpeed = 0;
                if (timePp2p > 0) {
                    pp2pSpeed = bytesPp2p * 1000.0F / timePp2p / 128.0F;
                } else {
                    bytesPp2p = 0;
                }
                pp2pBytes = pp2pTime = 0;
                map.put("pp2p_bytes", String.valueOf(bytesPp2p));
                map.put("pp2p_time", String.valueOf(timePp2p));
                map.put("pp2p_speed", String.valueOf(pp2pSpeed)); // kbit/s
            }
        }
    }
}
