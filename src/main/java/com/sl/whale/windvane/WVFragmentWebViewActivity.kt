package com.sl.whale.windvane

import com.sl.whale.webview.WebViewActivity

/**
 * The web container screen: the app's web screen, its page given under KEY_URL.
 */
open class WVFragmentWebViewActivity : WebViewActivity() {
    companion object {
        const val KEY_URL = "url"
    }
}
