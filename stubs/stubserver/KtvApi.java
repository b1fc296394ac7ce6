package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Singing and publishing: a song's detail and background movies, vocal repair, the pure vocal
 * pushed after a take, and publishing a work from uploaded files, which then stands in the lists.
 */
final class KtvApi {
    private KtvApi() {
    }

    static void register(StubServer server) {
        StubState s = server.state;
        List<JsonObject> pureVoices = new ArrayList<>();

        server.api("/v2/Song/GetSongDetail", req -> {
            JsonObject song = StubState.get(s.songs, "id", req.num("song_id"), "歌曲不存在");
            JsonObject bkg = bkgs(s, song, req.num("bkg_id", 0)).get(0);
            JsonObject o = new JsonObject();
            o.add("id", song.get("id"));
            o.add("title", song.get("title"));
            o.add("cover", song.get("cover"));
            o.add("bkgID", bkg.get("bkg_id"));
            o.add("uploaderName", bkg.get("uploader_name"));
            o.add("urlBgMovie", bkg.get("video_url"));
            o.add("lyricStartline", song.get("lyricStartLine"));
            o.addProperty("lyricEndTime", song.get("duration").getAsLong() / 1000);
            o.addProperty("blocked", song.has("blocked") ? song.get("blocked").getAsInt() : 0);
            o.add("urlOrigin", song.get("origin"));
            o.add("url_raw_accompany", song.get("accompany"));
            o.add("urlLyricTrc", song.get("lyric"));
            o.add("fullDuration", song.get("duration"));
            o.add("hotStartTime", song.get("hotStart"));
            o.add("hotEndTime", song.get("hotEnd"));
            o.addProperty("hotDuration", song.get("hotEnd").getAsLong() - song.get("hotStart").getAsLong());
            return o;
        });

        server.api("/v2/Song/GetBkgList", req -> {
            JsonObject song = StubState.get(s.songs, "id", req.num("song_id"), "歌曲不存在");
            JsonArray list = new JsonArray();
            bkgs(s, song, req.num("bkg_id", 0)).forEach(list::add);
            JsonObject o = new JsonObject();
            o.add("bkg_movie", list);
            return o;
        });

        // a song can be repaired when it has its original vocal to compare with
        server.api("/v2/Song/CanRepair", req -> {
            JsonObject song = StubState.get(s.songs, "id", req.num("song_id"), "歌曲不存在");
            boolean model = !song.get("origin").getAsString().isEmpty();
            return Map.of("can_repair", req.userId() == null ? 0 : 1, "has_model", model ? 1 : 0);
        });

        server.api("/v2/PureVoice/Upload", req -> {
            JsonObject voice = new JsonObject();
            voice.addProperty("wav_id", "wav" + (pureVoices.size() + 1));
            voice.addProperty("userId", req.requireUser());
            voice.add("songId", StubState.get(s.songs, "id", req.num("song_id"), "歌曲不存在").get("id"));
            voice.addProperty("fileId", req.str("file_id"));
            voice.addProperty("earphone", req.num("earphone", 0));
            voice.addProperty("pureVoiceTime", req.num("pure_voice_time", 0));
            pureVoices.add(voice);
            return Map.of("wav_id", voice.get("wav_id").getAsString());
        });

        server.api("/v2/PureVoice/Repair", req -> {
            JsonObject voice = StubState.get(pureVoices, "wav_id", req.str("wav_id"), "干声不存在");
            if (!voice.get("userId").getAsString().equals(req.requireUser())
                    || voice.get("songId").getAsLong() != req.num("song_id")) {
                throw new StubServer.Fail("1", "干声不存在");
            }
            voice.addProperty("repair", true);
            return Map.of();
        });

        server.api("/v2/PureVoice/Push", req -> {
            JsonObject push = new JsonObject();
            push.addProperty("userId", req.requireUser());
            for (String key : new String[]{"tags", "duration", "must_join", "venue_id", "song_id", "feature_audio_id", "selected_audio_id"}) {
                push.addProperty(key, req.str(key, ""));
            }
            pureVoices.add(push);
            return Map.of();
        });

        // song_id, name, is_private, open_duet, topic (a topic's title), audio, video, cover (the
        // ids or URLs that /v2/Upload/File gave), duration (ms), bkg_id
        server.api("/v2/UserVideo/Publish", req -> {
            String me = req.requireUser();
            JsonObject song = StubState.get(s.songs, "id", req.num("song_id"), "歌曲不存在");
            JsonObject topic = StubState.find(s.topics, "title", req.str("topic", ""));
            JsonObject work = new JsonObject();
            work.addProperty("id", StubState.nextId(s.works, "id"));
            work.addProperty("user_id", Long.parseLong(me));
            work.add("song_id", song.get("id"));
            work.addProperty("user_video_name", req.str("name", ""));
            work.addProperty("cover", uploaded(s, req.str("cover", ""), song.get("cover").getAsString()));
            work.addProperty("video_url", uploaded(s, req.str("video", ""), ""));
            work.addProperty("audio_url", uploaded(s, req.str("audio"), ""));
            work.addProperty("duration", req.num("duration", song.get("duration").getAsLong()));
            work.addProperty("audio_only", work.get("video_url").getAsString().isEmpty() ? 1 : 0);
            work.addProperty("isPrivate", req.num("is_private", 0) == 0 ? 0 : 1);
            work.addProperty("isChorus", req.num("open_duet", 0) == 0 ? 0 : 2);
            work.add("topic_id", topic == null ? new com.google.gson.JsonPrimitive(0) : topic.get("id"));
            work.addProperty("bkg_id", req.num("bkg_id", 0));
            work.addProperty("playedCount", 0);
            work.addProperty("sharedCount", 0);
            work.addProperty("time", System.currentTimeMillis());
            s.works.add(work);
            return Views.work(s, work, me);
        });
    }

    /** The song's background movies, the one of {@code first} (if the song has it) ahead. */
    private static List<JsonObject> bkgs(StubState s, JsonObject song, long first) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonElement id : song.getAsJsonArray("bkgIds")) {
            JsonObject bkg = StubState.find(s.bkgs, "bkg_id", id.getAsLong());
            if (bkg != null) {
                list.add(id.getAsLong() == first ? 0 : list.size(), bkg);
            }
        }
        return list;
    }

    /** "/files/<id>" of an uploaded file given by id or URL; {@code def} when none is given. */
    private static String uploaded(StubState s, String ref, String def) {
        if (ref.isEmpty()) {
            return def;
        }
        String id = ref.substring(ref.lastIndexOf('/') + 1);
        if (!s.uploads.containsKey(id)) {
            throw new StubServer.Fail("1", "文件未上传 " + id);
        }
        return "/files/" + id;
    }
}
