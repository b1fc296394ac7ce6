package com.sl.whale.agoo

/**
 * A push message's body: the notification's title and text, and the URL a tap opens.
 */
class WhaleAgooModel {
    var title: String = ""
    var text: String = ""
    var url: String = ""
}
