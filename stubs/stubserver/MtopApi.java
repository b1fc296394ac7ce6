package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The MTOP gateway's APIs the P2P cache calls, at {@code /mtop/<api>/<version>}, answered in the
 * gateway's envelope {@code {"ret":["SUCCESS::..."],"data":{...}}} from the state:
 * <ul>
 * <li>{@code mtop.ott.tvp2pcloud.getHotVideo}: the {@code count} most played works as the hot list,
 * weighted by their play counts;</li>
 * <li>{@code mtop.ott.tvp2pcloud.getHotShowList}: the topics, weighted by the plays of their
 * works;</li>
 * <li>{@code mtop.ott.video.getPlayInfo}: the HLS playlist URL of work {@code vid} in
 * {@code quality}, no URL for an unknown work.</li>
 * </ul>
 */
final class MtopApi {
    private MtopApi() {
    }

    static void register(StubServer server) {
        server.raw("/mtop/", exchange -> {
            String api = exchange.getRequestURI().getPath().substring("/mtop/".length());
            api = api.contains("/") ? api.substring(0, api.indexOf('/')) : api;
            Map<String, String> params = new HashMap<>();
            String form = new String(StubServer.readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
            for (String pair : form.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    params.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                            URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
            JsonObject data;
            synchronized (server.state) {
                data = answer(server, api, params);
            }
            JsonObject body = new JsonObject();
            JsonArray ret = new JsonArray();
            ret.add(data == null ? "FAIL_SYS_API_NOT_FOUNDED::API不存在" : "SUCCESS::调用成功");
            body.add("ret", ret);
            body.addProperty("api", api);
            body.add("data", data == null ? new JsonObject() : data);
            server.log("mtop " + api + " " + params);
            StubServer.send(exchange, 200, "application/json; charset=utf-8", body.toString().getBytes(StandardCharsets.UTF_8));
        });
    }

    private static JsonObject answer(StubServer server, String api, Map<String, String> params) {
        JsonObject data = new JsonObject();
        if ("mtop.ott.tvp2pcloud.getHotVideo".equals(api)) {
            List<JsonObject> works = new ArrayList<>(server.state.works);
            works.sort((a, b) -> Long.compare(b.get("playedCount").getAsLong(), a.get("playedCount").getAsLong()));
            int count = Integer.parseInt(params.getOrDefault("count", "5"));
            JsonArray hot = new JsonArray();
            for (int i = 0; i < works.size() && i < count; i++) {
                JsonObject item = new JsonObject();
                item.addProperty("videoId", works.get(i).get("id").getAsString());
                item.addProperty("weight", works.get(i).get("playedCount").getAsLong());
                item.addProperty("dataInfo", "{\"from\":\"hot\"}");
                hot.add(item);
            }
            data.add("hotList", hot);
            data.add("pushList", new JsonArray());
            data.addProperty("sceneInfo", "{\"sceneId\":\"hot\"}");
        } else if ("mtop.ott.tvp2pcloud.getHotShowList".equals(api)) {
            JsonArray result = new JsonArray();
            for (JsonObject topic : server.state.topics) {
                long plays = 0;
                for (JsonObject work : server.state.works) {
                    if (work.has("topic_id") && work.get("topic_id").getAsString().equals(topic.get("id").getAsString())) {
                        plays += work.get("playedCount").getAsLong();
                    }
                }
                JsonObject item = new JsonObject();
                item.addProperty("showId", topic.get("id").getAsString());
                item.addProperty("weight", plays);
                result.add(item);
            }
            data.add("result", result);
        } else if ("mtop.ott.video.getPlayInfo".equals(api)) {
            String vid = params.getOrDefault("vid", "");
            if (StubState.find(server.state.works, "id", vid) == null) {
                return data;
            }
            String quality = params.getOrDefault("quality", "");
            data.addProperty("m3u8Url", server.url() + "hls/" + vid + "/index.m3u8?vid=" + vid + "&type=" + (quality.isEmpty() ? "hd" : quality));
        } else {
            return null;
        }
        return data;
    }
}
