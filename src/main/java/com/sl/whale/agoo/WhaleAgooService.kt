/*
 * Receives Agoo push messages; AgooManager.registerTaobao names this class as the receiver.
 * onMessage parses the "body" extra as WhaleAgooModel and asks NotificationHelper to post a
 * notification only when RemoteNotificationManager allows it. The error, registration and
 * unregistration callbacks only log.
 */
package com.sl.whale.agoo

import android.content.Context
import android.content.Intent

import com.google.gson.Gson
import com.taobao.agoo.TaobaoBaseIntentService
import com.selvanix.music.util.logtrack.LogTracker

class WhaleAgooService : TaobaoBaseIntentService() {

    private val tag = "WhaleAgooService"

    override fun onError(context: Context?, errorMessage: String?) {
        LogTracker.debug("$tag onError")
    }

    override fun onMessage(context: Context?, intent: Intent?) {
        val messageId = intent?.getStringExtra("id")
        val message = intent?.getStringExtra("body")
        LogTracker.info(tag, "onMessage messageId:$messageId, message $message")

        val agooModel = Gson().fromJson<WhaleAgooModel>(message, WhaleAgooModel::class.java)
        // checkPushState runs first for every message. A result of 0 starts the five-second quiet
        // period even when the model or context is null and nothing is shown.
        if (RemoteNotificationManager.instance.checkPushState() == 0 && agooModel != null && context != null) {
            NotificationHelper.instance.showNotification(
                context,
                agooModel.title,
                agooModel.text,
                agooModel.url,
                messageId
            )
        }
    }

    override fun onRegistered(context: Context?, registrationId: String?) {
        LogTracker.debug("$tag onRegistered")
    }

    override fun onUnregistered(context: Context?, registrationId: String?) {
        LogTracker.debug("$tag onUnregistered")
    }
}
