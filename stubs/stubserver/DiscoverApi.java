package stubserver;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Discover and topics: the banners, the topics each with its latest works (a page at a time), a
 * topic's detail and its works, newest first, as the requesting user may see them.
 */
final class DiscoverApi {
    private DiscoverApi() {
    }

    static void register(StubServer server) {
        StubState s = server.state;

        server.api("/v2/Discover/GetBannerList", req -> s.banners);

        server.api("/v2/Discover/GetTopicList", req -> {
            List<Object> topics = new ArrayList<>();
            for (JsonObject t : s.topics) {
                List<Object> works = works(s, t.get("id").getAsLong(), req.userId());
                topics.add(Map.of("id", t.get("id").getAsLong(), "topic_name", t.get("title").getAsString(),
                        "video_list", works.subList(0, Math.min(6, works.size()))));
            }
            return SearchApi.page(req, topics);
        });

        server.api("/v2/Topic/GetTopicDetail", req -> {
            JsonObject t = StubState.get(s.topics, "id", req.num("topic_id"), "话题不存在");
            JsonObject o = new JsonObject();
            o.add("id", t.get("id"));
            o.add("title", t.get("title"));
            o.add("desc", t.get("desc"));
            o.add("cover", t.get("cover"));
            o.addProperty("video_count", works(s, t.get("id").getAsLong(), req.userId()).size());
            return o;
        });

        server.api("/v2/Topic/GetVideoList", req -> {
            StubState.get(s.topics, "id", req.num("topic_id"), "话题不存在");
            return SearchApi.page(req, works(s, req.num("topic_id"), req.userId()));
        });
    }

    /** The works of a topic that viewer may see, newest first. */
    private static List<Object> works(StubState s, long topicId, String viewer) {
        List<JsonObject> works = new ArrayList<>(s.works);
        works.sort((a, b) -> Long.compare(b.get("time").getAsLong(), a.get("time").getAsLong()));
        List<Object> found = new ArrayList<>();
        for (JsonObject w : works) {
            if (w.get("topic_id").getAsLong() == topicId && Views.visible(w, viewer)) {
                found.add(Views.work(s, w, viewer));
            }
        }
        return found;
    }
}
