/*
 * Base type for the proxy's monitoring reporters. It turns an error code and an error-code string
 * into status and preload dimensions. It hands finished value sets to the commit call under one
 * module name. Subclasses must supply registerShuttleVPM and may replace putValue and the report
 * hooks. The protected helpers pull a URL, video id and psid out of the string bundle that callers
 * pass in.
 */
package com.youku.shuttleproxy.statistics;

import android.text.TextUtils;

import com.alibaba.mtl.appmonitor.a;
import com.alibaba.mtl.appmonitor.model.DimensionValueSet;
import com.alibaba.mtl.appmonitor.model.MeasureValueSet;
import com.calbetra.m3u8Proxy.ErrorCode;

import java.util.LinkedHashMap;
import java.util.Map;

public abstract class ShuttleTracker {
    public static final String DIMENSION_REQUEST_TIME = "requestTime";
    public static final String DIMENSION_REQUEST_STATUS = "status";
    public static final String DIMENSION_TS_DOWNLOAD_LENGTH = "tsDownLoadLength";
    public static final String DIMENSION_TS_DOWNLOAD_TIME = "tsDownLoadTime";
    public static final String DIMENSION_RETRY_COUNT = "retryCount";
    public static final String DIMENSION_PARSE_TIME = "parseTime";
    public static final String DIMENSION_IS_PRELOAD = "preload";
    public static final String MODULE_NAME = "YKShuttleProxy";
    public static final String REQUEST_UT_POINTER = "YKShuttleProxy_RequestStatus";
    public static final String REQUEST_CUSTOMER_UT_POINTER = "YKShuttleProxy_CUSTOMERStatus";
    public static final String REQUEST_TS_UT_POINTER = "YKShuttleProxy_TSStatus";
    public static final String REQUEST_VIDEO_UT_POINTER = "YKShuttleProxy_VideoStatus";
    public static final String REQUEST_GET_NON_M3U8_URL = "YKShuttleProxy_VideoProxyUrl";
    public static final String REQUEST_GET_PROXY_URL = "YKShuttleProxy_GetProxyUrl";
    public static final String UNKNOWN = "unknown";
    public static final String TAG = "ShuttleTracker";

    /**
     * No method of this class writes this map; like dimensionSet, it keeps insertion order for
     * subclasses.
     */
    protected LinkedHashMap<String, String> measureSet = new LinkedHashMap<>();

    protected Map<String, String> dimensionSet = new LinkedHashMap<>();

    /**
     * Status becomes the code's request status, or "unknown" when errorCode is null. Preload is
     * "true" only for the exact strings "99601" and "99602", and "false" for anything else,
     * including null. Each call overwrites both keys, so the map holds only the latest call. The
     * bundle is not read here.
     */
    public void putValue(ErrorCode errorCode, String errorCodeStr, Map<String, String> bundle) {
        if (errorCode != null) {
            dimensionSet.put(DIMENSION_REQUEST_STATUS, String.valueOf(errorCode.getRequestStatus()));
        } else {
            dimensionSet.put(DIMENSION_REQUEST_STATUS, UNKNOWN);
        }
        if ("99601".equals(errorCodeStr) ||
                "99602".equals(errorCodeStr)) {
            dimensionSet.put(DIMENSION_IS_PRELOAD, "true");
        } else {
            dimensionSet.put(DIMENSION_IS_PRELOAD, "false");
        }
    }

    public abstract void registerShuttleVPM();

    /**
     * Both report hooks do nothing here; a subclass overrides them to build and commit its own
     * value sets.
     */
    public void reportShuttleVPM() {

    }

    public void reportShuttleVPM(String p) {

    }

    protected void commitShuttleVPM(String monitorPoint, DimensionValueSet set, MeasureValueSet valueSet) {
        a.d.a(MODULE_NAME, monitorPoint, set, valueSet);
    }

    /**
     * The "url" entry wins, and "pk_ts_curr_url" is used only when "url" is null or empty. A null
     * bundle gives null.
     */
    protected String getURL(Map<String, String> bundle) {
        String ret = null;
        if (bundle != null) {
            ret = bundle.get("url");
            if (TextUtils.isEmpty(ret)) {
                ret = bundle.get("pk_ts_curr_url");
            }
        }

        return ret;
    }

    /**
     * Returns the text between "vid=" and the next "&", or to the end when no "&" follows;
     * "a.m3u8?vid=7&x=1" gives "7". Null or empty input is returned as is, and input without
     * "vid=" gives null.
     */
    protected String getVidFromURL(String vid) {
        if (!TextUtils.isEmpty(vid)) {
            int vidStart = vid.indexOf("vid=");
            int vidEnd = vid.indexOf("&", vidStart);
            if (vidStart >= 0) {
                vid = vid.substring(vidStart + 4, vidEnd == -1 ? vid.length() : vidEnd);
            } else {
                vid = null;
            }
        }
        return vid;
    }

    /**
     * An explicit "psid" entry comes first, and the URL from getURL is searched only when that
     * entry is null or empty; "h/p?psid=ab&k=1" gives "ab". If the URL has no "psid=", the
     * bundle's own null or empty value is returned.
     */
    protected String getPsid(Map<String, String> bundle) {
        String psid = null;
        if (bundle != null) {
            psid = bundle.get("psid");
            if (TextUtils.isEmpty(psid)) {
                String url = getURL(bundle);
                // A missing URL is treated as empty, so indexOf returns -1 and nothing is parsed.
                if (url == null) {
                    url = "";
                }
                int psidStart = url.indexOf("psid=");
                int psidEnd = url.indexOf("&", psidStart);
                if (psidStart >= 0) {
                    psid = url.substring(psidStart + 5, psidEnd == -1 ? url.length() : psidEnd);
                }
            }

        }
        return psid;
    }
}
