package stubserver;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The stand-in server's state, in memory, seeded from {@code seed.json}: users, songs, background
 * movies, works, topics, banners, comments, messages, who follows whom, who liked which work,
 * plus what the server made since: sessions, SMS codes, visitors, uploaded files. Each entity is
 * a JSON object in the field names of the answers; handlers add what they compute.
 */
public final class StubState {
    public final List<JsonObject> users = new ArrayList<>();
    public final List<JsonObject> songs = new ArrayList<>();
    public final List<JsonObject> bkgs = new ArrayList<>();
    public final List<JsonObject> works = new ArrayList<>();
    public final List<JsonObject> topics = new ArrayList<>();
    public final List<JsonObject> banners = new ArrayList<>();
    public final List<JsonObject> comments = new ArrayList<>();
    public final List<JsonObject> messages = new ArrayList<>();
    /** "follower>followee" */
    public final Set<String> follows = new HashSet<>();
    /** "userId>workId" */
    public final Set<String> thumbups = new HashSet<>();
    public final Map<String, String> sessions = new HashMap<>();
    public final Map<String, String> smsCodes = new HashMap<>();
    public final Map<String, JsonObject> visitors = new HashMap<>();
    public final Map<String, byte[]> uploads = new HashMap<>();
    public final SecureRandom random = new SecureRandom();

    StubState() {
        try (InputStream in = StubState.class.getResourceAsStream("seed.json")) {
            JsonObject seed = new Gson().fromJson(new InputStreamReader(in, StandardCharsets.UTF_8), JsonObject.class);
            fill(users, seed, "users");
            fill(songs, seed, "songs");
            fill(bkgs, seed, "bkgs");
            fill(works, seed, "works");
            fill(topics, seed, "topics");
            fill(banners, seed, "banners");
            fill(comments, seed, "comments");
            fill(messages, seed, "messages");
            for (JsonElement pair : seed.getAsJsonArray("follows")) {
                follows.add(pair.getAsJsonArray().get(0).getAsString() + ">" + pair.getAsJsonArray().get(1).getAsString());
            }
            for (JsonElement pair : seed.getAsJsonArray("thumbups")) {
                thumbups.add(pair.getAsJsonArray().get(0).getAsString() + ">" + pair.getAsJsonArray().get(1).getAsString());
            }
        } catch (Exception e) {
            throw new IllegalStateException("stub server seed", e);
        }
    }

    private static void fill(List<JsonObject> list, JsonObject seed, String name) {
        JsonArray items = seed.getAsJsonArray(name);
        for (JsonElement item : items) {
            list.add(item.getAsJsonObject());
        }
    }

    /** The entity of {@code list} whose {@code key} equals {@code id}, or null. */
    public static JsonObject find(List<JsonObject> list, String key, Object id) {
        String wanted = String.valueOf(id);
        for (JsonObject o : list) {
            if (o.has(key) && o.get(key).getAsString().equals(wanted)) {
                return o;
            }
        }
        return null;
    }

    /** As {@link #find}, failing with {@code msg} when there is none. */
    public static JsonObject get(List<JsonObject> list, String key, Object id, String msg) {
        JsonObject o = find(list, key, id);
        if (o == null) {
            throw new StubServer.Fail("1", msg);
        }
        return o;
    }

    /** The next free numeric id of {@code list}. */
    public static long nextId(List<JsonObject> list, String key) {
        long max = 0;
        for (JsonObject o : list) {
            max = Math.max(max, o.get(key).getAsLong());
        }
        return max + 1;
    }

    public String userOfToken(String token) {
        return sessions.get(token);
    }

    public String newToken(String userId) {
        String token = Long.toHexString(random.nextLong()) + Long.toHexString(random.nextLong());
        sessions.put(token, userId);
        return token;
    }

    public boolean isFollowing(String follower, Object followee) {
        return follower != null && follows.contains(follower + ">" + followee);
    }

    public boolean isThumbup(String userId, Object workId) {
        return userId != null && thumbups.contains(userId + ">" + workId);
    }

    public int thumbupCount(Object workId) {
        int n = 0;
        for (String t : thumbups) {
            if (t.endsWith(">" + workId)) {
                n++;
            }
        }
        return n;
    }

    /** Whether any entity of the state names {@code url} (a "/files/..." path). */
    public boolean mentions(String url) {
        String quoted = "\"" + url + "\"";
        for (List<JsonObject> list : List.of(users, songs, bkgs, works, topics, banners)) {
            if (list.toString().contains(quoted)) {
                return true;
            }
        }
        return false;
    }
}
