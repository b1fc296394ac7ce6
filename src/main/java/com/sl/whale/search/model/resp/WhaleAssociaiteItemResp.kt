package com.sl.whale.search.model.resp

/**
 * A suggestion for the text typed into the search box.
 */
class WhaleAssociaiteItemResp {
    var keyword: String = ""
}
