package com.youku.playerservice.data.request.service;

import android.content.Context;

import com.youku.playerservice.data.request.UpsProxyInfo;

/**
 * How the video-info client connects: the timeouts to try in turn, and the proxy if any.
 */
public class NewHttpTask {
    public final int[] timeouts;
    public final UpsProxyInfo proxyInfo;

    public NewHttpTask(Context context, int[] timeouts, UpsProxyInfo proxyInfo) {
        this.timeouts = timeouts;
        this.proxyInfo = proxyInfo;
    }
}
