// Stand-in for the closed MTOP gateway SDK: sends one request to the gateway, its parameters the
// request object's public fields, and reports the answer ({"ret":["CODE::message"],"data":{...}})
// to its listeners on a background thread. Without a gateway set, the answer is a network error.
package mtopsdk.mtop.intf;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import mtopsdk.mtop.common.MtopCallback;
import mtopsdk.mtop.common.MtopFinishEvent;
import mtopsdk.mtop.domain.IMTOPDataObject;
import mtopsdk.mtop.domain.MtopResponse;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public class MtopBuilder {
    private static final OkHttpClient client = new OkHttpClient.Builder().readTimeout(10, TimeUnit.SECONDS).build();
    private final IMTOPDataObject request;
    private final List<MtopCallback.MtopFinishListener> listeners = new ArrayList<>();
    private String customDomain;

    MtopBuilder(IMTOPDataObject request) {
        this.request = request;
    }

    public MtopBuilder setCustomDomain(String domain) {
        customDomain = domain;
        return this;
    }

    public MtopBuilder addListener(MtopCallback.MtopFinishListener listener) {
        listeners.add(listener);
        return this;
    }

    public void asyncRequest() {
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                MtopResponse response = syncRequest();
                for (MtopCallback.MtopFinishListener l : listeners) {
                    l.onFinished(new MtopFinishEvent(response), null);
                }
            }
        }, "mtop-request");
        t.setDaemon(true);
        t.start();
    }

    public MtopResponse syncRequest() {
        String api = "";
        String version = "";
        FormBody.Builder form = new FormBody.Builder();
        try {
            for (Field f : request.getClass().getFields()) {
                if (Modifier.isStatic(f.getModifiers())) {
                    continue;
                }
                Object v = f.get(request);
                if ("API_NAME".equals(f.getName())) {
                    api = String.valueOf(v);
                } else if ("VERSION".equals(f.getName())) {
                    version = String.valueOf(v);
                } else if (!f.getName().startsWith("NEED_") && v != null) {
                    form.add(f.getName(), String.valueOf(v));
                }
            }
            String base = Mtop.getBaseUrl();
            if (base == null) {
                return new MtopResponse(api, "ANDROID_SYS_NETWORK_ERROR", "no gateway", null);
            }
            Request req = new Request.Builder().url(base + "mtop/" + api + "/" + version).post(form.build()).build();
            try (Response r = client.newCall(req).execute()) {
                JSONObject body = new JSONObject(r.body().string());
                JSONArray ret = body.optJSONArray("ret");
                String first = ret != null && ret.length() > 0 ? ret.getString(0) : "";
                int sep = first.indexOf("::");
                return new MtopResponse(api, sep < 0 ? first : first.substring(0, sep), sep < 0 ? "" : first.substring(sep + 2),
                        body.optJSONObject("data"));
            }
        } catch (Exception e) {
            return new MtopResponse(api, "ANDROID_SYS_NETWORK_ERROR", String.valueOf(e), null);
        }
    }
}
