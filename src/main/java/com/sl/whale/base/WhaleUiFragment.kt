/*
 * Base fragment, layered over XiamiUiBaseFragment, that styles the action bar title and background
 * once it is created. It also provides a helper that pads a layout below the status bar.
 */
package com.sl.whale.base

import android.graphics.Color
import android.view.View
import com.sl.whale.R
import com.sl.whale.util.DisplayUtil
import com.selvanix.music.common.service.uiframework.XiamiUiBaseFragment
import com.selvanix.music.uibase.framework.UiModelActionBarHelper

abstract class WhaleUiFragment : XiamiUiBaseFragment() {

    override fun onActionViewCreated(uiModelActionBarHelper: UiModelActionBarHelper?) {
        super.onActionViewCreated(uiModelActionBarHelper)
        this.mActionViewTitle.setTitlePrimaryTextColor(R.color.CC1)
        this.mActionViewTitle.primaryTitleView.setTextSize(18f)
        this.mUiModelActionBarHelper.setActionBarBackground(null, Color.parseColor("#1E1E23"))
    }

    fun setStatusBarPadding(contentLayout: View) {
        // Top padding equals the status bar height read through the fragment's context, and the
        // other three sides are set to 0.
        contentLayout.setPadding(0, DisplayUtil.getStatusBarHeight(context), 0, 0)
    }
}
