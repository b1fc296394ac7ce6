package com.sl.whale.search.model

/**
 * The title of a section of the results; with showMore its "show all" opens url.
 */
class WhaleSearchTitleModel(val title: String, val url: String, val showMore: Boolean, val marginTop: Int = 0)
