package stubserver;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Search: users by name, works by their name, their song's title or their singer's name, songs
 * by title or singer, topics by title or text, the first of each kind together, suggestions for
 * what is typed. Pages start at 1; a blank keyword finds nothing.
 */
final class SearchApi {
    private SearchApi() {
    }

    static void register(StubServer server) {
        StubState s = server.state;

        server.api("/v2/Search/SearchUser", req -> page(req, users(s, keyword(req), req.userId())));

        server.api("/v2/Search/SearchVideo", req -> page(req, works(s, keyword(req), req.userId())));

        server.api("/v2/Search/SearchSong", req -> page(req, songs(s, keyword(req))));

        server.api("/v2/Search/SearchTopic", req -> page(req, topics(s, keyword(req))));

        // the first results of each kind
        server.api("/v2/Search/SearchAll", req -> Map.of(
                "song_list", first(songs(s, keyword(req)), 3),
                "user_list", first(users(s, keyword(req), req.userId()), 3),
                "video_list", first(works(s, keyword(req), req.userId()), 6),
                "topic_list", first(topics(s, keyword(req)), 3)));

        // up to ten names of songs, singers, users and topics that hold what is typed
        server.api("/v2/Search/Associate", req -> {
            String key = keyword(req);
            Set<String> names = new LinkedHashSet<>();
            for (List<JsonObject> list : List.of(s.songs, s.users, s.topics)) {
                for (JsonObject o : list) {
                    for (String field : new String[]{"title", "artist", "name"}) {
                        if (o.has(field) && !key.isEmpty() && lower(o.get(field).getAsString()).contains(key)) {
                            names.add(o.get(field).getAsString());
                        }
                    }
                }
            }
            List<Object> found = new ArrayList<>();
            for (String name : first(new ArrayList<>(names), 10)) {
                found.add(Map.of("keyword", name));
            }
            return found;
        });
    }

    static List<Object> users(StubState s, String key, String viewer) {
        List<Object> found = new ArrayList<>();
        for (JsonObject u : s.users) {
            if (!key.isEmpty() && lower(u.get("name").getAsString()).contains(key)) {
                found.add(Views.user(s, u, viewer));
            }
        }
        return found;
    }

    static List<Object> works(StubState s, String key, String viewer) {
        List<JsonObject> works = new ArrayList<>(s.works);
        works.sort((a, b) -> Long.compare(b.get("time").getAsLong(), a.get("time").getAsLong()));
        List<Object> found = new ArrayList<>();
        for (JsonObject w : works) {
            if (key.isEmpty() || !Views.visible(w, viewer)) {
                continue;
            }
            JsonObject view = Views.work(s, w, viewer);
            if (lower(view.get("user_video_name").getAsString()).contains(key)
                    || lower(view.get("song_title").getAsString()).contains(key)
                    || lower(view.get("user_name").getAsString()).contains(key)) {
                found.add(view);
            }
        }
        return found;
    }

    /** Songs by title or singer. */
    static List<Object> songs(StubState s, String key) {
        List<Object> found = new ArrayList<>();
        for (JsonObject song : s.songs) {
            if (!key.isEmpty() && (lower(song.get("title").getAsString()).contains(key)
                    || lower(song.get("artist").getAsString()).contains(key))) {
                found.add(Views.song(s, song));
            }
        }
        return found;
    }

    /** Topics by title or text. */
    static List<Object> topics(StubState s, String key) {
        List<Object> found = new ArrayList<>();
        for (JsonObject t : s.topics) {
            if (!key.isEmpty() && (lower(t.get("title").getAsString()).contains(key)
                    || lower(t.get("desc").getAsString()).contains(key))) {
                found.add(Map.of("id", t.get("id").getAsLong(), "title", t.get("title").getAsString(),
                        "desc", t.get("desc").getAsString(), "cover", t.get("cover").getAsString()));
            }
        }
        return found;
    }

    private static <T> List<T> first(List<T> list, int n) {
        return new ArrayList<>(list.subList(0, Math.min(n, list.size())));
    }

    private static String keyword(StubServer.Request req) {
        return lower(req.str("keyword", "").trim());
    }

    private static String lower(String s) {
        return s.toLowerCase(Locale.ROOT);
    }

    /** The items of page {@code page} (from 1) of {@code page_size} items. */
    static List<Object> page(StubServer.Request req, List<Object> all) {
        long size = Math.max(1, req.num("page_size", 20));
        long from = (Math.max(1, req.num("page", 1)) - 1) * size;
        return new ArrayList<>(all.subList((int) Math.min(from, all.size()), (int) Math.min(from + size, all.size())));
    }
}
