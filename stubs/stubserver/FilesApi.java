package stubserver;

import com.google.gson.JsonObject;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import javax.imageio.ImageIO;

/**
 * {@code /v2/Upload/File?type=<kind>&name=<file name>} takes a file as the request body and answers
 * its id and URL. {@code /files/<name>}: the media the state names. Uploaded files come back as
 * they were sent;
 * lyric files are the text files beside this class; images, audio and video are made from the
 * name: a solid image in a colour of its own, a silent MP3 as long as its song or work, a bare
 * MP4 box.
 */
final class FilesApi {
    private FilesApi() {
    }

    static void register(StubServer server) {
        server.api("/v2/Upload/File", req -> {
            String name = req.str("name", "file");
            int dot = name.lastIndexOf('.');
            String id = "up_" + (server.state.uploads.size() + 1) + (dot < 0 ? "" : name.substring(dot));
            if (req.body().length == 0) {
                throw new StubServer.Fail("1", "文件为空");
            }
            server.state.uploads.put(id, req.body());
            req.server().log("upload " + req.str("type", "") + " " + name + " -> " + id + " (" + req.body().length + " bytes)");
            return java.util.Map.of("id", id, "url", "/files/" + id);
        });
        server.raw("/files/", exchange -> {
            String name = exchange.getRequestURI().getPath().substring("/files/".length());
            byte[] bytes;
            synchronized (server.state) {
                bytes = server.state.uploads.get(name);
                if (bytes == null && server.state.mentions("/files/" + name)) {
                    bytes = make(server.state, name);
                }
            }
            if (bytes == null) {
                StubServer.send(exchange, 404, "text/plain", new byte[0]);
            } else {
                StubServer.send(exchange, 200, "application/octet-stream", bytes);
            }
        });
    }

    private static byte[] make(StubState state, String name) throws IOException {
        try (InputStream in = FilesApi.class.getResourceAsStream("files/" + name)) {
            if (in != null) {
                return StubServer.readAll(in);
            }
        }
        if (name.endsWith(".png") || name.endsWith(".jpg")) {
            BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
            Color color = Color.getHSBColor((name.hashCode() & 0xff) / 255f, 0.5f, 0.8f);
            for (int x = 0; x < 64; x++) {
                for (int y = 0; y < 64; y++) {
                    image.setRGB(x, y, color.getRGB());
                }
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(image, name.endsWith(".png") ? "png" : "jpg", out);
            return out.toByteArray();
        }
        if (name.endsWith(".mp3")) {
            return silentMp3(durationOf(state, "/files/" + name));
        }
        if (name.endsWith(".mp4")) {
            return ("\0\0\0\u0014ftypisom\0\0\u0002\0isom\0\0\0\u0008free").getBytes(StandardCharsets.ISO_8859_1);
        }
        return null;
    }

    /** The duration in ms of the song or work that names {@code url}; 5 s if none does. */
    private static long durationOf(StubState state, String url) {
        for (JsonObject o : state.songs) {
            if (o.toString().contains("\"" + url + "\"")) {
                return o.get("duration").getAsLong();
            }
        }
        for (JsonObject o : state.works) {
            if (o.toString().contains("\"" + url + "\"")) {
                return o.get("duration").getAsLong();
            }
        }
        return 5000;
    }

    /**
     * MPEG-1 Layer III frames, 44.1 kHz, 32 kbit/s, mono, with empty side information: each
     * decodes to 1152 samples of silence.
     */
    static byte[] silentMp3(long durationMs) {
        int frameSize = 144 * 32000 / 44100;
        int frames = (int) Math.ceil(durationMs * 44.1 / 1152);
        byte[] out = new byte[frames * frameSize];
        for (int i = 0; i < frames; i++) {
            int at = i * frameSize;
            out[at] = (byte) 0xFF;
            out[at + 1] = (byte) 0xFB;
            out[at + 2] = (byte) 0x10;
            out[at + 3] = (byte) 0xC0;
        }
        return out;
    }
}
