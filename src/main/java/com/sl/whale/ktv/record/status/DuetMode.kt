/*
 * Names the three ways a duet part can be sung.
 */
package com.sl.whale.ktv.record.status

enum class DuetMode {
    AnotherSing,
    MySelfSing,
    TogetherSing
}
