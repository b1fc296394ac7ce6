/*
 * Base activity for the app's screens, layered over XiamiUiBaseActivity. It discards saved
 * fragment state before creation, styles the action bar once it exists, and trims memory through
 * WhaleMemoryTrimmer when stopped. It also offers helpers for fragment transactions, status-bar
 * padding and a lazily built cache of views looked up by id.
 */
package com.sl.whale.base

import android.graphics.Color
import android.os.Bundle
import android.support.annotation.IdRes
import android.support.v4.app.Fragment
import android.view.MotionEvent
import android.view.View
import com.sl.whale.R
import com.sl.whale.common.manager.WhaleMemoryTrimmer
import com.sl.whale.util.DisplayUtil
import com.selvanix.music.common.service.uiframework.XiamiUiBaseActivity
import com.selvanix.music.uibase.framework.UiModelActionBarHelper
import com.selvanix.music.uibase.ui.statusbar.StatusBarHelper

abstract class WhaleUiActivity : XiamiUiBaseActivity() {

    /**
     * Bundle key under which the support fragment manager keeps its saved fragments.
     */
    private val fragmentStateKey = "android:support:fragments"
    override fun onCreate(savedInstanceState: Bundle?) {
        // Drop saved fragment state so fragments are not restored automatically
        savedInstanceState?.let {
            it.putParcelable(fragmentStateKey, null)
            it.remove(fragmentStateKey)
        }
        // Runs only after the key is cleared, because the superclass creation reads this bundle.
        super.onCreate(savedInstanceState)
    }

    override fun onActionViewCreated(uiModelActionBarHelper: UiModelActionBarHelper?) {
        super.onActionViewCreated(uiModelActionBarHelper)
        this.mActionViewBack.setIconText(R.string.icon_fanhuizuo32)
        this.mActionViewTitle.setTitlePrimaryTextColor(R.color.CC1)
        this.mActionViewTitle.primaryTitleView.setTextSize(18f)
        this.mUiModelActionBarHelper.setActionBarBackground(null, Color.parseColor("#1E1E23"))
    }

    /**
     * Any Throwable raised while dispatching is swallowed, and the event is then reported as not
     * consumed.
     */
    override fun dispatchTouchEvent(ev: MotionEvent?): Boolean {
        return try {
            super.dispatchTouchEvent(ev)
        } catch (e: Throwable) {
            false
        }
    }

    override fun onStart() {
        super.onStart()
        StatusBarHelper.setLightStatusBar(this, false)
    }

    override fun onStop() {
        super.onStop()
        // Runs after the superclass stop, once the activity is no longer visible.
        WhaleMemoryTrimmer.trimForActivity(this)
    }

    /**
     * commitAllowingStateLoss does not throw after state is saved, but such a transaction can be
     * lost if the activity is recreated.
     */
    fun addFragment(@IdRes id: Int, fragment: Fragment) {
        supportFragmentManager.beginTransaction()
            .add(id, fragment)
            .commitAllowingStateLoss()
    }

    fun replaceFragment(@IdRes id: Int, fragment: Fragment) {
        supportFragmentManager.beginTransaction()
            .replace(id, fragment)
            .commitAllowingStateLoss()
    }

    /**
     * Also sets left, right and bottom padding to 0, replacing any existing values.
     */
    fun setStatusBarPadding(contentLayout: View) {
        contentLayout.setPadding(0, DisplayUtil.getStatusBarHeight(this), 0, 0)
    }

    /**
     * Stays null until the first getCachedView call creates it.
     */
    private var viewCache: HashMap<Int, View?>? = null

    open fun getCachedView(id: Int): View? {
        val cache = viewCache ?: hashMapOf<Int, View?>().apply {
            viewCache = this
        }
        // getOrPut treats a stored null as absent, so ids that find no view are looked up again on
        // every call.
        return cache.getOrPut(id) { findViewById(id) }
    }

}
