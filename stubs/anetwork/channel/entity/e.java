// Stand-in for the closed ANet SDK's request class (obfuscated name): holds what the caller sets.
package anetwork.channel.entity;

import anetwork.channel.Param;
import anetwork.channel.Request;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class e implements Request {
    private final String url;
    private final Map<String, String> headers = new LinkedHashMap<>();
    private List<Param> params = new ArrayList<>();
    private int connectTimeout = 10000;
    private int readTimeout = 10000;
    private boolean followRedirects = true;

    public e(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }

    public void addHeader(String name, String value) {
        headers.put(name, value);
    }

    public Map<String, String> getHeaders() {
        return headers;
    }

    public void setParams(List<Param> params) {
        this.params = params;
    }

    public List<Param> getParams() {
        return params;
    }

    public void setConnectTimeout(int ms) {
        connectTimeout = ms;
    }

    public int getConnectTimeout() {
        return connectTimeout;
    }

    public void setReadTimeout(int ms) {
        readTimeout = ms;
    }

    public int getReadTimeout() {
        return readTimeout;
    }

    public void setRetryTime(int times) {
    }

    public void setFollowRedirects(boolean follow) {
        followRedirects = follow;
    }

    public boolean getFollowRedirects() {
        return followRedirects;
    }
}
