/*
 * Serializable settings-row model bound to SettingItemViewHolder via @LegoBean; its mutable fields
 * drive that holder's title, subtitle, arrow icon, switch state and click navigation.
 */
package com.sl.whale.user.cell.model

import com.sl.whale.user.cell.viewholder.SettingItemViewHolder
import com.selvanix.music.uikit.LegoBean
import java.io.Serializable

@LegoBean(vhClass = SettingItemViewHolder::class)
class SettingItemModel : Serializable {
    var id: Int = -1
    var title: String? = null
    var subTitle: String? = null
    var url: String? = null
    var needLogin: Boolean = false
    var showIconEnter: Boolean = true
    var showSwitch: Boolean = false
    var switchDeffaultValue: Boolean = false
    var switchEnableValue: Boolean = true
}
