package com.sl.whale.user.model

import java.io.Serializable

/**
 * Whether the app runs for a logged-in user, for a visitor or for no one yet, with the user's
 * token and level.
 */
class UserStatus(var type: Int = TYPE_NONE, var token: String = "", var level: String = "0") : Serializable {
    companion object {
        const val TYPE_NONE = 0
        const val TYPE_VISITOR = 1
        const val TYPE_LOGIN = 2
    }

    fun isLogin() = type == TYPE_LOGIN

    fun isVisitor() = type == TYPE_VISITOR

    fun needLogin() = !isLogin()

    override fun toString() = "UserStatus(type=$type, level=$level)"
}
