// Stand-in for the closed TV SDK's HTTP client holder: keeps the one shared OkHttp client.
package com.yunos.tv.common.http;

import okhttp3.OkHttpClient;

public class HttpRequestManager {
    private static OkHttpClient client;

    public static synchronized void setDefaultHttpClient(OkHttpClient c) {
        client = c;
    }

    public static synchronized void resetHttpClient() {
        client = null;
    }

    public static synchronized OkHttpClient getDefaultHttpClient() {
        if (client == null) {
            client = new OkHttpClient();
        }
        return client;
    }
}
