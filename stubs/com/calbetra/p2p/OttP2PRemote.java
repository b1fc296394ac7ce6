// Stand-in for the closed P2P engine. It has no peers: nothing it loads brings data, so the proxy
// falls back to HTTP. It keeps what the proxy publishes, loads and configures, and a peer's request
// for a published segment can be made through requestFromPeer, which the engine hands to the
// registered upload callback as a real peer's would be.
package com.calbetra.p2p;

import android.content.Context;

import com.calbetra.m3u8Proxy.IP2p;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class OttP2PRemote {
    private static final OttP2PRemote instance = new OttP2PRemote();

    private final List<PeerMgr> peerMgrs = new CopyOnWriteArrayList<>();
    private final HashMap<String, String> configs = new HashMap<>();
    private volatile boolean started;
    private volatile String locationInfo = "";

    public static OttP2PRemote getInstance() {
        return instance;
    }

    /**
     * The engine is ready at once; the callback runs on the caller's thread.
     */
    public void isReady(Context context, Runnable callback) {
        started = true;
        if (callback != null) {
            callback.run();
        }
    }

    public int start(Context context, String name) {
        started = true;
        return 0;
    }

    public boolean isAccsReady() {
        return started;
    }

    public IP2p createPeerMgr() {
        PeerMgr p = new PeerMgr();
        peerMgrs.add(p);
        return p;
    }

    public List<PeerMgr> getPeerMgrs() {
        return peerMgrs;
    }

    public synchronized void setConfigs(HashMap<String, String> values) {
        if (values != null) {
            configs.putAll(values);
        }
    }

    public synchronized String getValue(String key) {
        String v = configs.get(key);
        return v == null ? "" : v;
    }

    public void setMonitorCallback(IP2p.IMonitorCallback callback) {
    }

    public void setAppInfoCallback(IP2p.IAppInfoCallback callback) {
    }

    public void setLocationInfo(String info) {
        locationInfo = info == null ? "" : info;
    }

    public String getLocationInfo() {
        return locationInfo;
    }

    /**
     * A peer asks the engine for segment no, published under key: the engine asks the peer
     * manager's upload callback for it, as it would for a real peer.
     */
    public IP2p.ITsData requestFromPeer(String key, int no, String deviceId) {
        for (PeerMgr p : peerMgrs) {
            if (p.uploadCallback != null && (p.published.contains(key) || p.cacheTsList.contains(key))) {
                return p.uploadCallback.getTsData(no, key, deviceId, 0);
            }
        }
        return null;
    }

    /**
     * One peer manager: what it was told to load, publish and share.
     */
    public static class PeerMgr implements IP2p {
        public volatile String loadKey;
        public final List<String> loadList = new CopyOnWriteArrayList<>();
        public final List<String> published = new CopyOnWriteArrayList<>();
        public final List<String> cacheTsList = new CopyOnWriteArrayList<>();
        public volatile HashMap<String, String> publishInfo;
        public volatile boolean publishing;
        public volatile int publishCount;
        volatile IUploadCallback uploadCallback;

        @Override
        public void setUploadCallback(IUploadCallback callback) {
            uploadCallback = callback;
        }

        @Override
        public void startLoad(String key, ArrayList<String> tsList, int threadMax, int preloadRate,
                              boolean hotBackup, boolean timeoutHotBackup) {
            startLoad(key, tsList, threadMax, preloadRate, hotBackup, timeoutHotBackup, false, false);
        }

        @Override
        public void startLoad(String key, ArrayList<String> tsList, int threadMax, int preloadRate,
                              boolean hotBackup, boolean timeoutHotBackup, boolean localReport, boolean tsBackup) {
            loadKey = key;
            loadList.clear();
            if (tsList != null) {
                loadList.addAll(tsList);
            }
        }

        @Override
        public void publish() {
            publishing = true;
            publishCount++;
        }

        @Override
        public void publish(List<HashMap<String, String>> tsUrlInfoList, HashMap<String, String> playInfo) {
            publishing = true;
            publishCount++;
            publishInfo = playInfo;
            published.clear();
            published.addAll(loadList);
            if (tsUrlInfoList != null) {
                for (HashMap<String, String> m : tsUrlInfoList) {
                    published.addAll(m.values());
                }
            }
        }

        @Override
        public void unpublish() {
            publishing = false;
        }

        @Override
        public void updateCacheTsList(ArrayList<String> tsList) {
            cacheTsList.clear();
            if (tsList != null) {
                cacheTsList.addAll(tsList);
            }
        }

        @Override
        public void updateLiveTsList(ArrayList<String> liveTsList, int liveStartIndex) {
            loadList.clear();
            if (liveTsList != null) {
                loadList.addAll(liveTsList);
            }
        }

        @Override
        public void stopLoad() {
            loadKey = null;
            loadList.clear();
        }
    }
}
