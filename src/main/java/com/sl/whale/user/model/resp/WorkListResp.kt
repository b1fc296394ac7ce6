package com.sl.whale.user.model.resp

import com.sl.whale.work.model.resp.UserWorkResp
import java.io.Serializable

/**
 * One page of a user's works and the number of all of them.
 */
class WorkListResp : Serializable {
    var recordsTotal: Int = 0
    var works: ArrayList<UserWorkResp>? = null
}
