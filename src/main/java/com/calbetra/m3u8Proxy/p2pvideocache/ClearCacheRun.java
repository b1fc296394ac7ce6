/*
 * Background task that stops the cache manager's loading through stopLoad and then empties its
 * cache directory; the clearing is skipped while no directory has been set.
 */
package com.calbetra.m3u8Proxy.p2pvideocache;

import com.calbetra.m3u8Proxy.PUtils.FileUtils;

class ClearCacheRun implements Runnable {
    final P2PCacheMgr cacheMgr;

    ClearCacheRun(P2PCacheMgr p2PCacheMgr) {
        this.cacheMgr = p2PCacheMgr;
    }

    @Override // java.lang.Runnable
    public void run() {
        this.cacheMgr.stopLoad();
        if (this.cacheMgr.saveDir != null) {
            FileUtils.clearDirectory(this.cacheMgr.saveDir.getAbsolutePath());
        }
    }
}
