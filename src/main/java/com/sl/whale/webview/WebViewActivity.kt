/*
 * Shows a URL from the launch params in a WebView, titled from the same params, and switches a
 * state layout between loading, content and error as the page loads. loadPage configures the
 * WebView, installs a client whose callbacks drive the state, then shows loading and starts the
 * load; a tap on the error state reloads. Links followed inside the page open through the
 * navigator, not here, and the tracking page name is picked from the title.
 */
package com.sl.whale.webview

import android.os.Bundle
import android.util.Pair
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import com.sl.whale.R
import com.sl.whale.base.WhaleUiActivity
import com.sl.whale.usertrack.IWhalePageNameHolder
import com.sl.whale.usertrack.PageNameRegistry
import com.sl.whale.windvane.WVFragmentWebViewActivity
import com.selvanix.music.navigator.NavigatorBuilder
import com.selvanix.music.uikit.statelayout.StateLayout
import kotlinx.android.synthetic.main.whale_activity_webview.*

open class WebViewActivity : WhaleUiActivity(), IWhalePageNameHolder {

    companion object

    // 链接
    private var url = ""

    // 标题
    private var title = ""

    override fun onContentViewInit(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflaterView(inflater, R.layout.whale_activity_webview, container)
    }

    // loadPage and the title update in onContentViewCreated read these fields, which default to
    // empty when missing.
    override fun initBundle(bundle: Bundle) {
        super.initBundle(bundle)
        url = params.getString("url", "")
        title = params.getString("title", "")
    }

    override fun onContentViewCreated(view: View?) {
        super.onContentViewCreated(view)
        updateActionBarTitle(title)
        loadPage()
    }

    override fun initListener() {
        super.initListener()
        stateLayout.setOnClickStateLayoutListener(object : StateLayout.OnClickStateLayoutListener {
            override fun onClick(state: StateLayout.State?) {
                when (state) {
                    // Only a tap on the error state reloads the page, showing it loading again so
                    // that the finished reload shows the page. Taps in other states are ignored.
                    StateLayout.State.Error -> {
                        showLoadingState()
                        webView.reload()
                    }
                    else -> {}
                }
            }
        })
    }

    private fun loadPage() {
        // Transparent background, so whatever lies behind the WebView shows through.
        webView.setBackgroundColor(0)
        webView.background.alpha = 0

        val settings = webView.settings
        settings.javaScriptEnabled = true // 支持js脚本运行
        settings.useWideViewPort = true // 会根据屏幕宽进行缩放
        settings.builtInZoomControls = true // 显示放大缩小按钮
        settings.loadWithOverviewMode = true // 缩小屏幕以适应宽度
        // Cached copies are used whenever present, even if expired; the network is used only when
        // nothing is cached.
        settings.cacheMode = WebSettings.LOAD_CACHE_ELSE_NETWORK

        webView.webViewClient = object : WebViewClient() {

            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                NavigatorBuilder
                        .create("expectopatronum://webPage")
                        .withParam(WVFragmentWebViewActivity.KEY_URL, url)
                        .navigate()
                // Returning true stops this WebView from loading the link itself.
                return true
            }

            override fun onReceivedError(view: WebView, errorCode: Int, description: String, failingUrl: String) {
                showErrorState()
            }

            // Fires after failed loads too; showContentState leaves Error alone, so the error
            // stays shown until tapped.
            override fun onPageFinished(view: WebView, url: String) {
                super.onPageFinished(view, url)
                showContentState()
            }
        }

        // Entering loading hides the WebView until onPageFinished reveals it.
        showLoadingState()
        webView.loadUrl(url)
    }

    private fun showErrorState() {
        if (stateLayout.currentState != StateLayout.State.Error) {
            stateLayout.changeState(StateLayout.State.Error)
        }
    }

    private fun showLoadingState() {
        if (stateLayout.currentState != StateLayout.State.Loading) {
            stateLayout.changeState(StateLayout.State.Loading)
            webView.visibility = View.INVISIBLE
        }
    }

    // INIT serves as the content state. For example, a load error followed by a finish keeps
    // Error; tapping reloads into Loading, and the next finish moves to INIT and shows the
    // WebView.
    private fun showContentState() {
        val state = stateLayout.currentState
        if (state != StateLayout.State.INIT && state != StateLayout.State.Error) {
            stateLayout.changeState(StateLayout.State.INIT)
            webView.visibility = View.VISIBLE
        }
    }

    // Empty at first; the real title is set through updateActionBarTitle once the view is created.
    override fun initActionBarTitle(): String {
        return ""
    }

    override fun isApplySkinBg(): Boolean {
        return false
    }

    override fun initStatusBarDark(): Boolean {
        return false
    }

    // Titles other than the five listed map to an empty name pair.
    override fun getPageName(): Pair<String, String> {
        var name = Pair.create("", "")
        when (params.getString("title", "")) {
            "用户协议" -> {
                name = PageNameRegistry.PageNodes.USER_AGREEMENT
            }
            "隐私政策" -> {
                name = PageNameRegistry.PageNodes.PRIVACY_POLICY
            }
            "社区公约" -> {
                name = PageNameRegistry.PageNodes.COMMUNITY_CONVENTION
            }
            "版权保护投诉指引" -> {
                name = PageNameRegistry.PageNodes.COPYRIGHT_COMPLAINT_GUIDE
            }
            "原创音乐上传指引" -> {
                name = PageNameRegistry.PageNodes.ORIGINAL_UPLOAD_GUIDE
            }
        }
        return name
    }
}
