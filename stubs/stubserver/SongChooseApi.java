package stubserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Song choosing: the hot songs (most sung first), the recommended songs, and a topic's songs, a
 * page at a time (pages from 1).
 */
final class SongChooseApi {
    private SongChooseApi() {
    }

    static void register(StubServer server) {
        StubState s = server.state;

        server.api("/v2/Song/GetHotList", req -> {
            List<JsonObject> songs = new ArrayList<>();
            for (JsonObject song : s.songs) {
                songs.add(Views.song(s, song));
            }
            songs.sort((a, b) -> Long.compare(b.get("video_count").getAsLong(), a.get("video_count").getAsLong()));
            return Map.of("song_list", SearchApi.page(req, new ArrayList<>(songs)));
        });

        server.api("/v2/Song/GetRecommendList", req -> {
            List<Object> songs = new ArrayList<>();
            for (JsonObject song : s.songs) {
                if (song.get("recommend").getAsBoolean()) {
                    songs.add(Views.song(s, song));
                }
            }
            return Map.of("song_list", SearchApi.page(req, songs));
        });

        server.api("/v2/Topic/GetSongList", req -> {
            JsonObject topic = StubState.get(s.topics, "id", req.num("topic_id"), "话题不存在");
            List<Object> songs = new ArrayList<>();
            for (JsonElement id : topic.getAsJsonArray("songIds")) {
                JsonObject song = StubState.find(s.songs, "id", id.getAsLong());
                if (song != null) {
                    songs.add(Views.song(s, song));
                }
            }
            return Map.of("song_list", SearchApi.page(req, songs));
        });
    }
}
