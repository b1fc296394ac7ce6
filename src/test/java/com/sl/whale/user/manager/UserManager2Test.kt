package com.sl.whale.user.manager

import android.os.Looper
import com.sl.whale.api.ApiClient
import com.sl.whale.home.viewmodel.VisiterViewModel
import com.sl.whale.user.model.User
import com.sl.whale.user.model.UserStatus
import com.sl.whale.user.model.Visiter
import com.sl.whale.user.util.TokenManager
import com.sl.whale.user.util.UserManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubserver.StubServer

@RunWith(RobolectricTestRunner::class)
class UserManager2Test {
    private val server = StubServer.shared()

    /** What a new process starts with: nothing in memory, only what was saved (files are written off the main thread). */
    private fun restart(saved: () -> Boolean) {
        val end = System.currentTimeMillis() + 5000
        while (!saved() && System.currentTimeMillis() < end) {
            Thread.sleep(10)
        }
        for ((field, value) in listOf("user" to User(), "visiter" to Visiter(), "userStatus" to UserStatus())) {
            UserManager::class.java.getDeclaredField(field).apply { isAccessible = true }.set(UserManager.instance, value)
        }
        UserManager2.getInstance().restore()
    }

    @Test
    fun theVisitorAndThenTheLoggedInUserAreReadBackAfterARestart() {
        ApiClient.setBaseUrl(server.url())
        UserManager2.getInstance().logout()
        UserManager2.getInstance().clearUserInfo()
        UserManager.instance.setVisiter(Visiter())

        val model = VisiterViewModel()
        model.liveData().observeForever { UserManager.instance.setVisiter(it!!) }
        model.load()
        val end = System.currentTimeMillis() + 5000
        while (model.liveData().value == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        val visitor = UserManager.instance.getVisiterUserId()
        assertTrue(visitor.startsWith("v"))
        restart { UserManager.instance.getVisiterFromCache("visiter")?.userid == visitor && UserManager.instance.loadUserStatus().isVisitor() }
        assertEquals(visitor, UserManager.instance.getVisiterUserId())
        assertTrue(UserManager.instance.getUserStatus().isVisitor())
        assertFalse(LoginManager.instance.isLogin)

        TokenManager.getInstance().setToken(server.state.newToken("1003"))
        UserManager.instance.setUser(User().apply { userid = "1003"; name = "南风" })
        UserManager.instance.updateUserStatus(UserStatus(UserStatus.TYPE_LOGIN, "", "1"))
        // a visitor status does not replace a login
        UserManager.instance.setUserStatus(UserStatus(UserStatus.TYPE_VISITOR))
        restart { UserManager.instance.loadUserStatus().level == "1" && UserManager.instance.getUserFromCache("user")?.userid == "1003" }
        assertEquals("1003", UserManager.instance.getUserId())
        assertEquals("南风", UserManager.instance.getUserName())
        assertTrue(LoginManager.instance.isLogin)
        assertEquals("1", UserManager.instance.getUserStatus().level)
    }
}
