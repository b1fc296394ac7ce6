/*
 * Gives a background item's width: screen width in pixels minus an 80 dp margin.
 */
package com.sl.whale.ktv.publish.pickbg

import com.selvanix.music.util.DensityUtil

object BgLayoutHelper {

    private var sideMarginDp = 80f

    fun getItemWidth(): Int {
        val marginPx = DensityUtil.dp2px(sideMarginDp)
        return DensityUtil.getScreenWidth() - marginPx
    }

}
