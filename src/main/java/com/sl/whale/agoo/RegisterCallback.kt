package com.sl.whale.agoo

import com.taobao.agoo.IRegister
import com.selvanix.music.util.logtrack.LogTracker

class RegisterCallback : IRegister() {

    override fun onSuccess(deviceToken: String?) {
        LogTracker.debug("agoo register success: $deviceToken")
    }

    override fun onFailure(errorCode: String?, errorMessage: String?) {
        LogTracker.debug("agoo register fail: $errorCode $errorMessage")
    }
}
