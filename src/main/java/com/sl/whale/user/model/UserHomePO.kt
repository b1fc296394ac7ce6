package com.sl.whale.user.model

import com.sl.whale.user.cell.viewholder.UserHeadInfoViewHolder
import com.selvanix.music.uikit.LegoBean
import java.io.Serializable

/**
 * A user's profile as the user-info answer gives it.
 */
@LegoBean(vhClass = UserHeadInfoViewHolder::class)
open class UserHomePO : Serializable {
    var userid: String = ""
    var name: String = ""
    var headFile: String = ""
    var level: String = "0"
    var desc: String = ""
    var followCount: Int = 0
    var fansCount: Int = 0
    var isFollowed: Boolean = false
}
