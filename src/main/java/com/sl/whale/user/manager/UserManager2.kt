package com.sl.whale.user.manager

import android.app.Activity
import android.content.Context
import android.content.Intent
import com.sl.whale.login.event.LoginEvent
import com.sl.whale.login.view.RegisterOrLoginActivity
import com.sl.whale.user.model.UserStatus
import com.sl.whale.user.util.TokenManager
import com.sl.whale.user.util.UserManager
import com.selvanix.music.eventcenter.EventBusHolder
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * The login session: whether someone is logged in (a stored token and user), the login screen
 * with the job to run once it succeeds, logout, and the session read back at start.
 */
class UserManager2 private constructor() {
    companion object {
        private val manager: UserManager2 by lazy(mode = LazyThreadSafetyMode.SYNCHRONIZED) { UserManager2() }

        @JvmStatic
        fun getInstance(): UserManager2 = manager
    }

    /** What runs once the login screen has logged someone in. */
    private var pendingLogin: Runnable? = null

    init {
        EventBusHolder.getInstance().register(this)
    }

    val isLogin: Boolean
        get() = TokenManager.getInstance().getToken().isNotEmpty() && UserManager.instance.getUserId().isNotEmpty()

    val isLogined: Boolean
        get() = isLogin

    fun isLoggedIn(): Boolean = isLogin

    /**
     * Reads back the user, the visitor and the status that were saved before the app last ended.
     */
    fun restore() {
        val users = UserManager.instance
        if (TokenManager.getInstance().getToken().isNotEmpty()) {
            users.getUserFromCache("user")?.let { users.setUser(it) }
        }
        users.getVisiterFromCache("visiter")?.let { users.setVisiter(it) }
        users.setUserStatus(users.loadUserStatus())
    }

    /**
     * Runs [callback] at once when someone is logged in; otherwise opens the login screen and runs
     * it after a login there.
     */
    fun login(context: Context, callback: Runnable? = null) {
        if (isLogin) {
            callback?.run()
            return
        }
        pendingLogin = callback
        val intent = Intent(context, RegisterOrLoginActivity::class.java)
        if (context !is Activity) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        context.startActivity(intent)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onLogin(event: LoginEvent) {
        if (isLogin) {
            val callback = pendingLogin
            pendingLogin = null
            callback?.run()
        }
    }

    /** Forgets the job of a login that was given up. */
    fun clearLoginState() {
        pendingLogin = null
    }

    /** Drops the status (login, level) kept for the user. */
    fun clearUserInfo() {
        UserManager.instance.updateUserStatus(UserStatus())
    }

    fun logout() {
        TokenManager.getInstance().setToken("")
        UserManager.instance.logout()
    }

    fun logout(activity: Activity?, callback: Runnable?) {
        logout()
        callback?.run()
    }
}
