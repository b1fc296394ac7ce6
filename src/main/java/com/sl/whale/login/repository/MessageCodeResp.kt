package com.sl.whale.login.repository

import java.io.Serializable

/**
 * An SMS code was sent; another may be asked for after [countDownTime] seconds.
 */
class MessageCodeResp : Serializable {
    var countDownTime: Long? = null
}
