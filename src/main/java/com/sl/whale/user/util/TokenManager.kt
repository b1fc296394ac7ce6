package com.sl.whale.user.util

/**
 * Keeps the login token in the "whale" preferences, so it outlives a restart. An empty token
 * means no one is logged in.
 */
class TokenManager private constructor() {
    companion object {
        private const val KEY_TOKEN = "user_token"
        private val manager: TokenManager by lazy(mode = LazyThreadSafetyMode.SYNCHRONIZED) { TokenManager() }

        @JvmStatic
        fun getInstance(): TokenManager = manager
    }

    fun setToken(token: String?) {
        WhaleSharePreference.instance.putStringForWhale(KEY_TOKEN, token ?: "")
    }

    fun getToken(): String = WhaleSharePreference.instance.getStringForWhale(KEY_TOKEN, "")
}
