package com.youku.shuttleproxy;

import com.youku.playerservice.BasePlayerImpl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

@RunWith(RobolectricTestRunner.class)
public class ShuttleProxyTest {

    @Test
    public void switchedOffByDefaultTheShuttleLeavesThePlayersUrls() {
        assertFalse(ShuttleProxy.checkIfEnabled());
        for (String url : new String[]{"http://localhost/v/1.mp4?vid=1", "http://localhost/hls/1/index.m3u8?vid=1"}) {
            assertEquals(url, ShuttleProxy.getProxyUrl((BasePlayerImpl) null, new ShuttleProxy.ProxyUrlParams.Builder(url).build()));
        }
    }
}
