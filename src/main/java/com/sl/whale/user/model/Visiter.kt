package com.sl.whale.user.model

import java.io.Serializable

/**
 * The visitor identity the backend gives a device before anyone logs in.
 */
class Visiter : Serializable {
    var userid: String = ""
    var usertoken: String = ""
}
