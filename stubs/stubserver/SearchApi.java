package stubserver;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Search: users by name, works by their name, their song's title or their singer's name. Pages
 * start at 1; a blank keyword finds nothing.
 */
final class SearchApi {
    private SearchApi() {
    }

    static void register(StubServer server) {
        StubState s = server.state;

        server.api("/v2/Search/SearchUser", req -> {
            String key = keyword(req);
            List<Object> found = new ArrayList<>();
            for (JsonObject u : s.users) {
                if (!key.isEmpty() && lower(u.get("name").getAsString()).contains(key)) {
                    found.add(Views.user(s, u, req.userId()));
                }
            }
            return page(req, found);
        });

        server.api("/v2/Search/SearchVideo", req -> {
            String key = keyword(req);
            String viewer = req.userId();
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
            return page(req, found);
        });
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
