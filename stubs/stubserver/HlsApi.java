package stubserver;

import com.google.gson.JsonObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Each work's video as an HLS stream. {@code /hls/<work id>/index.m3u8} is a VOD playlist of
 * 3-second segments covering the work's duration; {@code /hls/<work id>/seg_<n>.ts} is segment n:
 * whole 188-byte TS packets, their bytes made from the work, the segment and the packet, so every
 * segment differs; each one served is logged. A Range asks for part of a segment. Unknown works
 * and segments answer 404.
 * {@code /hls/<work id>/live.m3u8} is the work as a live stream: a window of the 3 latest
 * 1-second segments {@code live_<n>.ts}, n counting the seconds since the server class loaded.
 */
final class HlsApi {
    static final int SEGMENT_MS = 3000;
    private static final long LIVE_START = System.currentTimeMillis();

    private HlsApi() {
    }

    static void register(StubServer server) {
        server.raw("/hls/", exchange -> {
            String[] parts = exchange.getRequestURI().getPath().substring("/hls/".length()).split("/");
            JsonObject work;
            synchronized (server.state) {
                work = parts.length == 2 ? StubState.find(server.state.works, "id", parts[0]) : null;
            }
            if (work == null) {
                StubServer.send(exchange, 404, "text/plain", new byte[0]);
                return;
            }
            long id = work.get("id").getAsLong();
            int count = segmentCount(work.get("duration").getAsLong());
            if ("index.m3u8".equals(parts[1])) {
                StubServer.send(exchange, 200, "application/vnd.apple.mpegurl",
                        playlist(work.get("duration").getAsLong(), count).getBytes(StandardCharsets.UTF_8));
                return;
            }
            long live = (System.currentTimeMillis() - LIVE_START) / 1000;
            if ("live.m3u8".equals(parts[1])) {
                StringBuilder sb = new StringBuilder("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:1\n#EXT-X-MEDIA-SEQUENCE:" + live + "\n");
                for (long i = live; i < live + 3; i++) {
                    sb.append("#EXTINF:1.0,\nlive_").append(i).append(".ts\n");
                }
                StubServer.send(exchange, 200, "application/vnd.apple.mpegurl", sb.toString().getBytes(StandardCharsets.UTF_8));
                return;
            }
            if (parts[1].startsWith("live_") && parts[1].endsWith(".ts")) {
                int seq = Integer.parseInt(parts[1].substring(5, parts[1].length() - 3));
                if (seq <= live + 2) {
                    sendRange(exchange, segment(id, seq));
                } else {
                    StubServer.send(exchange, 404, "text/plain", new byte[0]);
                }
                return;
            }
            int n = -1;
            if (parts[1].startsWith("seg_") && parts[1].endsWith(".ts")) {
                try {
                    n = Integer.parseInt(parts[1].substring(4, parts[1].length() - 3));
                } catch (NumberFormatException ignored) {
                }
            }
            if (n < 0 || n >= count) {
                StubServer.send(exchange, 404, "text/plain", new byte[0]);
                return;
            }
            server.log("hls " + exchange.getRequestURI().getPath());
            sendRange(exchange, segment(id, n));
        });
    }

    static int segmentCount(long durationMs) {
        return (int) Math.max(1, (durationMs + SEGMENT_MS - 1) / SEGMENT_MS);
    }

    private static String playlist(long durationMs, int count) {
        StringBuilder sb = new StringBuilder("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:3\n#EXT-X-MEDIA-SEQUENCE:0\n");
        for (int i = 0; i < count; i++) {
            long ms = Math.min(SEGMENT_MS, durationMs - (long) i * SEGMENT_MS);
            sb.append("#EXTINF:").append(ms / 1000.0).append(",\nseg_").append(i).append(".ts\n");
        }
        return sb.append("#EXT-X-ENDLIST\n").toString();
    }

    /**
     * Segment n of a work: 40 to 99 packets, each starting with the TS sync byte.
     */
    static byte[] segment(long workId, int n) {
        int packets = 40 + (int) ((workId * 31 + n * 17L) % 60);
        byte[] b = new byte[packets * 188];
        for (int p = 0; p < packets; p++) {
            b[p * 188] = 0x47;
            for (int j = 1; j < 188; j++) {
                b[p * 188 + j] = (byte) (workId * 7 + n * 13 + p * 3 + j);
            }
        }
        return b;
    }

    private static void sendRange(com.sun.net.httpserver.HttpExchange exchange, byte[] body) throws IOException {
        String range = exchange.getRequestHeaders().getFirst("Range");
        if (range == null || !range.startsWith("bytes=")) {
            StubServer.send(exchange, 200, "video/mp2t", body);
            return;
        }
        String[] se = range.substring(6).split("-", 2);
        int first = se[0].isEmpty() ? Math.max(0, body.length - Integer.parseInt(se[1])) : Integer.parseInt(se[0]);
        int last = se[0].isEmpty() || se.length < 2 || se[1].isEmpty() ? body.length - 1 : Math.min(body.length - 1, Integer.parseInt(se[1]));
        if (first > last) {
            exchange.getResponseHeaders().set("Content-Range", "bytes */" + body.length);
            StubServer.send(exchange, 416, "text/plain", new byte[0]);
            return;
        }
        byte[] part = java.util.Arrays.copyOfRange(body, first, last + 1);
        exchange.getResponseHeaders().set("Content-Range", "bytes " + first + "-" + last + "/" + body.length);
        exchange.getResponseHeaders().set("Content-Type", "video/mp2t");
        exchange.sendResponseHeaders(206, part.length);
        try (java.io.OutputStream out = exchange.getResponseBody()) {
            out.write(part);
        }
    }
}
