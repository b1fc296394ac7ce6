package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

/**
 * The video feed and what its rows do: the recommended works (not yet played ones first, newest
 * first, then the most played), one work's detail, counting a share, and the comments of a work
 * (roots newest first, each with its reply count and first reply; all replies of a root; adding a
 * comment or a reply, which tells the work's owner in a message).
 */
final class FeedApi {
    private FeedApi() {
    }

    static void register(StubServer server) {
        StubState s = server.state;

        server.api("/v2/UserVideo/GetRecommendList", req -> {
            String viewer = req.userId();
            List<JsonObject> works = new ArrayList<>();
            for (JsonObject w : s.works) {
                if (w.get("isPrivate").getAsLong() == 0) {
                    works.add(w);
                }
            }
            // works nobody has played yet (just published) come first, newest first; then the most played
            works.sort(Comparator.comparing((JsonObject w) -> w.get("playedCount").getAsLong() != 0)
                    .thenComparing(w -> -w.get("playedCount").getAsLong())
                    .thenComparing(w -> -w.get("time").getAsLong()));
            JsonArray page = new JsonArray();
            long start = req.num("start", 0);
            for (int i = (int) start; i < works.size() && i < start + req.num("length", 20); i++) {
                page.add(Views.work(s, works.get(i), viewer));
            }
            return page;
        });

        server.api("/v2/UserVideo/GetVideoDetail", req -> {
            JsonArray list = new JsonArray();
            list.add(Views.work(s, visibleWork(s, req), req.userId()));
            return list;
        });

        server.api("/v2/UserVideo/Share", req -> {
            JsonObject work = visibleWork(s, req);
            work.addProperty("sharedCount", work.get("sharedCount").getAsLong() + 1);
            return Map.of("sharedCount", work.get("sharedCount").getAsLong());
        });

        server.api("/v2/Comment/GetList", req -> {
            long workId = visibleWork(s, req).get("id").getAsLong();
            List<JsonObject> roots = new ArrayList<>();
            for (JsonObject c : s.comments) {
                if (c.get("workId").getAsLong() == workId && c.get("replyTo").getAsLong() == 0) {
                    roots.add(c);
                }
            }
            roots.sort((a, b) -> Long.compare(b.get("time").getAsLong(), a.get("time").getAsLong()));
            JsonArray page = new JsonArray();
            long start = req.num("start", 0);
            for (int i = (int) start; i < roots.size() && i < start + req.num("length", 20); i++) {
                JsonObject root = comment(s, roots.get(i));
                List<JsonObject> replies = replies(s, roots.get(i).get("id").getAsLong());
                root.addProperty("replyCount", replies.size());
                JsonArray first = new JsonArray();
                if (!replies.isEmpty()) {
                    first.add(comment(s, replies.get(0)));
                }
                root.add("replies", first);
                page.add(root);
            }
            return page;
        });

        server.api("/v2/Comment/GetReplyList", req -> {
            JsonArray list = new JsonArray();
            for (JsonObject c : replies(s, req.num("comment_id"))) {
                list.add(comment(s, c));
            }
            return list;
        });

        server.api("/v2/Comment/Add", req -> {
            String me = req.requireUser();
            JsonObject work = visibleWork(s, req);
            String content = req.str("content").trim();
            long replyTo = req.num("reply_id", 0);
            if (replyTo != 0) {
                JsonObject root = StubState.get(s.comments, "id", replyTo, "评论不存在");
                if (root.get("workId").getAsLong() != work.get("id").getAsLong() || root.get("replyTo").getAsLong() != 0) {
                    throw new StubServer.Fail("1", "评论不存在");
                }
            }
            JsonObject c = new JsonObject();
            c.addProperty("id", StubState.nextId(s.comments, "id"));
            c.addProperty("workId", work.get("id").getAsLong());
            c.addProperty("userId", me);
            c.addProperty("content", content);
            c.addProperty("replyTo", replyTo);
            c.addProperty("time", System.currentTimeMillis());
            s.comments.add(c);
            if (!work.get("user_id").getAsString().equals(me)) {
                JsonObject msg = new JsonObject();
                msg.addProperty("id", StubState.nextId(s.messages, "id"));
                msg.addProperty("toUserId", work.get("user_id").getAsString());
                msg.addProperty("fromUserId", me);
                msg.addProperty("type", 1);
                msg.addProperty("workId", work.get("id").getAsLong());
                msg.addProperty("content", content);
                msg.addProperty("time", c.get("time").getAsLong());
                msg.addProperty("read", false);
                s.messages.add(msg);
            }
            return comment(s, c);
        });
    }

    /** The work of the request's video_id, failing when there is none the viewer may see. */
    private static JsonObject visibleWork(StubState s, StubServer.Request req) {
        JsonObject work = StubState.get(s.works, "id", req.num("video_id"), "作品不存在");
        if (!Views.visible(work, req.userId())) {
            throw new StubServer.Fail("1", "作品不存在");
        }
        return work;
    }

    /** The replies of a root comment, oldest first. */
    private static List<JsonObject> replies(StubState s, long rootId) {
        List<JsonObject> replies = new ArrayList<>();
        for (JsonObject c : s.comments) {
            if (c.get("replyTo").getAsLong() == rootId) {
                replies.add(c);
            }
        }
        replies.sort((a, b) -> Long.compare(a.get("time").getAsLong(), b.get("time").getAsLong()));
        return replies;
    }

    /** A comment with its writer's name and avatar. */
    private static JsonObject comment(StubState s, JsonObject c) {
        JsonObject o = c.deepCopy();
        JsonObject user = StubState.find(s.users, "userid", c.get("userId").getAsString());
        o.addProperty("userName", user == null ? "" : user.get("name").getAsString());
        o.addProperty("headFile", user == null ? "" : user.get("headFile").getAsString());
        return o;
    }
}
