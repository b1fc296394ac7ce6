package com.sl.whale.ktv.edit.effect

import com.selvanix.music.uikit.LegoBean

/**
 * One voice effect of the edit panel: its engine type, its name and whether the take uses it.
 */
@LegoBean(vhClass = EffectViewHolder::class)
class EffectVO(val type: Int, val name: String, val selected: Boolean)
