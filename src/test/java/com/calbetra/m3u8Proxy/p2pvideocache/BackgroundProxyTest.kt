package com.calbetra.m3u8Proxy.p2pvideocache

import android.content.ComponentName
import android.content.Intent
import android.net.Uri
import android.os.IBinder
import android.os.Looper
import com.calbetra.m3u8Proxy.AppContext
import com.calbetra.p2p.OttP2PRemote
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BackgroundProxyTest {
    @Test
    fun theServiceRunsInItsOwnProcessAndTakesTheHelpersThreeCalls() {
        val app = RuntimeEnvironment.getApplication()
        val component = ComponentName(app, BackgroundProxyService::class.java)
        assertEquals(app.packageName + ":bgproxy", app.packageManager.getServiceInfo(component, 0).processName)

        val service = Robolectric.buildService(BackgroundProxyService::class.java).create().get()
        shadowOf(app).setComponentNameAndServiceForBindService(component, service.onBind(Intent(app, BackgroundProxyService::class.java)))
        app.getSharedPreferences("orange_key_video_data_params", 0).edit()
            .putString("orange_key_video_data_values", "{\"pp2p_test_key\":\"on\",\"pp2p_test_number\":7}").commit()
        LocationInfoManager.requestLocation()

        BackgroundProxyHelper.checkBackgroundAvailable(app)
        shadowOf(Looper.getMainLooper()).idle()

        // Code 2 passes the location on to the engine; code 3 reloads the saved configuration into it.
        assertEquals(LocationInfoManager.getLocationInfo(), OttP2PRemote.getInstance().locationInfo)
        assertTrue(LocationInfoManager.getLocationInfo().startsWith("country="))
        val deadline = System.currentTimeMillis() + 5000
        while (OttP2PRemote.getInstance().getValue("pp2p_test_number") != "7" && System.currentTimeMillis() < deadline) Thread.sleep(20)
        assertEquals("on", OttP2PRemote.getInstance().getValue("pp2p_test_key"))
        assertEquals("7", OttP2PRemote.getInstance().getValue("pp2p_test_number"))
        // Code 1 hands the service the main process's binder, alive in this same process.
        val main = BackgroundProxyService::class.java.getDeclaredField("mainProcessBinder").apply { isAccessible = true }.get(null) as IBinder
        assertTrue(main.isBinderAlive)
        assertEquals(1, shadowOf(app).boundServiceConnections.size)
    }

    @Test
    fun anAppUpdateStopsTheSeedingEngines() {
        val app = RuntimeEnvironment.getApplication()
        AppContext.context = app
        val scheduler = P2pCacheScheduler.getInstance().apply { init(app) }
        fun receiver(name: String) = P2pCacheScheduler::class.java.getDeclaredMethod(name).apply { isAccessible = true }.invoke(scheduler)
        receiver("registerShutdownReceiver")
        try {
            PP2PEngineManager.getInstance().startWithVid("v1_hd", "http://x/index.m3u8", arrayListOf("v1_hd_a_0"), false, ArrayList(), HashMap())
            assertTrue(PP2PEngineManager.getInstance().engineKeys.contains("v1_hd:"))
            // Package broadcasts carry the package as their data.
            app.sendBroadcast(Intent(Intent.ACTION_PACKAGE_REPLACED, Uri.parse("package:" + app.packageName)))
            shadowOf(Looper.getMainLooper()).idle()
            assertEquals(0, PP2PEngineManager.getInstance().publishCount)
        } finally {
            receiver("unregisterShutdownReceiver")
            PP2PEngineManager.getInstance().stopAll()
        }
    }
}
