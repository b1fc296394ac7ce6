package com.calbetra.m3u8Proxy;

import android.text.TextUtils;

import com.calbetra.ottsdkwrapper.CloudConfigWrapper;
import com.calbetra.ottsdkwrapper.FeatureFlags;

import java.util.Random;

/**
 * Polls every 10 s until startDelay has passed and the player is ready. It then runs fake sessions
 * until the deadline once and exits.
 */
final class DelayedSuperPeerStarter extends Thread {
    DelayedSuperPeerStarter(String threadName) {
        super(threadName);
    }

    @Override
    public void run() {
        while (true) {
            if (SuperPeerController.startDelay <= System.currentTimeMillis()
                    && FeatureFlags.PlayerFlags.isPlayerReady()) {
                // With P2P enabled, starts are staggered per device. The bucket count from cloud
                // config (default 60) is clamped to 10–200, and the device waits 5 s per step of
                // its bucket index, so index 7 waits 35 s. An empty device key picks a random
                // bucket.
                int batchSize = 10;
                if (ProxyP2pUtil.isP2pEnabled()) {
                    batchSize = CloudConfigWrapper.getIntConfig("proxy.pp2p.test.bucket", 60);
                    if (batchSize < 10) {
                        batchSize = 10;
                    } else if (batchSize > 200) {
                        batchSize = 200;
                    }
                    String deviceKey = "";
                    try {
                        deviceKey = anet.channel.util.m.a(AppContext.context);
                    } catch (Throwable e) {
                    }
                    final int deviceKeyInt;
                    if (!TextUtils.isEmpty(deviceKey)) {
                        deviceKeyInt = deviceKey.hashCode() % batchSize;
                    } else {
                        deviceKeyInt = new Random().nextInt(batchSize);
                    }
                    int index = deviceKeyInt;
                    while (--index >= 0) {
                        try {
                            Thread.sleep(5000);
                        } catch (Throwable e) {
                        }
                    }
                }
                // runFakeLive returning 0 means real playback interrupted it, so it is retried
                // every 10 s until the deadline. A return of 1 means it finished.
                while (SuperPeerController.startDelay + SuperPeerController.playDuration > System.currentTimeMillis()) {
                    final int ret = SuperPeerController.FakeLiveSession.runFakeLive();
                    if (ret != 0) { // 等待下次操作
                        break;
                    } else {
                        try {
                            Thread.sleep(10 * 1000);
                        } catch (Throwable e) {
                        }
                    }
                }
                // heartBeatThread and fakeLiveRunning are cleared on this thread. The join on the
                // old thread runs elsewhere, capped at 1 s.
                final Thread t = SuperPeerController.FakeLiveSession.heartBeatThread;
                SuperPeerController.FakeLiveSession.heartBeatThread = null;
                SuperPeerController.fakeLiveRunning = false;
                TaskExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            t.join(1000);
                        } catch (Throwable e) {}
                    }
                });
                break;
            } else {
                try {
                    Thread.sleep(10 * 1000);
                } catch (Throwable e) {
                }
            }
        }
    }
}
