/*
 * Lists the recording modes, each paired with a fixed integer value.
 */
package com.sl.whale.ktv.record.status

enum class RecordMode(val value: Int) {
    SOLO(0),
    CHORUS(1),
    DUET(2)
}
