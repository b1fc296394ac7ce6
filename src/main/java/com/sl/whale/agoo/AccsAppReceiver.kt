package com.sl.whale.agoo

import com.taobao.accs.IAppReceiver
import com.selvanix.music.util.logtrack.LogTracker

/**
 * The app's receiver on the ACCS channel: its data goes to WhaleAccsService.
 */
class AccsAppReceiver : IAppReceiver {

    override fun getAllServices(): Map<String, String> = mapOf("default" to WhaleAccsService::class.java.name)

    override fun onBindApp(errorCode: Int) {
        LogTracker.debug("AccsAppReceiver onBindApp $errorCode")
    }
}
