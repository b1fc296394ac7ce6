package com.sl.whale.user.cell.model

import com.sl.whale.user.cell.viewholder.UserHomeTitleViewHolder
import com.selvanix.music.uikit.LegoBean

/**
 * The title over a part of the profile page, such as its works or drafts.
 */
@LegoBean(vhClass = UserHomeTitleViewHolder::class)
class UserHomeTitleModel(val title: String)
