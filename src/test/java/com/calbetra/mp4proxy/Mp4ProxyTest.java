package com.calbetra.mp4proxy;

import android.net.Uri;

import com.calbetra.m3u8Proxy.AppContext;
import com.calbetra.m3u8Proxy.ProxyErrorReporter;
import com.calbetra.m3u8Proxy.ProxyServer;
import com.sun.net.httpserver.HttpServer;
import com.youku.shuttleproxy.mp4cache.C;
import com.youku.shuttleproxy.mp4cache.offline.DownloadManager;
import com.youku.shuttleproxy.mp4cache.upstream.DataSpec;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Random;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

@RunWith(RobolectricTestRunner.class)
public class Mp4ProxyTest {
    private final byte[] played = new byte[600_000];
    private final byte[] preloaded = new byte[300_000];
    private final AtomicInteger brokenAnswers = new AtomicInteger();
    private HttpServer origin;

    @Before
    public void start() throws Exception {
        new Random(7).nextBytes(played);
        new Random(8).nextBytes(preloaded);
        origin = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The origin answers ranges, as a CDN does.
        origin.createContext("/", exchange -> {
            byte[] file = exchange.getRequestURI().getPath().endsWith("played.mp4") ? played : preloaded;
            // The first answer for a broken file stops a third of the way in; later ones fail.
            if (exchange.getRequestURI().getPath().endsWith("broken.mp4")) {
                if (brokenAnswers.getAndIncrement() > 0) {
                    exchange.sendResponseHeaders(500, -1);
                } else {
                    exchange.sendResponseHeaders(200, file.length);
                    exchange.getResponseBody().write(file, 0, file.length / 3);
                }
                exchange.close();
                return;
            }
            String range = exchange.getRequestHeaders().getFirst("Range");
            // An origin that sends no length streams its body in chunks, and gives no range's
            // bounds either.
            boolean unsized = exchange.getRequestURI().getPath().endsWith("unsized.mp4");
            int first = 0;
            int last = file.length - 1;
            if (range != null) {
                String[] bounds = range.substring("bytes=".length()).split("-", -1);
                first = Integer.parseInt(bounds[0]);
                if (!bounds[1].isEmpty()) {
                    last = Math.min(last, Integer.parseInt(bounds[1]));
                }
                if (!unsized) {
                    exchange.getResponseHeaders().add("Content-Range", "bytes " + first + "-" + last + "/" + file.length);
                }
            }
            exchange.sendResponseHeaders(range == null ? 200 : 206, unsized ? 0 : last - first + 1);
            try (OutputStream body = exchange.getResponseBody()) {
                body.write(file, first, last - first + 1);
            } catch (IOException ignored) {
            }
        });
        origin.start();
        if (ProxyErrorReporter.proxyAddress == null) {
            // The proxy's port is a setting: a free one, so that no other proxy on this machine
            // answers in its place.
            try (ServerSocket free = new ServerSocket(0)) {
                AppContext.proxyPort = free.getLocalPort();
            }
        }
        // As start-up does: the shuttle proxy starts the proxy through ProxyServer.
        ProxyServer.getInstance().init(RuntimeEnvironment.getApplication());
        long deadline = System.currentTimeMillis() + 10000;
        while ((ProxyErrorReporter.proxyAddress == null || Mp4CacheManager.getInstance().getDownloadManager() == null)
                && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
        }
    }

    @After
    public void stop() {
        origin.stop(0);
    }

    private static byte[] get(String url, String range, int expectedCode) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setReadTimeout(20000);
        if (range != null) {
            connection.setRequestProperty("Range", range);
        }
        assertEquals(expectedCode, connection.getResponseCode());
        try (InputStream in = connection.getInputStream()) {
            return in.readAllBytes();
        }
    }

    @Test
    public void anMp4WhoseOriginSendsNoLengthIsReadWhole() throws Exception {
        AliYkStatsDataSource source = new AliYkStatsDataSource();
        source.open(new DataSpec(Uri.parse("http://localhost:" + origin.getAddress().getPort() + "/v/unsized.mp4?vid=9"), 0, C.LENGTH_UNSET, null));
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = source.read(buffer, 0, buffer.length)) > 0; ) {
            body.write(buffer, 0, n);
        }
        source.close();
        assertArrayEquals(preloaded, body.toByteArray());
    }

    @Test
    public void anMp4WhoseOriginBreaksOffAndThenFailsEndsInAnError() throws Exception {
        AliYkStatsDataSource source = new AliYkStatsDataSource();
        source.open(new DataSpec(Uri.parse("http://localhost:" + origin.getAddress().getPort() + "/v/broken.mp4?vid=10"), 0, C.LENGTH_UNSET, null));
        byte[] buffer = new byte[8192];
        long read = 0;
        try {
            for (int n; (n = source.read(buffer, 0, buffer.length)) > 0; ) {
                read += n;
            }
            fail("ended after " + read + " bytes as if the file were whole");
        } catch (IOException expected) {
        } finally {
            source.close();
        }
    }

    @Test
    public void aRangeOfAnMp4WhoseOriginSendsNoLengthIsAnsweredAsPartial() throws Exception {
        String url = "http://localhost:" + origin.getAddress().getPort() + "/v/unsized.mp4?vid=11&duration=5";
        String local = ProxyServer.getInstance().getProxyUrl(url, true, new HashMap<>(), false, false);
        assertArrayEquals(Arrays.copyOfRange(preloaded, 100_000, preloaded.length), get(local, "bytes=100000-", 206));
    }

    @Test
    public void anMp4PlaysThroughTheProxyAndAgainFromTheCacheWithoutTheOrigin() throws Exception {
        String base = "http://localhost:" + origin.getAddress().getPort() + "/v/";
        String url = base + "played.mp4?vid=7&duration=10";
        String local = ProxyServer.getInstance().getProxyUrl(url, true, new HashMap<>(), false, false);
        assertTrue(local, local.startsWith("http://127.0.0.1:") && local.contains("&mp4_proxy_key="));

        assertArrayEquals(Arrays.copyOfRange(played, 0, 100_000), get(local, "bytes=0-99999", 206));
        assertArrayEquals(Arrays.copyOfRange(played, 100_000, played.length), get(local, "bytes=100000-", 206));

        // A preload has the download manager put the start of another MP4, here all of it, into
        // the disk cache.
        String next = base + "preloaded.mp4?vid=8&duration=5";
        String nextLocal = ProxyServer.getInstance().startPreload(next, new HashMap<>(), true);
        DownloadManager.TaskState task = null;
        long deadline = System.currentTimeMillis() + 30000;
        while ((task == null || task.state != DownloadManager.TaskState.STATE_COMPLETED) && System.currentTimeMillis() < deadline) {
            Thread.sleep(50);
            for (DownloadManager.TaskState state : Mp4CacheManager.getInstance().getDownloadManager().getAllTaskStates()) {
                if (state.action.uri.toString().equals(next)) {
                    task = state;
                }
            }
        }
        assertEquals(String.valueOf(task.error), DownloadManager.TaskState.STATE_COMPLETED, task.state);
        assertEquals(preloaded.length, task.downloadedBytes);

        // What was played ends up whole in the disk cache too, by the prefetch or by the download
        // that playing it started.
        String key = C.getMediaKey(url);
        deadline = System.currentTimeMillis() + 30000;
        while (Mp4CacheManager.getInstance().getCachedLength(key) < played.length && System.currentTimeMillis() < deadline) {
            Thread.sleep(50);
        }
        ProxyServer.getInstance().stopServer(url);
        origin.stop(0);
        assertArrayEquals(played, get(local, null, 200));
        assertArrayEquals(Arrays.copyOfRange(played, played.length - 1000, played.length), get(local, "bytes=-1000", 206));
        assertArrayEquals(preloaded, get(nextLocal, null, 200));
    }
}
