package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The logged-in user's messages: how many are unread, and the lists of the message screen's tabs
 * (comment: type 1, like: type 2, notice: type 3 system notices), newest first. Listing a page
 * marks its messages read.
 */
final class MessageApi {
    private MessageApi() {
    }

    static void register(StubServer server) {
        StubState s = server.state;

        server.api("/v2/Message/GetUnreadCount", req -> {
            String me = req.requireUser();
            int count = 0;
            for (JsonObject m : s.messages) {
                count += m.get("toUserId").getAsString().equals(me) && !m.get("read").getAsBoolean() ? 1 : 0;
            }
            return Map.of("count", count);
        });

        server.api("/v2/Message/GetList", req -> {
            String me = req.requireUser();
            int type = List.of("comment", "like", "notice").indexOf(req.str("tab")) + 1;
            long start = req.num("start", 0);
            long length = req.num("length", 20);
            List<JsonObject> mine = new ArrayList<>();
            for (JsonObject m : s.messages) {
                if (m.get("toUserId").getAsString().equals(me) && m.get("type").getAsInt() == type) {
                    mine.add(m);
                }
            }
            mine.sort((a, b) -> Long.compare(b.get("time").getAsLong(), a.get("time").getAsLong()));
            JsonArray page = new JsonArray();
            for (int i = (int) start; i < mine.size() && i < start + length; i++) {
                page.add(view(s, mine.get(i)));
                mine.get(i).addProperty("read", true);
            }
            JsonObject o = new JsonObject();
            o.addProperty("recordsTotal", mine.size());
            o.add("list", page);
            return o;
        });
    }

    /** A message with its sender's name and avatar, its work's cover and where it leads. */
    private static JsonObject view(StubState s, JsonObject m) {
        JsonObject o = m.deepCopy();
        JsonObject from = StubState.find(s.users, "userid", m.get("fromUserId").getAsString());
        if (from != null) {
            o.addProperty("userName", from.get("name").getAsString());
            o.addProperty("avatar", from.get("headFile").getAsString());
        }
        JsonObject work = StubState.find(s.works, "id", m.get("workId").getAsLong());
        if (work != null) {
            o.addProperty("cover", work.get("cover").getAsString());
            o.addProperty("jumpUrl", "expectopatronum://videoDetailPage?article_id=" + work.get("id").getAsLong());
        }
        return o;
    }
}
