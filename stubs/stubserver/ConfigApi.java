package stubserver;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import java.util.HashMap;
import java.util.Map;

/**
 * Client settings: the audio capture mode for the asking device's model (a RecordingImplType
 * value), from the seed's "captureModes"; 0, automatic, for models the seed has no rule for.
 */
final class ConfigApi {
    private ConfigApi() {
    }

    static void register(StubServer server) {
        Map<String, Integer> modes = new HashMap<>();
        try (InputStream in = StubState.class.getResourceAsStream("seed.json")) {
            JsonObject seed = new Gson().fromJson(new InputStreamReader(in, StandardCharsets.UTF_8), JsonObject.class);
            for (Map.Entry<String, JsonElement> e : seed.getAsJsonObject("captureModes").entrySet()) {
                modes.put(e.getKey(), e.getValue().getAsInt());
            }
        } catch (Exception e) {
            throw new IllegalStateException("stub server seed", e);
        }
        server.api("/v2/Config/GetClientConfig", req -> {
            Integer mode = modes.get(req.str("model", ""));
            JsonObject adapt = new JsonObject();
            adapt.addProperty("audioCaptureMode", mode != null ? mode : 0);
            JsonObject o = new JsonObject();
            o.add("androidAdaptInfo", adapt);
            return o;
        });
    }
}
