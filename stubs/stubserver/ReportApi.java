package stubserver;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Song reports: a song (which must exist), a reason and the page it came from; each report gets an
 * id.
 */
final class ReportApi {
    private ReportApi() {
    }

    static void register(StubServer server) {
        StubState s = server.state;
        List<JsonObject> reports = new ArrayList<>();

        server.api("/v2/Song/Report", req -> {
            JsonObject report = new JsonObject();
            report.add("songId", StubState.get(s.songs, "id", req.num("song_id"), "歌曲不存在").get("id"));
            report.addProperty("reason", req.str("reason"));
            report.addProperty("refer", req.str("refer", ""));
            synchronized (reports) {
                report.addProperty("id", reports.size() + 1);
                reports.add(report);
            }
            req.server().log("report song " + report.get("songId") + ": " + report.get("reason").getAsString());
            JsonObject o = new JsonObject();
            o.add("id", report.get("id"));
            return o;
        });
    }
}
