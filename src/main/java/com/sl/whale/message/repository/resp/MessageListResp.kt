package com.sl.whale.message.repository.resp

/**
 * One page of the user's messages and the number of all of them.
 */
class MessageListResp {
    var recordsTotal: Int = 0
    var list: ArrayList<MessageResp>? = null
}

/**
 * A message: type 1 a comment on a work, 2 a like of a work, 3 a notice; the sender's name and
 * avatar, the work's cover and where it leads.
 */
class MessageResp {
    var id: Int = 0
    var type: Int = 0
    var fromUserId: String = ""
    var userName: String? = null
    var avatar: String? = null
    var cover: String? = null
    var content: String = ""
    var time: Long = 0
    var read: Boolean = false
    var jumpUrl: String? = null
}
