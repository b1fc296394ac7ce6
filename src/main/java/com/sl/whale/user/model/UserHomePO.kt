package com.sl.whale.user.model

import java.io.Serializable

/**
 * A user's profile as the user-info answer gives it.
 */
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
