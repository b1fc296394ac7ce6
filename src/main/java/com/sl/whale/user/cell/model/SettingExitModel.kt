package com.sl.whale.user.cell.model

import com.sl.whale.user.cell.viewholder.SettingExitViewHolder
import com.selvanix.music.uikit.LegoBean

/**
 * The settings' last row: log out.
 */
@LegoBean(vhClass = SettingExitViewHolder::class)
class SettingExitModel
