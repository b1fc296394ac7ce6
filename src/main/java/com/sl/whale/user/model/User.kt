package com.sl.whale.user.model

import java.io.Serializable

/**
 * The logged-in user, as the login answer gives it. The token is kept by TokenManager; the saved
 * copy has it blank.
 */
class User : Serializable {
    var userid: String = ""
    var name: String = ""
    var headFile: String = ""
    var token: String = ""
    var level: String = "0"
}
