package com.sl.whale.message.repository.resp

class UnreadCountResp {
    var count: Long = 0
}
