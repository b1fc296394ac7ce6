package com.youku.shuttleproxy.mp4cache.ext.okhttp;

import com.youku.shuttleproxy.mp4cache.upstream.HttpDataSource;

import okhttp3.OkHttpClient;

public final class OkHttpDataSourceFactory implements HttpDataSource.Factory {
    private final OkHttpClient client;
    private final String userAgent;

    public OkHttpDataSourceFactory(OkHttpClient client, String userAgent) {
        this.client = client;
        this.userAgent = userAgent;
    }

    @Override
    public HttpDataSource createDataSource() {
        return new OkHttpDataSource(client, userAgent);
    }
}
