package com.sl.whale.share.model

/**
 * What a share sends: the title and text, the picture, the link, and the work it is about.
 */
class ShareCommonInfo {
    var title: String = ""
    var content: String = ""
    var imageUrl: String = ""
    var isOwner: Boolean = false
    var songId: Long = 0
    var workId: Long = 0
    var chorusState: Int = 0
    var useType: Int = 0
    var linkUrl: String = ""
}
