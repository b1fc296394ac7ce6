/*
 * Builds and posts a local notification for one push message. showNotification makes sure a
 * high-importance channel exists on Android 8.0 and later, then hands off to postNotification.
 * postNotification builds the notification and attaches a PendingIntent that opens
 * WhaleSchemeActivity with the message id and scheme URL. It then posts the notification and sends
 * a broadcast with the action returned by getBroadcastAction. The channel id, name and description
 * are fixed companion values shared by every call.
 */
package com.sl.whale.agoo

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.support.v4.app.NotificationCompat
import android.support.v4.app.NotificationManagerCompat
import android.text.TextUtils

import com.sl.whale.R
import com.selvanix.music.util.logtrack.LogTracker

class NotificationHelper {

    companion object {
        /**
         * The instance is created on first access, with the initialisation synchronised.
         */
        private val lazyInstance = lazy(LazyThreadSafetyMode.SYNCHRONIZED, { NotificationHelper() })
        val instance: NotificationHelper by lazyInstance

        private var channelId: String = "1"
        private var channelName: String = "whale_new_msg_notify"
        private var channelDescription: String = "whale_new_msg_notify"
        /**
         * The broadcast sent after each posted notification carries only this action, with no
         * extras.
         */
        private var broadcastAction: String = "whale_update_message"

        fun getBroadcastAction(): String = broadcastAction
    }

    /** [id] is the notification's: a pending intent of its own, so a later push does not replace this one's link. */
    private fun createContentIntent(context: Context, title: String, url: String, messageId: String?, id: Int): PendingIntent {
        val intent = Intent(context,WhaleSchemeActivity::class.java)
        intent.putExtra("push_message_id",messageId)
        LogTracker.debug("getui_mSchemeURL:$url")
        if (!TextUtils.isEmpty(url)) {
            intent.putExtra("push_scheme_url",url)
        }
        // With FLAG_UPDATE_CURRENT, a PendingIntent that matches an existing one updates that
        // one's extras. Passing the notification id as the request code keeps each notification's
        // message id and URL separate.
        val contentIntent = PendingIntent.getActivity(context, id, intent,PendingIntent.FLAG_UPDATE_CURRENT)
        return contentIntent
    }

    fun showNotification(context: Context, title: String, content: String, url: String, messageId: String?) {
        try {
            // An empty url falls back to the home scheme, so the URL extra in createContentIntent
            // is always set for notifications posted from here.
            val newUrl = if (TextUtils.isEmpty(url)) "expectopatronum://home" else url

            // 判断Android版本号是否大于等于26(Android 8.0, Build.VERSION_CODES.O)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // 获取消息管理器
                val notificationManager =
                        context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                // 检查是否存在ID对应的通道，如果不存在则需要创建对应的消息通道
                if (notificationManager != null && notificationManager.getNotificationChannel(channelId) == null) {
                    // 创建消息通道
                    val channel = NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_HIGH)
                    // 设置消息通道描述
                    channel.description = channelDescription
                    // 将创建好的通道设置给消息管理器
                    notificationManager.createNotificationChannel(channel)
                }
                // 设置消息通道，并下发消息
                postNotification(context, title, content, newUrl, messageId)
            } else {
                // 创建兼容老版本并指定消息通道ID
                NotificationCompat.Builder(context, channelId)
                        .setPriority(NotificationCompat.PRIORITY_HIGH)
                // 下发消息
                postNotification(context, title, content, newUrl, messageId)
            }
        } catch (e: Exception) {
            // Any exception is printed and swallowed; if it happens before the broadcast, neither
            // a notification nor a broadcast is produced.
            e.printStackTrace()
        }
    }

    private fun postNotification(context: Context, title: String, content: String, url: String, messageId : String?) {
        // 指定消息通道ID
        val notificationBuilder = NotificationCompat.Builder(context, channelId)
        // 设置基本属性
        notificationBuilder.setContentTitle(title)
                // 设置消息内容
                .setContentText(content)
                // 设置通知时间
                .setWhen(System.currentTimeMillis())
                // 设置是否开启一个正在运行的通知
                .setOngoing(false)
                // 设置为自动取消
                .setAutoCancel(true)
                // 设置小图标
                .setSmallIcon(R.drawable.whale_img_icon_for_l)
        // 设置提示消息
        notificationBuilder.setTicker(title)
        // toInt keeps only the low 32 bits of the millisecond clock, so the id can be negative.
        // Two notifications posted within the same millisecond share an id, and the second
        // replaces the first.
        val id = System.currentTimeMillis().toInt()
        val contentIntent = createContentIntent(context, title, url, messageId, id)
        notificationBuilder.setContentIntent(contentIntent)

        // 获取消息管理器
        val manager = NotificationManagerCompat.from(context)
        // 发送消息通知
        manager.notify(id, notificationBuilder.build())

        //发送通知
        val intent = Intent()
        // The broadcast is sent only after notify has been called.
        intent.action = broadcastAction
        context.sendBroadcast(intent)
    }
}
