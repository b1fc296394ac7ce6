package com.sl.whale.ktv

import android.Manifest
import android.os.Looper
import com.facebook.soloader.SoLoader
import com.sl.whale.api.ApiClient
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import stubserver.StubServer
import java.time.Duration

/**
 * What the karaoke screens' tests start from: the app pointed at the stand-in server, the microphone and storage
 * allowed, and Robolectric's media player playing any background movie for a minute.
 */
fun setUpKtv() {
    ApiClient.setBaseUrl(StubServer.shared().url())
    SoLoader.setInTestMode()
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE)
    ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(60000, 0) }
}

/** Runs the main looper beside the background work until [done] holds, for at most [seconds]. */
fun idleUntil(seconds: Int = 20, done: () -> Boolean) {
    val deadline = System.currentTimeMillis() + seconds * 1000
    while (!done() && System.currentTimeMillis() < deadline) {
        Thread.sleep(20)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
    }
}
