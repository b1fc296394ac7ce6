package stubserver;

import com.google.gson.JsonObject;

/**
 * How the state's entities appear in answers, as seen by the requesting user: the fields the
 * app's response beans read, the derived ones (names, counts, like and follow state) computed
 * from the state.
 */
public final class Views {
    private Views() {
    }

    /** A user as the login and profile answers give it. */
    public static JsonObject user(StubState state, JsonObject user, String viewer) {
        String id = user.get("userid").getAsString();
        JsonObject o = new JsonObject();
        o.addProperty("userid", id);
        o.addProperty("name", user.get("name").getAsString());
        o.addProperty("headFile", user.get("headFile").getAsString());
        o.addProperty("level", user.get("level").getAsString());
        o.addProperty("desc", user.get("desc").getAsString());
        int follows = 0;
        int fans = 0;
        for (String f : state.follows) {
            follows += f.startsWith(id + ">") ? 1 : 0;
            fans += f.endsWith(">" + id) ? 1 : 0;
        }
        o.addProperty("followCount", follows);
        o.addProperty("fansCount", fans);
        o.addProperty("isFollowed", state.isFollowing(viewer, id));
        return o;
    }

    /** Whether {@code viewer} may see {@code work}: public ones, and their own private ones. */
    public static boolean visible(JsonObject work, String viewer) {
        return work.get("isPrivate").getAsLong() == 0 || work.get("user_id").getAsString().equals(viewer);
    }

    /** A work in the form of the app's UserWorkResp. */
    public static JsonObject work(StubState state, JsonObject work, String viewer) {
        JsonObject o = work.deepCopy();
        long id = work.get("id").getAsLong();
        JsonObject user = StubState.find(state.users, "userid", work.get("user_id").getAsString());
        JsonObject song = StubState.find(state.songs, "id", work.get("song_id").getAsLong());
        o.addProperty("user_name", user == null ? "" : user.get("name").getAsString());
        o.addProperty("user_head_url", user == null ? "" : user.get("headFile").getAsString());
        o.addProperty("song_title", song == null ? "" : song.get("title").getAsString());
        o.addProperty("lyricTrc", song == null ? "" : song.get("lyric").getAsString());
        o.addProperty("song_deleted", song == null ? 1 : 0);
        o.addProperty("first_frame", work.get("cover").getAsString());
        o.addProperty("need_lyric", 1);
        o.addProperty("beginTime", work.has("beginTime") ? work.get("beginTime").getAsLong() : 0);
        o.addProperty("endTime", work.has("endTime") ? work.get("endTime").getAsLong() : work.get("duration").getAsLong());
        o.addProperty("lyric_starttime", song == null ? 0 : song.get("lyricStartTime").getAsLong());
        o.addProperty("thumbupCount", state.thumbupCount(id));
        o.addProperty("isThumbup", state.isThumbup(viewer, id));
        o.addProperty("isConcerned", state.isFollowing(viewer, work.get("user_id").getAsString()));
        o.addProperty("duetAvailable", work.get("isChorus").getAsInt() == 2
                && (!work.has("userSetIsChorusBan") || work.get("userSetIsChorusBan").getAsInt() == 0));
        if (!work.has("chorusInfo")) {
            o.addProperty("chorusInfo", "");
        }
        int comments = 0;
        for (JsonObject c : state.comments) {
            comments += c.get("workId").getAsLong() == id ? 1 : 0;
        }
        o.addProperty("commentCount", comments);
        JsonObject topic = StubState.find(state.topics, "id", work.get("topic_id").getAsLong());
        if (topic != null) {
            JsonObject t = new JsonObject();
            t.addProperty("id", topic.get("id").getAsLong());
            t.addProperty("title", topic.get("title").getAsString());
            t.addProperty("type", topic.get("type").getAsInt());
            o.add("topic", t);
        }
        return o;
    }

    /** A song in the form of the app's song list items: cover, singer, how often sung, its background movies. */
    public static JsonObject song(StubState state, JsonObject song) {
        long id = song.get("id").getAsLong();
        JsonObject o = new JsonObject();
        o.addProperty("id", id);
        o.add("title", song.get("title"));
        o.add("artist", song.get("artist"));
        o.add("cover_url", song.get("cover"));
        long sung = song.get("singCount").getAsLong();
        for (JsonObject w : state.works) {
            sung += w.get("song_id").getAsLong() == id ? 1 : 0;
        }
        o.addProperty("video_count", sung);
        o.addProperty("beautify_flag", song.get("origin").getAsString().isEmpty() ? 0 : 1);
        com.google.gson.JsonArray bkgs = new com.google.gson.JsonArray();
        for (com.google.gson.JsonElement bkgId : song.getAsJsonArray("bkgIds")) {
            JsonObject bkg = StubState.find(state.bkgs, "bkg_id", bkgId.getAsLong());
            if (bkg != null) {
                bkgs.add(bkg);
            }
        }
        o.add("bkg_movie", bkgs);
        o.addProperty("trace_id", "");
        o.addProperty("bucket", "");
        return o;
    }
}
