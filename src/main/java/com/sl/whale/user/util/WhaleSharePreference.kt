/*
 * Stores app settings in a preferences file, exposed as one lazily created instance with typed put
 * and get wrappers. getPreferenceName reports PREFERENCE_NAME to the BasePreferences parent. The
 * companion holds the key names and the ear-echo status values. Every put uses Android's apply(),
 * which updates the in-memory copy at once and writes to disk in the background. Every get returns
 * defValue when the key is absent.
 */
package com.sl.whale.user.util

import com.selvanix.music.storage.BasePreferences
import kotlin.LazyThreadSafetyMode
import kotlin.lazy

class WhaleSharePreference private constructor(): BasePreferences() {

    companion object {
        val instance: WhaleSharePreference by lazy(mode = LazyThreadSafetyMode.SYNCHRONIZED) {
            WhaleSharePreference()
        }

        /**
         * The instance property already creates a JVM getter named getInstance on the companion.
         * This function is renamed to instanceOf so the two do not clash.
         */
        @JvmName("instanceOf")
        fun getInstance(): WhaleSharePreference = instance

        const val PREFERENCE_NAME = "whale"

        /**
         * 开关有"开启"和"关闭"和"自动检测"三种状态
         */
        const val KEY_EAR_ECHO_ENABLE = "ear_echo_enable"

        const val KEY_EAR_ECHO_STATUS_SETTING = "ear_echo_status_setting"

        /**
         * The three ear-echo states are off = 0, on = 1 and auto-detect = -1, which matches the
         * three-state switch described above.
         */
        const val VAL_EAR_ECHO_STATUS_OFF = 0
        const val VAL_EAR_ECHO_STATUS_ON = 1
        const val VAL_EAR_ECHO_STATUS_AUTO_DETECT = -1

        /**
         * 伴唱模式
         */
        const val KEY_ACCOMPANY_MODE = "accompany_mode"

        /**
         * 录制模式（是否强制）
         */
        const val KEY_RECORDING_MODE_FORCE = "recording_mode_force"

        /**
         * 录制模式（从端上传入）
         */
        const val KEY_RECORDING_MODE_REMOTE = "recording_mode_remote"

        /**
         * 保存游戏房间 无尽模式 开关状态
         */
        const val KEY_GAME_ENDLESS_MODE = "game_endless_mode"

        /**
         * 保存游戏挑战 房间退出 提示状态
         */
        const val KEY_CHALLENGE_EXIT_DIALOG = "challenge_exit_dialog"
    }

    override fun getPreferenceName(): String = PREFERENCE_NAME

    fun putStringForWhale(key: String, value: String) {
        sharedPreferences.edit().putString(key, value).apply()
    }

    fun getStringForWhale(key: String, defValue: String): String {
        // getString returns a nullable String, and the cast throws if it returns null. A non-null
        // defValue and the non-null values written by putStringForWhale keep it from returning
        // null.
        return sharedPreferences.getString(key, defValue) as String
    }

    fun putIntForWhale(key: String, value: Int) {
        sharedPreferences.edit().putInt(key, value).apply()
    }

    fun getIntForWhale(key: String, defValue: Int): Int {
        // SharedPreferences throws ClassCastException if the key holds a value of another type,
        // for example a String written under the same key.
        return sharedPreferences.getInt(key, defValue)
    }

    fun putLongForWhale(key: String, value: Long) {
        sharedPreferences.edit().putLong(key, value).apply()
    }

    fun getLongForWhale(key: String, defValue: Long): Long {
        return sharedPreferences.getLong(key, defValue)
    }


    fun putBooleanForWhale(key: String, value: Boolean) {
        sharedPreferences.edit().putBoolean(key, value).apply()
    }

    fun getBooleanForWhale(key: String, defValue: Boolean): Boolean {
        return sharedPreferences.getBoolean(key, defValue)
    }
}
