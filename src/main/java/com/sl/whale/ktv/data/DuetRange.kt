/*
 * A duet interval with its start location, length and a loading flag.
 */
package com.sl.whale.ktv.data

import java.io.Serializable

data class DuetRange(
    val length: Float,
    // 区间起点
    var location: Float,
    var isLoading: Boolean = false
) : Serializable
