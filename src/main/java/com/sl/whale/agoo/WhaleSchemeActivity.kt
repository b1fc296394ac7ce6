/*
 * Opens when a notification posted by NotificationHelper is tapped. It reads the message id and
 * scheme URL from the intent extras and records a click event with them. It then fires a browsable
 * ACTION_VIEW intent for the URL and finishes without showing any UI.
 */
package com.sl.whale.agoo

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.TextUtils

import com.sl.whale.usertrack.UserTrack
import com.selvanix.music.util.logtrack.LogTracker

import java.util.HashMap

class WhaleSchemeActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val messageId = intent.getStringExtra("push_message_id")
        val schemeURL = intent.getStringExtra("push_scheme_url")
        LogTracker.info("WhaleSchemeActivity", "onMessage messageId:$messageId  schemeURL:$schemeURL ")
        val params = HashMap<String, String>()
        params["messageId"] = messageId
        params["url"] = schemeURL
        UserTrack.trackEvent("\u6743\u9650\u8bbe\u7f6e\u9875", "\u70b9\u51fb\u6253\u5f00\u901a\u77e5", params)

        //跳转到指定的页面
        val intent = Intent(Intent.ACTION_VIEW)
        intent.addCategory(Intent.CATEGORY_BROWSABLE)
        LogTracker.debug("getui_mSchemeURL:$schemeURL")
        // Notifications from NotificationHelper always carry a URL; the empty check leaves the
        // intent without data for launches that lack one.
        if (!TextUtils.isEmpty(schemeURL)) {
            intent.data = Uri.parse(schemeURL)
        }
        startActivity(intent)

        // The activity finishes right after starting the target, so it does not stay in the back
        // stack.
        finish()
    }
}
