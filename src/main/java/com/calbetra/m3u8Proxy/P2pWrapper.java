/*
 * Singleton adapter implementing IP2p over OttP2PRemote. The methods ending in "2" call
 * OttP2PRemote directly. The other methods forward to a peer manager that is created once
 * OttP2PRemote reports readiness, and do nothing or return null until then. The first getInstance
 * call loads the holder class, which registers the readiness callback, so AppContext.context must
 * be set first. Returned TS data is wrapped in TsDataWrapper.
 */
package com.calbetra.m3u8Proxy;

import android.content.Context;

import com.calbetra.p2p.OttP2PRemote;

import java.util.ArrayList;
import java.util.HashMap;

public class P2pWrapper implements IP2p {

    private P2pWrapper() {}

    private static class P2pHolder {
        private static P2pWrapper instance = new P2pWrapper();
        /**
         * volatile so every thread sees the peer manager once the ready callback assigns it.
         */
        private static volatile IP2p peerMgr = null;

        static {
            // Runs once, when the holder class first loads. If isReady throws, the error is
            // swallowed and peerMgr stays null, so every forwarding method stays a no-op.
            try {

                OttP2PRemote.getInstance().isReady(AppContext.context, new Runnable() {
                    @Override
                    public void run() {
                        // Double-checked under the holder lock so createPeerMgr runs at most once,
                        // even if the callback runs more than once.
                        if (peerMgr == null) {
                            synchronized (P2pHolder.class) {
                                if (peerMgr == null) {
                                    peerMgr = OttP2PRemote.getInstance().createPeerMgr();
                                }
                            }
                        }
                    }
                });

            } catch (Throwable e) {}
        }
    }

    public static P2pWrapper getInstance() {
        return P2pHolder.instance;
    }

    /**
     * Lets callers tell whether forwarding calls such as startLoad will reach a peer manager or be
     * skipped.
     */
    public boolean isPeerMgrReady() {
        return (P2pHolder.peerMgr != null);
    }


    public int start2(Context context, String ourNameInP2p) {
        return OttP2PRemote.getInstance().start(context, ourNameInP2p);
    }

    @Override
    public void setUploadCallback(final IUploadCallback callback) {
        // Each forwarding method reads peerMgr in the null check and again for the call. Only the
        // getTsData methods copy it to a local.
        if (P2pHolder.peerMgr != null) {
            P2pHolder.peerMgr.setUploadCallback(callback);
        }
    }

    public void setMonitorCallback2(IMonitorCallback callback) {
        OttP2PRemote.getInstance().setMonitorCallback(callback);
    }

    public void setConfigs2(HashMap<String, String> p2pConfig) {
        OttP2PRemote.getInstance().setConfigs(p2pConfig);
    }

    public void setAppInfoCallback2(IAppInfoCallback callback) {
        OttP2PRemote.getInstance().setAppInfoCallback(callback);
    }

    @Override
    public void startLoad(String p2p, ArrayList<String> tsList,
                          int threadMax, int preloadRate, boolean isSupportHotBackup, boolean isSupportTimeoutHotBackup) {
        if (P2pHolder.peerMgr != null) {
            P2pHolder.peerMgr.startLoad(p2p, tsList, threadMax, preloadRate, isSupportHotBackup, isSupportTimeoutHotBackup);
        }
    }

    @Override
    public void startLoad(String p2p, ArrayList<String> tsList, int threadMax, int preloadRate,
                                     boolean isSupportHotBackup, boolean isSupportTimeoutHotBackup,
                                     boolean isSupportForLocalReportParser, boolean isSupportTsBackUp) {
        if (P2pHolder.peerMgr != null) {
            P2pHolder.peerMgr.startLoad(p2p, tsList, threadMax, preloadRate, isSupportHotBackup, isSupportTimeoutHotBackup, isSupportForLocalReportParser, isSupportTsBackUp);
        }
    }

    @Override
    public void publish() {
        if (P2pHolder.peerMgr != null) {
            P2pHolder.peerMgr.publish();
        }
    }

    @Override
    public void updateLiveTsList(ArrayList<String> liveTsList,int liveStartIndex) {
        if (P2pHolder.peerMgr != null) {
            P2pHolder.peerMgr.updateLiveTsList(liveTsList,liveStartIndex);
        }
    }

    @Override
    public void seekTo(int from, int to) {
        if (P2pHolder.peerMgr != null) {
            P2pHolder.peerMgr.seekTo(from, to);
        }
    }

    @Override
    public void stopLoad() {
        if (P2pHolder.peerMgr != null) {
            P2pHolder.peerMgr.stopLoad();
        }
    }

    @Override
    public void broadcastFinishedTs(ArrayList<Integer> finishList) {
        if (P2pHolder.peerMgr != null) {
            P2pHolder.peerMgr.broadcastFinishedTs(finishList);
        }
    }

    /**
     * Returns null when there is no peer manager or no data. Otherwise the result is wrapped, so
     * callers get a TsDataWrapper rather than the peer manager's own object.
     */
    @Override
    public ITsData getTsData(int seq, String key) {
        if (P2pHolder.peerMgr != null) {
            ITsData td = P2pHolder.peerMgr.getTsData(seq, key);
            if (td != null) {
                return new TsDataWrapper(td);
            }
        }
        return null;
    }

    @Override
    public ITsData getTsData(int p2pIndex, String key, int realIndex) {
        if (P2pHolder.peerMgr != null) {
            ITsData td = P2pHolder.peerMgr.getTsData(p2pIndex, key, realIndex);
            if (td != null) {
                return new TsDataWrapper(td);
            }
        }
        return null;
    }

    public String getValue2(String key) {
        return OttP2PRemote.getInstance().getValue(key);
    }

    @Override
    public void stopRemoteCopy() {
        if (P2pHolder.peerMgr != null) {
            P2pHolder.peerMgr.stopRemoteCopy();
        }
    }

    /**
     * Forwards each ITsData call unchanged to the object returned by the peer manager.
     */
    private static class TsDataWrapper implements ITsData {
        ITsData delegate;

        private TsDataWrapper(ITsData tsData) {
            delegate = tsData;
        }

        public int getTsIndex() {
            return delegate.getTsIndex();
        }

        public int getTsSize(int timeout) {
            return delegate.getTsSize(timeout);
        }

        public int getData(byte[] buf, int pos, int len, int offset, int timeout) {
            return delegate.getData(buf, pos, len, offset, timeout);
        }

        public String getDeviceId() {
            return delegate.getDeviceId();
        }

        public boolean predicateLowSpeed(boolean live) {
            return delegate.predicateLowSpeed(live);
        }
    }

}
