package com.youku.shuttleproxy;

import com.calbetra.m3u8Proxy.AppContext;
import com.calbetra.m3u8Proxy.ProxyErrorReporter;
import com.youku.playerservice.BasePlayerImpl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.InputStream;
import java.net.ServerSocket;
import java.net.URL;
import java.util.HashMap;

import stubserver.StubServer;

import static org.junit.Assert.assertTrue;

/**
 * The shuttle reads its switches once a process, so this test runs in the sandbox (the
 * instrumentation config) of the player's tests that play through the shuttle, not in the one of
 * the tests that play with it off.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.youku.shuttleproxy")
public class ShuttleProxyEnabledTest {

    private static byte[] read(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            return in.readAllBytes();
        }
    }

    @Test
    public void switchedOnByItsConfigTheShuttleStartsTheProxyAndRewritesThePlayersUrls() throws Exception {
        HashMap<String, String> config = new HashMap<>();
        config.put("enable_shuttle", "1");
        ShuttleProxy.setOrangeProxy((nameSpace, key, defaultValue) ->
                "shuttle_config".equals(nameSpace) && config.containsKey(key) ? config.get(key) : defaultValue);
        if (ProxyErrorReporter.proxyAddress == null) {
            // The proxy's port is a setting: a free one, so that no other proxy on this machine
            // answers in its place.
            try (ServerSocket free = new ServerSocket(0)) {
                AppContext.proxyPort = free.getLocalPort();
            }
        }
        ShuttleProxy.init(RuntimeEnvironment.getApplication());
        long deadline = System.currentTimeMillis() + 10000;
        while (ProxyErrorReporter.proxyAddress == null && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
        }

        // The origin under a name: a source URL on 127.0.0.1 counts as already proxied.
        String m3u8 = StubServer.shared().url().replace("127.0.0.1", "localhost") + "hls/3/index.m3u8?vid=3&type=hd";
        String url = ShuttleProxy.getProxyUrl((BasePlayerImpl) null, new ShuttleProxy.ProxyUrlParams.Builder(m3u8).build());

        assertTrue(url, url.startsWith("http://127.0.0.1:" + AppContext.proxyPort + "/") && url.endsWith("&disable_netcache"));
        assertTrue(new String(read(url)).contains("#EXTINF"));
    }
}
