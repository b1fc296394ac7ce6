/*
 * Receives callbacks from the ACCS channel. The bind, send, response and unbind callbacks do
 * nothing, and onData decodes the payload as UTF-8 and logs it together with the service, user and
 * data ids.
 */
package com.sl.whale.agoo

import com.taobao.accs.base.TaoBaseService
import com.selvanix.music.util.logtrack.LogTracker

class WhaleAccsService : TaoBaseService() {

    private val tag = "WhaleAgooService"

    override fun onBind(serviceId: String?, errorCode: Int, info: ExtraInfo?) {

    }

    override fun onSendData(serviceId: String?, dataId: String?, errorCode: Int, info: ExtraInfo?) {

    }

    override fun onResponse(serviceId: String?, dataId: String?, errorCode: Int, response: ByteArray?, info: ExtraInfo?) {

    }

    override fun onUnbind(serviceId: String?, errorCode: Int, info: ExtraInfo?) {

    }

    override fun onData(
        serviceId: String?,
        userId: String?,
        dataId: String?,
        msg: ByteArray?,
        extraInfo: ExtraInfo?
    ) {
        // A null payload or a failed decode yields an empty string, so the log line always has a
        // result value.
        val result = try {
            msg?.let { String(it, Charsets.UTF_8) } ?: ""
        } catch (e: Exception) {
            e.printStackTrace()
            ""
        }
        LogTracker.debug("$tag serviceId:$serviceId userId:$userId dataId:$dataId result:$result")
    }
}
