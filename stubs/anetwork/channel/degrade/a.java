// Stand-in for the closed ANet SDK's network (obfuscated name): sends the request over OkHttp,
// the parameters in the query, and answers with the status, headers and body.
package anetwork.channel.degrade;

import android.content.Context;
import android.net.Uri;

import anetwork.channel.Network;
import anetwork.channel.Param;
import anetwork.channel.Request;
import anetwork.channel.Response;

import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

public class a implements Network {
    public a(Context context) {
    }

    @Override
    public Response syncSend(Request request, Object context) {
        Uri.Builder uri = Uri.parse(request.getUrl()).buildUpon();
        if (request.getParams() != null) {
            for (Param p : request.getParams()) {
                uri.appendQueryParameter(p.getKey(), p.getValue());
            }
        }
        okhttp3.Request.Builder b = new okhttp3.Request.Builder().url(uri.build().toString());
        for (Map.Entry<String, String> h : request.getHeaders().entrySet()) {
            b.header(h.getKey(), h.getValue());
        }
        OkHttpClient client = new OkHttpClient.Builder().followRedirects(request.getFollowRedirects())
                .connectTimeout(request.getConnectTimeout(), TimeUnit.MILLISECONDS)
                .readTimeout(request.getReadTimeout(), TimeUnit.MILLISECONDS).build();
        try (okhttp3.Response r = client.newCall(b.build()).execute()) {
            final int code = r.code();
            final String desc = r.message();
            final byte[] body = r.body() == null ? new byte[0] : r.body().bytes();
            final Map<String, List<String>> headers = r.headers().toMultimap();
            return new Response() {
                public int getStatusCode() {
                    return code;
                }

                public String getDesc() {
                    return desc;
                }

                public byte[] getBytedata() {
                    return body;
                }

                public Map<String, List<String>> getConnHeadFields() {
                    return headers;
                }
            };
        } catch (Exception e) {
            return null;
        }
    }
}
