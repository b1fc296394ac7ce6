/*
 * Maps part types onto a two-head list in the same order: 0 to the first head, 1 to the second and
 * 2 to all. It does nothing when the list has fewer than two heads or the type is anything else.
 */
package com.sl.whale.ktv.record.duet

import com.sl.whale.view.funheadview.FunHeadListLayout

class TwoItemPlayComponent : DuetPartHeadImagePlayer.IPlayComponent {

    override fun play(listLayout: FunHeadListLayout, type: Int) {
        if (listLayout.itemCount() < 2) {
            return
        }
        when (type) {
            0 -> listLayout.playIndex(0)
            1 -> listLayout.playIndex(1)
            2 -> listLayout.playAll()
        }
    }
}
