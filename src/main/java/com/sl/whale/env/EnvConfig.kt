package com.sl.whale.env

import com.sl.whale.util.AppEnvironmentManager

/**
 * The environment the app talks to: 0 temporary, 1 pre-release, 2 online. It starts as the code
 * saved by the settings screen.
 */
class EnvConfig private constructor() {
    companion object {
        val instance: EnvConfig by lazy(LazyThreadSafetyMode.SYNCHRONIZED) { EnvConfig() }

        private const val APP_KEY = "YOUR_APP_KEY"
    }

    private var envType: Int = AppEnvironmentManager.instance.getSavedCode().toIntOrNull() ?: 2

    fun getEnvType(): Int = envType

    fun setEnvType(type: Int) {
        envType = type
    }

    fun getAppKey(): String = APP_KEY
}
