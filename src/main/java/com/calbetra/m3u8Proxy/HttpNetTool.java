package com.calbetra.m3u8Proxy;

import android.net.Uri;
import android.text.TextUtils;

import com.calbetra.m3u8Proxy.PUtils.CommonUtils;
import com.calbetra.ottsdkwrapper.OttLog;
import com.yunos.tv.common.http.HttpRequestManager;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import okhttp3.Headers;
import okhttp3.OkHttpClient;
import okhttp3.Request;

/**
 * The proxy's HTTP client over OkHttp: one GET per call, answered as a RequestWrapper that the
 * caller reads and then releases. With useDns the request resolves through the app's client and
 * its host mappings (HttpSetup), otherwise through the system resolver.
 */
public class HttpNetTool {
    private static final String TAG = "HttpNetTool";

    /**
     * The kind of source: YOUKU for hosts named in the configuration, OTHER for any other.
     */
    public enum SRC_TYPE { YOUKU, OTHER }

    /**
     * Told about a request as it runs.
     */
    public interface netToolListener {
        void onIpObtain(String ip);

        boolean isCancel();

        int getRequestIndex();

        String getValueByKey(String key);
    }

    /**
     * A listener for a request that may go to several addresses of one segment.
     */
    public interface multiNnetToolListener extends netToolListener {
        String setValueByKey(String key, String value);

        String getBackUpUrl();

        String getCdnUrl();
    }

    private static final ThreadLocal<String> lastRemoteIp = new ThreadLocal<>();
    private static final Map<String, Float> hostSpeeds = new ConcurrentHashMap<>();
    private static volatile OkHttpClient dnsClient;
    private static volatile OkHttpClient plainClient;

    /**
     * One answered request: status, headers and body of the response.
     */
    public static class RequestWrapper {
        final String url;
        okhttp3.Response response;
        String remoteIp = "";
        private byte[] body;

        RequestWrapper(String url) {
            this.url = url;
        }

        public String getUrl() {
            return url;
        }

        /**
         * The playback session id the URL carries, or "".
         */
        public String getPsid() {
            return CommonUtils.substringBetween(url, "psid=", "&", true);
        }

        /**
         * The whole body as text; the stream then reads the same bytes again.
         */
        public String getBody() throws IOException {
            if (body == null) {
                body = response == null || response.body() == null ? new byte[0] : response.body().bytes();
            }
            return new String(body, "UTF-8");
        }
    }

    public static class HttpResponse extends RequestWrapper {
        HttpResponse(String url) {
            super(url);
        }
    }

    public static class Connection extends HttpResponse {
        Connection(String url) {
            super(url);
        }
    }

    public static class Response extends Connection {
        Response(String url) {
            super(url);
        }
    }

    /**
     * The connections opened for one segment.
     */
    public static class ConnectionGroup {
        private final List<Connection> connections = new ArrayList<>();

        public List<Connection> getConnections() {
            return connections;
        }

        public Connection getConnection(int i) {
            return i < connections.size() ? connections.get(i) : null;
        }
    }

    /**
     * The outcome of a request made through the networking SDK.
     */
    public static class HttpResult {
        public final int type;
        public final String url;
        public final String extra;
        public final anetwork.channel.Response response;
        public final int code;
        public final String desc;
        private String redirectUrl;

        public HttpResult(int type, String url, String extra, anetwork.channel.Response response, int code, String desc) {
            this.type = type;
            this.url = url;
            this.extra = extra;
            this.response = response;
            this.code = code;
            this.desc = desc;
        }

        public void setRedirectUrl(String redirectUrl) {
            this.redirectUrl = redirectUrl;
        }

        public String getRedirectUrl() {
            return redirectUrl;
        }
    }

    /**
     * Builds the two clients again, so they take the app's client and the timeouts in AppContext.
     */
    public static synchronized void init() {
        dnsClient = build(HttpRequestManager.getDefaultHttpClient().newBuilder());
        plainClient = build(new OkHttpClient.Builder());
    }

    private static OkHttpClient build(OkHttpClient.Builder b) {
        return b.connectTimeout(AppContext.connectTimeout, TimeUnit.MILLISECONDS)
                .readTimeout(AppContext.readTimeout, TimeUnit.MILLISECONDS)
                .writeTimeout(AppContext.writeTimeout, TimeUnit.MILLISECONDS)
                .addNetworkInterceptor(chain -> {
                    okhttp3.Connection c = chain.connection();
                    Socket s = c == null ? null : c.socket();
                    lastRemoteIp.set(s == null || s.getInetAddress() == null ? "" : s.getInetAddress().getHostAddress());
                    return chain.proceed(chain.request());
                }).build();
    }

    private static OkHttpClient client(boolean useDns) {
        if (dnsClient == null || plainClient == null) {
            init();
        }
        return useDns ? dnsClient : plainClient;
    }

    /**
     * Sends the GET and returns the answer, or null when the listener cancels it or the request
     * fails before any answer.
     */
    private static Response execute(String url, Map<String, String> headers, netToolListener listener, boolean useDns) {
        if (TextUtils.isEmpty(url) || (listener != null && listener.isCancel())) {
            return null;
        }
        Response wrapper = new Response(url);
        try {
            Request.Builder b = new Request.Builder().url(url);
            if (headers != null) {
                for (Map.Entry<String, String> h : headers.entrySet()) {
                    if (h.getKey() != null && h.getValue() != null) {
                        b.header(h.getKey(), h.getValue());
                    }
                }
            }
            lastRemoteIp.set("");
            wrapper.response = client(useDns).newCall(b.build()).execute();
            wrapper.remoteIp = lastRemoteIp.get();
            if (listener != null) {
                listener.onIpObtain(wrapper.remoteIp);
                if (listener.isCancel()) {
                    release(wrapper);
                    return null;
                }
            }
            return wrapper;
        } catch (IOException e) {
            OttLog.warn(TAG, "request failed: " + url + "; " + e);
            return null;
        }
    }

    public static Response request(String url, Map<String, String> headers, boolean useDns, SRC_TYPE type) {
        return execute(url, headers, null, useDns);
    }

    public static Response request(String url, Map<String, String> headers, netToolListener listener, SRC_TYPE type) {
        return execute(url, headers, listener, !"false".equals(listener == null ? null : listener.getValueByKey("force_used_local_dns")));
    }

    public static Response request(String url, Map<String, String> headers, netToolListener listener, boolean useDns) {
        return execute(url, headers, listener, useDns);
    }

    public static Response open(String url, Map<String, String> headers, boolean useDns, SRC_TYPE type) {
        return request(url, headers, useDns, type);
    }

    public static Response open(String url, Map<String, String> headers, netToolListener listener, SRC_TYPE type) {
        return request(url, headers, listener, type);
    }

    public static Response openConnection(String url, Map<String, String> headers, boolean useDns, SRC_TYPE type) {
        return request(url, headers, useDns, type);
    }

    /**
     * Opens the segment at the listener's CDN URL, or else at url, then at its backup URL when the
     * first answers nothing.
     */
    public static ConnectionGroup openMulti(String url, Map<String, String> headers, multiNnetToolListener listener, SRC_TYPE type) {
        ConnectionGroup group = new ConnectionGroup();
        String cdnUrl = listener == null ? null : listener.getCdnUrl();
        Response r = request(TextUtils.isEmpty(cdnUrl) ? url : cdnUrl, headers, listener, type);
        if (r == null && listener != null && !TextUtils.isEmpty(listener.getBackUpUrl())) {
            r = request(listener.getBackUpUrl(), headers, listener, type);
        }
        if (r != null) {
            group.connections.add(r);
        }
        return group;
    }

    public static int getResponseCode(RequestWrapper w) {
        return w == null || w.response == null ? -1 : w.response.code();
    }

    public static boolean isConnected(RequestWrapper w) {
        return w != null && w.response != null;
    }

    public static boolean isSuccessful(RequestWrapper w) {
        return w != null && w.response != null && w.response.isSuccessful();
    }

    public static boolean isResponseOk(RequestWrapper w) {
        return isSuccessful(w);
    }

    public static boolean isSuccess(RequestWrapper w) {
        return isSuccessful(w);
    }

    /**
     * The response headers with their names as the server sent them.
     */
    public static Map<String, List<String>> getHeaderFields(RequestWrapper w) {
        Map<String, List<String>> map = new LinkedHashMap<>();
        if (w == null || w.response == null) {
            return map;
        }
        Headers h = w.response.headers();
        for (int i = 0; i < h.size(); i++) {
            List<String> values = map.get(h.name(i));
            if (values == null) {
                values = new ArrayList<>();
                map.put(h.name(i), values);
            }
            values.add(h.value(i));
        }
        return map;
    }

    public static Map<String, List<String>> getResponseHeaders(RequestWrapper w) {
        return getHeaderFields(w);
    }

    /**
     * The status line, such as "HTTP/1.1 200 OK".
     */
    public static String getResponseInfo(RequestWrapper w) {
        if (w == null || w.response == null) {
            return "";
        }
        return w.response.protocol().toString().toUpperCase() + " " + w.response.code() + " " + w.response.message();
    }

    public static String getRemoteIp(RequestWrapper w) {
        return w == null ? "" : w.remoteIp;
    }

    public static String getServerIp(RequestWrapper w) {
        return getRemoteIp(w);
    }

    /**
     * The body's length, or -1 when the answer does not say it.
     */
    public static int getContentLength(RequestWrapper w) {
        if (w == null || w.response == null || w.response.body() == null) {
            return -1;
        }
        if (w.body != null) {
            return w.body.length;
        }
        long len = w.response.body().contentLength();
        return len > Integer.MAX_VALUE ? -1 : (int) len;
    }

    public static InputStream getInputStream(RequestWrapper w) {
        if (w == null || w.response == null || w.response.body() == null) {
            return null;
        }
        return w.body != null ? new ByteArrayInputStream(w.body) : w.response.body().byteStream();
    }

    public static InputStream getStream(RequestWrapper w) {
        return getInputStream(w);
    }

    public static void release(RequestWrapper w) {
        if (w != null && w.response != null) {
            CommonUtils.closeQuietly(w.response);
        }
    }

    public static void disconnect(RequestWrapper w) {
        release(w);
    }

    public static void close(RequestWrapper w) {
        release(w);
    }

    /**
     * A host is worth keeping speed figures for when it is a name, not an address.
     */
    public static boolean shouldTrackHost(String host) {
        return !TextUtils.isEmpty(host) && !IpUtil.isIpLiteral(host);
    }

    /**
     * Records the last download speed (bits per second) seen from a host's address.
     */
    public static void updateSpeed(String host, String ip, float bitsPerSecond) {
        if (!TextUtils.isEmpty(host)) {
            hostSpeeds.put(host + "/" + ip, bitsPerSecond);
        }
    }

    public static void reportSpeed(String host, String ip, float bitsPerSecond) {
        updateSpeed(host, ip, bitsPerSecond);
    }
}
