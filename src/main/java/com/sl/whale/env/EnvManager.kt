package com.sl.whale.env

import com.sl.whale.user.event.EnvChooseEvent
import com.selvanix.music.eventcenter.EventBusHolder

/**
 * Switches the environment and tells the settings screen that it changed.
 */
class EnvManager private constructor() {
    companion object {
        val instance: EnvManager by lazy(LazyThreadSafetyMode.SYNCHRONIZED) { EnvManager() }
    }

    fun setEnv(type: Int) {
        EnvConfig.instance.setEnvType(type)
        EventBusHolder.getInstance().post(EnvChooseEvent(true, true))
    }
}
