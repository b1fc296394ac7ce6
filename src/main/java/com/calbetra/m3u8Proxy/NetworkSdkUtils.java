/*
 * Sends HTTP requests synchronously through the anetwork library. sendRequest attaches parameters,
 * sets 5 s connect and read timeouts and one retry, and returns null on a null request or any
 * throwable. sendHttpRequest first sends with redirects off so a 3xx Location can be read. On a
 * 3xx it sends the same request again with redirects on. The outcome is wrapped in an
 * HttpNetTool.HttpResult, with code -507 when no response came back.
 */
package com.calbetra.m3u8Proxy;

import anetwork.channel.Network;
import anetwork.channel.Param;
import anetwork.channel.Request;
import anetwork.channel.Response;
import anetwork.channel.degrade.a;

import com.calbetra.ottsdkwrapper.OttLog;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class NetworkSdkUtils {

    /**
     * ANet发送请求，不处理跳转
     *
     * @param request：请求体
     * @param paramsMap：请求参数
     * @return Response
     */
    public static Response sendRequest(Request request, Map<String, String> paramsMap) {

        if (request != null) {
            try {
                List<Param> params = new ArrayList<>();
                // A list is always set on the request, empty when paramsMap is null or empty.
                if (paramsMap != null && paramsMap.size() > 0) {
                    Set<String> keySet = paramsMap.keySet();
                    for (String key : keySet) {
                        params.add(new anetwork.channel.entity.f(key, paramsMap.get(key)));
                    }
                }
                request.setParams(params);
                request.setConnectTimeout(5000);
                request.setReadTimeout(5000);
                request.setRetryTime(1);
                // A new Network is built from AppContext.context on every call, so
                // AppContext.context must already be set.
                Network mNetwork = new a(AppContext.context);
                Response response = mNetwork.syncSend(request, null);
                return response;
            } catch (Throwable throwable) {
                throwable.printStackTrace();
                OttLog.error("NetworkSDKUtils", "sendHttpRequestANet Throwable :" + throwable.getMessage());
            }
        }

        return null;
    }

    /**
     * 发送http请求，如果是重定向，则获取重定向地址，再次发送http请求
     *
     * @param sourceUrl：原始请求地址
     * @param paramsMap：请求参数
     * @return HttpNetTool.HttpResult
     */
    public static HttpNetTool.HttpResult sendHttpRequest(String sourceUrl, Map<String, String> paramsMap) {
        OttLog.debug("NetworkSDKUtils", "sendHttpRequestANet enter");
        String redirectUrl = null;
        Request request = new anetwork.channel.entity.e(sourceUrl);
        request.addHeader("Cache-Control", "no-cache,no-store");
        request.addHeader("Pragma", "no-cache");
        request.addHeader("Connection", "close");
        request.setFollowRedirects(false);
        Response response = sendRequest(request, paramsMap);
        if (response != null) {
            int statusCode = response.getStatusCode();
            // Codes 300, 301, 302, 303, 307 and 308 count as redirects.
            if (statusCode == HttpURLConnection.HTTP_MULT_CHOICE
                    || statusCode == HttpURLConnection.HTTP_MOVED_PERM
                    || statusCode == HttpURLConnection.HTTP_MOVED_TEMP
                    || statusCode == HttpURLConnection.HTTP_SEE_OTHER ||
                    statusCode == 307 || statusCode == 308) {
                Map<String, java.util.List<String>> headers = response.getConnHeadFields();
                OttLog.debug("NetworkSDKUtils", "redirect headers=" + headers);
                if (null != headers) {
                    //判断响应头是否含有“Location”字段
                    List<String> locationValues = headers.get("Location");
                    if (locationValues == null) {
                        locationValues = headers.get("location");
                    }
                    if (locationValues != null && locationValues.size() > 0) {
                        //获取“Location”字段值
                        redirectUrl = locationValues.get(0);
                    }
                }
                // The second send follows redirects itself. redirectUrl is kept only for the
                // result. If this send returns null, the result is the -507 error and redirectUrl
                // is dropped.
                request.setFollowRedirects(true);
                response = sendRequest(request, paramsMap);
            }
        }
        HttpNetTool.HttpResult result;
        if (response != null) {
            // The status code and description come from the final response, which is the second
            // one after a redirect.
            result = new HttpNetTool.HttpResult(2, sourceUrl, null, response, response.getStatusCode(), response.getDesc());
            result.setRedirectUrl(redirectUrl);
        } else {
            result = new HttpNetTool.HttpResult(2, sourceUrl, null, null, -507, "ERROR_ANET_CONNECTION_NULL");
        }
        return result;
    }


}
