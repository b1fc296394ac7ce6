package com.sl.whale.search.model.resp

import com.sl.whale.search.view.viewholder.WhaleSearchUserViewHolder
import com.sl.whale.user.model.UserHomePO
import com.selvanix.music.uikit.LegoBean

/**
 * A user found by a search.
 */
@LegoBean(vhClass = WhaleSearchUserViewHolder::class)
class WhaleSearchUserResp : UserHomePO()
