package com.sl.whale.search.model

/**
 * A blank row of the given height (px) between the sections of the results.
 */
class WhaleDividerViewModel(val height: Int)
