/*
 * Builds a list of duet parts by closing one segment per recordSegment call. Each segment runs
 * from the previous mark to the new position and carries the type that was in force before the
 * call, while the passed type applies to the next segment.
 */
package com.sl.whale.ktv.record.duet

import com.sl.whale.ktv.data.DuetPart
import com.sl.whale.ktv.data.DuetRange

class DuetPartRecorder{

    private var lastTime = 0L
    private var currentType = 1

    val parts = ArrayList<DuetPart>()

    fun reset(startTime : Long) {
        lastTime = startTime
        parts.clear()
    }

    fun start(startTime : Long, type : Int) {
        currentType = type
        reset(startTime)
    }

    fun recordSegment(currentPosition : Long, type : Int) {
        // For example, start(0, 1) followed by recordSegment(4000, 0) adds a type 1 part starting
        // at 0 s and lasting 4 s.
        val duetRange =
            DuetRange((currentPosition - lastTime) / 1000f, lastTime / 1000f)
        val duetPart = DuetPart(
            currentType,
            duetRange
        )
        currentType = type
        parts.add(duetPart)
        lastTime = currentPosition
    }
}
