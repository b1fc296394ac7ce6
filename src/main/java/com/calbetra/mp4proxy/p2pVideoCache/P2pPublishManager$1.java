package com.calbetra.mp4proxy.p2pVideoCache;

import com.calbetra.m3u8Proxy.p2pvideocache.P2PCacheUtils;

class P2pPublishManager$1 implements Runnable {
    final /* synthetic */ P2pPublishManager this$0;

    P2pPublishManager$1(P2pPublishManager this$0) {
        this.this$0 = this$0;
    }

    public void run() {
        // When P2PCacheUtils reports background unpublish as off, this does nothing.
        if (P2PCacheUtils.isOnBgUnpublish()) {
            this.this$0.unpublishAll();
        }
    }
}
