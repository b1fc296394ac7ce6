/*
 * Runnable that, under the factory's lock, cancels the download request of the source currently
 * active for one media key, and does nothing when that key has no active source.
 */
package com.calbetra.mp4proxy;

/**
 * 取消 key 对应的活跃 source 的下载请求
 */
class CancelRequestTask implements Runnable {
    final MemoryDataSourceFactory factory;
    final String key;

    CancelRequestTask(MemoryDataSourceFactory factory, String key) {
        this.factory = factory;
        this.key = key;
    }

    @Override
    public void run() {
        synchronized (factory) {
            if (factory.activeSources.containsKey(key)) {
                factory.activeSources.get(key).getCache().cancelRequest(false);
            }
        }
    }
}
