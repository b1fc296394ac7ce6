package com.calbetra.m3u8Proxy

import com.calbetra.ottsdkwrapper.CloudConfigWrapper
import com.calbetra.ottsdkwrapper.UtWrapper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.util.concurrent.ConcurrentLinkedQueue

@RunWith(RobolectricTestRunner::class)
class ProxySelfTest {
    @Test
    fun theSelfTestPlaysItsFakeOriginThroughTheProxy() {
        ProxyServer.getInstance().init(RuntimeEnvironment.getApplication())
        val bound = System.currentTimeMillis() + 10000
        while (!LocalProxyServer.isStarted() && System.currentTimeMillis() < bound) Thread.sleep(20)
        val events = ConcurrentLinkedQueue<Pair<String, Map<String, String>>>()
        UtWrapper.setReporter { event, map -> events.add(event to HashMap(map)) }
        // Peer-to-peer off, so the fake player starts without waiting for its device slot.
        CloudConfigWrapper.setListener(object : CloudConfigWrapper.CloudConfigWrapperIF {
            override fun getParamConfig(key: String?, value: String?, map: MutableMap<String, String>?) = map
            override fun getOrangeConfig(key: String?, value: String?) = if (key == "proxy.pp2p.enable") "false" else value
        })
        try {
            ProxyP2pTest.start("selftest", System.currentTimeMillis(), 3000, false, true)
            val deadline = System.currentTimeMillis() + 30000
            while (events.none { it.first == "startTest" } && System.currentTimeMillis() < deadline) Thread.sleep(50)
            val start = events.first { it.first == "startTest" }.second
            assertEquals("selftest", start["testkey"])
            assertTrue(ProxyP2pTest.isFakeM3u8Url(start["testm3u8"]!!))
            assertEquals("selftest", ProxyP2pTest.getTestKey())
        } finally {
            UtWrapper.setReporter(null)
            CloudConfigWrapper.setListener(null)
        }
    }
}
