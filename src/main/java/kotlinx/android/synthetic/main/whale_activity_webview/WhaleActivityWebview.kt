package kotlinx.android.synthetic.main.whale_activity_webview

import android.app.Activity
import android.webkit.WebView
import com.selvanix.music.uikit.statelayout.StateLayout
import com.sl.whale.R

/** The views of layout whale_activity_webview, as the Kotlin Android extensions named them. */
val Activity.stateLayout: StateLayout
    get() = findViewById(R.id.stateLayout)

val Activity.webView: WebView
    get() = findViewById(R.id.webView)
