package com.youku.upsplayer;

import android.content.Context;

import com.alibaba.fastjson.JSON;
import com.youku.antitheftchain.interfaces.AntiTheftChainParam;
import com.youku.playerservice.data.request.service.NewHttpTask;
import com.youku.upsplayer.data.ConnectStat;
import com.youku.upsplayer.data.UpsTimeTraceBean;
import com.youku.upsplayer.module.UtAntiTheaftBean;
import com.youku.upsplayer.module.VideoInfo;
import com.youku.upsplayer.request.NetworkParameter;
import com.youku.upsplayer.request.PlayVideoInfo;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in for the video-info client SDK. The real service can't be had; this client asks the
 * service at the host it is given (the stand-in server) for {@code /ups/get.json} with every
 * request parameter in the query, on a thread of its own, and hands the parsed answer and how the
 * request went to the callback on that thread.
 */
public class GetUps {
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();

    private String mHost;

    public GetUps(Context context, NewHttpTask httpTask) {
    }

    public void setAntiTheftChainParam(AntiTheftChainParam param) {
    }

    /**
     * The service's host, with or without its scheme.
     */
    public void setHost(String host) {
        mHost = host;
    }

    public void setReqHost(String reqHost) {
    }

    public void setReqIp(String reqIp) {
    }

    public void setUpsType(int upsType) {
    }

    public void getUrlInfo(final PlayVideoInfo request, final Map<String, String> upsParams, final Map<String, String> requestConfig,
                           final NetworkParameter parameter, final IVideoInfoCallBack callBack) {
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                ConnectStat stat = new ConnectStat();
                stat.mUpsTimeTraceBean = new UpsTimeTraceBean();
                stat.mUpsTimeTraceBean.requestStart = System.currentTimeMillis();
                VideoInfo videoInfo = null;
                try {
                    StringBuilder query = new StringBuilder();
                    for (Field f : PlayVideoInfo.class.getFields()) {
                        Object value = f.get(request);
                        if (value != null) {
                            append(query, f.getName(), String.valueOf(value));
                        }
                    }
                    for (Map<String, String> extra : new Map[]{upsParams, requestConfig}) {
                        if (extra != null) {
                            for (Map.Entry<String, String> e : extra.entrySet()) {
                                append(query, e.getKey(), e.getValue());
                            }
                        }
                    }
                    String base = mHost.startsWith("http") ? mHost : "http://" + mHost;
                    URL url = new URL(base.replaceAll("/+$", "") + "/ups/get.json?" + query);
                    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                    conn.setConnectTimeout(parameter.connect_timeout);
                    conn.setReadTimeout(parameter.read_timeout);
                    if (parameter.userAgent != null) {
                        conn.setRequestProperty("User-Agent", parameter.userAgent);
                    }
                    if (parameter.cookie != null) {
                        conn.setRequestProperty("Cookie", parameter.cookie);
                    }
                    stat.response_code = conn.getResponseCode();
                    stat.connect_success = stat.response_code == HttpURLConnection.HTTP_OK;
                    if (stat.connect_success) {
                        stat.rawUpsData = read(conn.getInputStream());
                        videoInfo = JSON.parseObject(stat.rawUpsData, VideoInfo.class);
                        stat.utMsg = new UtAntiTheaftBean();
                        stat.utMsg.utid = request.utid;
                        stat.utMsg.ccode = request.ccode;
                        stat.utMsg.psid = videoInfo.getUps() != null ? videoInfo.getUps().psid : null;
                        stat.utMsg.upsClientNetip = videoInfo.getUps() != null ? videoInfo.getUps().ups_client_netip : null;
                    } else {
                        stat.errMsg = conn.getResponseMessage();
                    }
                    conn.disconnect();
                } catch (Exception e) {
                    stat.connect_success = false;
                    stat.errMsg = e.toString();
                }
                stat.mUpsTimeTraceBean.responseEnd = System.currentTimeMillis();
                callBack.onGetVideoInfoResult(videoInfo, stat);
            }
        });
    }

    /**
     * The several-videos answer has no callback method to deliver it to, so nothing is asked.
     */
    public void getMultiVideoInfo(PlayVideoInfo request, NetworkParameter parameter, IMultiVideoInfoCallBack callBack) {
    }

    private static void append(StringBuilder query, String key, String value) throws Exception {
        query.append(query.length() == 0 ? "" : "&").append(key).append('=').append(URLEncoder.encode(value, "UTF-8"));
    }

    private static String read(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        in.close();
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }
}
