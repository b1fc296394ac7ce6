package com.calbetra.mp4proxy.p2pVideoCache;

import com.calbetra.m3u8Proxy.DebugFlags;
import com.calbetra.m3u8Proxy.IP2p;
import com.calbetra.ottsdkwrapper.OttLog;
import com.youku.shuttleproxy.mp4cache.upstream.cache.Cache;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Tracks which video keys are published to the P2P engine and reports on them. unpublishAll is
 * synchronized; the count and key getters are not.
 */
public class P2pPublishManager {
    private HashMap<String, IP2p> publishers;
    private AtomicBoolean published;
    Cache cache;

    public synchronized void unpublishAll() {
        try {
            // Runs only while the shared flag says something is published. The flag is read once
            // here, so every non-null entry is unpublished in this pass.
            if (null != publishers && published.get()) {
                for (Map.Entry<String, IP2p> entry : publishers.entrySet()) {
                    if (null != entry) {
                        IP2p iP2p = entry.getValue();
                        if (null != iP2p) {
                                if (DebugFlags.logEnabled) {
                                    OttLog.debug("pp2pMP4_PP2PEngineMgr4Mp4", "unpublish vid_qua :" + entry.getKey());
                                }
                                iP2p.unpublish();
                                published.set(false);
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public int getPublishCount() {
        return null != publishers ? publishers.size() : 0;
    }

    /**
     * Every key is followed by ":", so keys "a" and "b" give "a:b:". No publishers gives "".
     */
    public String getPublishedKeys() {
        StringBuilder key = new StringBuilder();
        if (null != publishers) {
            Iterator<String> iterator = publishers.keySet().iterator();
            while (iterator.hasNext()) {
                key.append(iterator.next()).append(":");
            }
        }
        return key.toString();
    }
}
