package com.calbetra.drm.irdeto;

import com.calbetra.drm.base.DrmBase;
import com.calbetra.m3u8Proxy.AppContext;
import com.calbetra.m3u8Proxy.PUtils.CommonUtils;
import com.calbetra.m3u8Proxy.ProxyErrorReporter;
import com.calbetra.m3u8Proxy.ProxyServer;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.util.HashMap;

import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class DrmWrapperTest {
    // The origin under a name: a source URL on 127.0.0.1 counts as already proxied. Each stream
    // here has a URL of its own, so that its playlist is fetched anew.
    private final String origin = StubServer.shared().url().replace("127.0.0.1", "localhost");

    @Before
    public void startProxy() throws Exception {
        if (ProxyErrorReporter.proxyAddress == null) {
            // The proxy's port is a setting: a free one, so that no other proxy on this machine
            // answers in its place.
            try (ServerSocket free = new ServerSocket(0)) {
                AppContext.proxyPort = free.getLocalPort();
            }
        }
        ProxyServer.getInstance().init(RuntimeEnvironment.getApplication());
        long deadline = System.currentTimeMillis() + 10000;
        while (ProxyErrorReporter.proxyAddress == null && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
        }
    }

    /**
     * Maps the stream as the player does, and plays its playlist.
     */
    private static String play(String url, HashMap<String, String> extras) throws Exception {
        String local = ProxyServer.getInstance().getProxyUrl(url, true, extras, false, false);
        HttpURLConnection connection = (HttpURLConnection) new URL(local).openConnection();
        assertEquals(200, connection.getResponseCode());
        try (InputStream in = connection.getInputStream()) {
            in.readAllBytes();
        }
        return local;
    }

    private static void waitFor(DrmBase drm, String key, boolean present) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10000;
        while (drm.hasSession(key) != present && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
        }
    }

    @Test
    public void aStreamWithDrmExtrasOpensASessionWithItsKeyUntilItIsDestroyed() throws Exception {
        HashMap<String, String> extras = new HashMap<>();
        extras.put("source drm key", "drm-key-1");
        extras.put("source drm Type", DrmWrapper.TYPE_ALI);
        play(origin + "hls/1/index.m3u8?vid=1&type=hd&case=drm", extras);

        DrmBase drm = DrmWrapper.getInstance().getDrm(DrmWrapper.TYPE_ALI);
        waitFor(drm, "drm-key-1", true);
        assertTrue(drm.hasSession("drm-key-1"));
        assertNotEquals(0, drm.updateSession("drm-key-1").getHandle());

        ProxyServer.getInstance().destroyDrmSession("drm-key-1");
        waitFor(drm, "drm-key-1", false);
        assertFalse(drm.hasSession("drm-key-1"));
    }

    @Test
    public void anIrdetoStreamStartsTheEngineOnItsCopiedConfigAndOpensTheSessionOfItsPlaylistsKey() throws Exception {
        // An origin whose playlist carries its key, as the irdeto streams do.
        HttpServer keyed = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        byte[] playlist = ("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:3\n"
                + "#EXT-X-KEY:METHOD=AES-128,URI=\"irdeto-ecm-1\"\n#EXTINF:3.0,\nseg_0.ts\n#EXT-X-ENDLIST\n").getBytes();
        keyed.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, playlist.length);
            try (OutputStream body = exchange.getResponseBody()) {
                body.write(playlist);
            }
        });
        keyed.start();
        try {
            HashMap<String, String> extras = new HashMap<>();
            extras.put("source drm key", "irdeto-key");
            extras.put("source drm Type", DrmWrapper.TYPE_IRDETO);
            play("http://localhost:" + keyed.getAddress().getPort() + "/irdeto/index.m3u8?vid=4", extras);

            DrmBase drm = DrmWrapper.getInstance().getDrm(DrmWrapper.TYPE_IRDETO);
            waitFor(drm, "irdeto-ecm-1", true);
            assertNotEquals(0, drm.updateSession("irdeto-ecm-1").getHandle());
        } finally {
            keyed.stop(0);
        }
    }

    @Test
    public void anIrdetoSessionCreatedTwiceIsGoneOnceItIsDestroyed() {
        ChinaDrm drm = ChinaDrm.getInstance(RuntimeEnvironment.getApplication());
        drm.startupDrm();
        // The first session is the main one, which is never destroyed; the second is kept apart.
        drm.createSession("irdeto-ecm-main");
        drm.createSession("irdeto-ecm-2");
        drm.createSession("irdeto-ecm-2");
        assertTrue(drm.hasSession("irdeto-ecm-2"));

        drm.destroySession("irdeto-ecm-2");
        assertFalse(drm.hasSession("irdeto-ecm-2"));
    }

    @Test
    public void aStreamWithoutDrmOrOfAnUnknownDrmTypeOpensNone() throws Exception {
        String plain = origin + "hls/2/index.m3u8?vid=2&type=hd&case=plain";
        play(plain, new HashMap<>());
        assertFalse(DrmWrapper.getInstance().containsTypeKey(CommonUtils.getDrmTypeKey(plain)));

        HashMap<String, String> extras = new HashMap<>();
        extras.put("source drm key", "drm-key-3");
        extras.put("source drm Type", "9");
        String unknown = origin + "hls/3/index.m3u8?vid=3&type=hd&case=unknown";
        play(unknown, extras);
        assertNull(DrmWrapper.getInstance().getDrm("9"));
        assertFalse(DrmWrapper.getInstance().containsTypeKey(CommonUtils.getDrmTypeKey(unknown)));
    }
}
