package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The video-info service of the player SDK, for the works in the state. {@code /ups/get.json?vid=<work id>}
 * answers the work's streams: three definitions (SD flvhd, HD mp4hd, HD2 mp4hd2; an audio-only work has
 * one audio stream) in each of the work's audio languages ({@code audio_langs}, else "default"), each an
 * address of the work's HLS stream ({@code /hls/}, with its type and language in the query; {@code sm=1}:
 * play the playlist whole) and its segments. Addresses are on the host the client asked. An unknown vid
 * gets the service's error -2002.
 */
final class UpsApi {
    private static final String[][] TYPES = {{"flvhd", "640", "360"}, {"mp4hd", "960", "540"}, {"mp4hd2", "1280", "720"}};
    private static final String[][] AUDIO = {{"audio", "0", "0"}};

    private UpsApi() {
    }

    static void register(StubServer server) {
        server.raw("/ups/get.json", exchange -> {
            byte[] body;
            synchronized (server.state) {
                body = videoInfo(server, exchange).toString().getBytes(StandardCharsets.UTF_8);
            }
            StubServer.send(exchange, 200, "application/json; charset=utf-8", body);
        });
    }

    private static String[] langs(JsonObject work) {
        if (!work.has("audio_langs")) {
            return new String[]{"default"};
        }
        JsonArray array = work.getAsJsonArray("audio_langs");
        String[] langs = new String[array.size()];
        for (int i = 0; i < langs.length; i++) {
            langs[i] = array.get(i).getAsString();
        }
        return langs;
    }

    private static JsonObject videoInfo(StubServer server, HttpExchange exchange) {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        String vid = query.getOrDefault("vid", "");
        JsonObject answer = new JsonObject();
        JsonObject work = StubState.find(server.state.works, "id", vid);
        if (work == null) {
            JsonObject error = new JsonObject();
            error.addProperty("code", -2002);
            error.addProperty("note", "视频不存在");
            answer.add("error", error);
            server.log("ups " + vid + ": no such video");
            return answer;
        }
        int duration = work.get("duration").getAsInt();
        String base = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/";
        JsonObject video = new JsonObject();
        video.addProperty("id", vid);
        video.addProperty("encodeid", vid);
        video.addProperty("title", work.get("user_video_name").getAsString());
        video.addProperty("logo", server.url() + work.get("cover").getAsString().substring(1));
        video.addProperty("audioOnly", work.get("audio_only").getAsInt());
        JsonObject streamsByLang = new JsonObject();
        JsonArray streams = new JsonArray();
        JsonArray audioLangs = new JsonArray();
        for (String lang : langs(work)) {
            JsonArray types = new JsonArray();
            for (String[] t : work.get("audio_only").getAsInt() == 1 ? AUDIO : TYPES) {
                types.add(t[0]);
                streams.add(stream(base, vid, lang, t, duration));
            }
            streamsByLang.add(lang, types);
            JsonObject audioLang = new JsonObject();
            audioLang.addProperty("langcode", lang);
            audioLang.addProperty("vid", vid);
            audioLangs.add(audioLang);
        }
        video.add("streams", streamsByLang);
        answer.add("video", video);
        answer.add("stream", streams);
        JsonObject dvd = new JsonObject();
        dvd.add("audiolang", audioLangs);
        answer.add("dvd", dvd);
        JsonObject show = new JsonObject();
        show.addProperty("title", work.get("user_video_name").getAsString());
        show.addProperty("video_pay", 0);
        answer.add("show", show);
        JsonObject ups = new JsonObject();
        ups.addProperty("psid", UUID.randomUUID().toString().replace("-", ""));
        ups.addProperty("ups_client_netip", exchange.getRemoteAddress().getAddress().getHostAddress());
        answer.add("ups", ups);
        server.log("ups " + vid + ": " + streams.size() + " streams");
        return answer;
    }

    private static JsonObject stream(String base, String vid, String lang, String[] type, int duration) {
        JsonObject stream = new JsonObject();
        stream.addProperty("stream_type", type[0]);
        stream.addProperty("logo", type[0]);
        stream.addProperty("media_type", type == AUDIO[0] ? "audio" : "standard");
        stream.addProperty("audio_lang", lang);
        stream.addProperty("width", Integer.parseInt(type[1]));
        stream.addProperty("height", Integer.parseInt(type[2]));
        stream.addProperty("milliseconds_video", duration);
        stream.addProperty("milliseconds_audio", duration);
        stream.addProperty("m3u8_url", base + "hls/" + vid + "/index.m3u8?type=" + type[0] + "&lang=" + lang + "&sm=1");
        JsonArray segs = new JsonArray();
        long size = 0;
        for (int i = 0; i < HlsApi.segmentCount(duration); i++) {
            int length = HlsApi.segment(Long.parseLong(vid), i).length;
            JsonObject seg = new JsonObject();
            seg.addProperty("fileid", vid + "_" + lang + "_" + type[0] + "_" + i);
            seg.addProperty("cdn_url", base + "hls/" + vid + "/seg_" + i + ".ts");
            seg.addProperty("total_milliseconds_video", Math.min(HlsApi.SEGMENT_MS, duration - i * HlsApi.SEGMENT_MS));
            seg.addProperty("size", length);
            size += length;
            segs.add(seg);
        }
        stream.addProperty("size", size);
        stream.add("segs", segs);
        return stream;
    }
}
