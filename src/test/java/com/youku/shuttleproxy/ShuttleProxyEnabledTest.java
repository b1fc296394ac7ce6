package com.youku.shuttleproxy;

import android.app.Activity;
import android.os.Environment;
import android.os.Looper;

import com.calbetra.m3u8Proxy.AppContext;
import com.calbetra.m3u8Proxy.ProxyErrorReporter;
import com.calbetra.m3u8Proxy.dao.P2PCacheDao;
import com.calbetra.p2p.OttP2PRemote;
import com.google.gson.JsonObject;
import com.selvanix.music.videoplayer.context.PlayerContextFactory;
import com.youku.playerservice.BasePlayerImpl;
import com.youku.playerservice.PlayVideoInfo;
import com.youku.playerservice.Player;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowStatFs;

import java.io.InputStream;
import java.net.ServerSocket;
import java.net.URL;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import mtopsdk.mtop.intf.Mtop;
import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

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

    private static void until(BooleanSupplier condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }

    @Before
    public void switchOn() throws Exception {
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
    }

    @Test
    public void switchedOnByItsConfigTheShuttleStartsTheProxyAndRewritesThePlayersUrls() throws Exception {
        // The origin under a name: a source URL on 127.0.0.1 counts as already proxied.
        String m3u8 = StubServer.shared().url().replace("127.0.0.1", "localhost") + "hls/3/index.m3u8?vid=3&type=hd";
        String url = ShuttleProxy.getProxyUrl((BasePlayerImpl) null, new ShuttleProxy.ProxyUrlParams.Builder(m3u8).build());

        assertTrue(url, url.startsWith("http://127.0.0.1:" + AppContext.proxyPort + "/") && url.endsWith("&disable_netcache"));
        assertTrue(new String(read(url)).contains("#EXTINF"));
    }

    @Test
    public void thePlayersSeekAndStopReachTheProxy() throws Exception {
        // A hot video of 20 segments: a 60-second work, the most played.
        StubServer server = StubServer.shared();
        Mtop.setBaseUrl(server.url());
        JsonObject work = server.state.works.get(0).deepCopy();
        work.addProperty("id", 98);
        work.addProperty("duration", 60000);
        work.addProperty("playedCount", 100000);
        synchronized (server.state) {
            server.state.works.add(work);
        }
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 100));
        // A disk with room, where the P2P cache saves what it fetches.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 16 * 1024 * 1024, 8 * 1024 * 1024, 8 * 1024 * 1024);
        // Robolectric's media player reads nothing from the proxy: the shuttle's speed limit keeps
        // the proxy a few segments ahead instead of fetching the whole stream at once.
        ShuttleProxy.setSpeedMultiplier(true, 0.1f);
        try {
            Player player = new PlayerContextFactory().create(Robolectric.buildActivity(Activity.class).setup().get()).getPlayer();
            PlayVideoInfo info = new PlayVideoInfo("98");
            info.setUrl(server.url().replace("127.0.0.1", "localhost") + "hls/98/index.m3u8?vid=98&type=hd");
            info.setPlayDirectly(true);
            int played = server.logLines().size();
            player.playVideo(info);
            // The first play of the day fetches the hot list; the replay plays a hot video.
            until(() -> "98".equals(P2PCacheDao.getBean("98").videoId) && served(server, played).contains("hls /hls/98/seg_2.ts"));
            int replayed = server.logLines().size();
            player.replay();
            until(() -> player.getCurrentState() == 6 && served(server, replayed).contains("hls /hls/98/seg_2.ts"));

            int seeked = server.logLines().size();
            player.seekTo(45000);
            // the segment after it asked for: the one at 45 s is whole, saved in the P2P cache
            until(() -> served(server, seeked).size() > 1);
            assertEquals("hls /hls/98/seg_15.ts", served(server, seeked).get(0));

            player.stop();
            until(() -> OttP2PRemote.getInstance().getPeerMgrs().stream()
                    .anyMatch(peer -> peer.published.stream().anyMatch(key -> key.startsWith("98_hd_") && key.endsWith("_15"))));
        } finally {
            ShuttleProxy.setSpeedMultiplier(false, 1f);
            synchronized (server.state) {
                server.state.works.remove(work);
            }
        }
    }

    /** The segments the origin served since the log had that many lines. */
    private static List<String> served(StubServer server, int from) {
        List<String> lines = server.logLines();
        return lines.subList(from, lines.size()).stream().filter(line -> line.startsWith("hls ")).collect(Collectors.toList());
    }
}
