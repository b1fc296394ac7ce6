/*
 * One stretch of a duet, pairing a singer type from the companion constants with the DuetRange it
 * covers and a loading flag.
 */
package com.sl.whale.ktv.data

import java.io.Serializable

data class DuetPart(
        // 0:我的 1: 他的 2: 合唱
        var type: Int,
        var duetRange: DuetRange,
        var isLoading: Boolean = false
) : Serializable {
        companion object {
                const val DUET_TYPE_MY_SING = 0
                const val DUET_TYPE_HE_SING = 1
                const val DUET_TYPE_ALL_SING = 2
        }
}
