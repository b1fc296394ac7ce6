/*
 * Handles notification clicks routed through the Agoo base click activity. It reads the message id
 * and body from the intent and parses the body as WhaleAgooModel. When a model is parsed, it
 * starts SplashActivity in a new task with the model's URL as data. It then records a click event
 * and finishes.
 */
package com.sl.whale.agoo

import android.content.Intent
import android.net.Uri

import com.google.gson.Gson
import com.sl.whale.splash.SplashActivity
import com.sl.whale.usertrack.UserTrack
import com.taobao.agoo.BaseNotifyClickActivity
import com.selvanix.music.util.logtrack.LogTracker

import java.util.HashMap

class ThirdNotifyActivity : BaseNotifyClickActivity() {

    private val tag = "ThirdNotifyActivity"

    override fun onMessage(intent: Intent?) {
        super.onMessage(intent)
        val messageId = intent?.getStringExtra("id")
        val message = intent?.getStringExtra("body")
        LogTracker.info(tag, "onMessage messageId:$messageId, message $message")

        // Gson returns null for a null body, so with no body nothing is launched, but the click is
        // still tracked.
        val agooModel = Gson().fromJson<WhaleAgooModel>(message, WhaleAgooModel::class.java)
        agooModel?.let {
            val intent = Intent(this, SplashActivity::class.java)
            intent.data = Uri.parse(it.url)
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            // Marks the launch by setting extra_from_scheme_activity to true.
            intent.putExtra("extra_from_scheme_activity", true)
            startActivity(intent)
        }

        // A missing message id is tracked as an empty string; url stays null when no model was
        // parsed.
        val params = HashMap<String, String?>()
        params["messageId"] = messageId ?: ""
        params["url"] = agooModel?.url
        UserTrack.trackEvent("\u6743\u9650\u8bbe\u7f6e\u9875", "\u70b9\u51fb\u6253\u5f00\u901a\u77e5", params)

        finish()
    }

}
