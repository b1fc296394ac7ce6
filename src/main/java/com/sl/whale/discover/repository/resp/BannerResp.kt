package com.sl.whale.discover.repository.resp

/**
 * A banner of the discover page: its picture and the page a tap opens.
 */
class BannerResp {
    var id: Long = 0
    var image: String = ""
    var url: String = ""
}
