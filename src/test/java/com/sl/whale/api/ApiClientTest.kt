package com.sl.whale.api

import com.sl.whale.user.repository.ApiUpdateVideoConfigService
import com.sl.whale.user.util.TokenManager
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubserver.StubServer
import stubserver.StubState

@RunWith(RobolectricTestRunner::class)
class ApiClientTest {
    private val server = StubServer.shared()

    @Before
    fun setUp() {
        ApiClient.setBaseUrl(server.url())
    }

    @Test
    fun requestsCarryTheStoredTokenToTheServer() {
        val service = ApiClient.getInstance().create(ApiUpdateVideoConfigService::class.java)
        TokenManager.getInstance().setToken("")
        val anonymous = service.updateVideoPrivacy(6, 1).blockingFirst()
        assertEquals("1001", anonymous.status)
        assertEquals("请先登录", anonymous.msg)

        TokenManager.getInstance().setToken(server.state.newToken("1001"))
        assertEquals("0", service.updateVideoPrivacy(6, 1).blockingFirst().status)
        assertEquals(1, StubState.find(server.state.works, "id", 6)!!.get("isPrivate").asInt)
        val others = service.updateVideoPrivacy(1, 1).blockingFirst()
        assertEquals("1", others.status)
        assertEquals(0, StubState.find(server.state.works, "id", 1)!!.get("isPrivate").asInt)
        service.updateVideoPrivacy(6, 0).blockingFirst()
    }
}
