/*
 * Drives a head-image list from a playback clock. The list stays hidden until startPlaying is
 * called; after that, each play(time) call maps the time onto the recorded duet parts and asks the
 * pluggable play component to highlight the matching head. A cursor index into the parts is kept
 * between calls, so each lookup continues from the last matched part instead of rescanning. stop
 * halts the list and blocks further play calls until startPlaying runs again.
 */
package com.sl.whale.ktv.record.duet

import android.view.View
import com.sl.whale.ktv.data.DuetPart
import com.sl.whale.view.funheadview.FunHeadListLayout
import com.sl.whale.view.funheadview.IHeadPlayerView

class DuetPartHeadImagePlayer(
    private val listLayout: FunHeadListLayout,
    private val duetParts: List<DuetPart>
) : IHeadPlayerView {

    private var startTime = 0L

    private var playing = false

    /**
     * Cursor into duetParts that resolveTypeAt moves as time advances; it stays -1 for an empty
     * list, which makes play do nothing.
     */
    private var currentIndex = -1
    private var playComponent : IPlayComponent = DefaultPlayComponent()

    init {
        if (duetParts.isNotEmpty()) {
            currentIndex = 0
        }
        listLayout.visibility = View.INVISIBLE
    }

    fun setStartTime(startTime: Long) {
        this.startTime = startTime
    }

    fun setPlayComponent(playComponent: IPlayComponent) {
        this.playComponent = playComponent
    }

    fun startPlaying() {
        if (!playing) {
            listLayout.visibility = View.VISIBLE
            listLayout.start()
            playing = true
        }
    }

    override fun play(time: Long) {
        if (playing && currentIndex != -1) {
            // Part ranges are in seconds and time is in milliseconds, so 2500 becomes 2.5.
            val playAt = time / 1000f
            val type = resolveTypeAt(currentIndex, playAt)
            // Before startTime, a type 1 result on the first part plays out all heads instead of
            // highlighting one.
            if (currentIndex == 0 && type == 1 && time < startTime) {
                listLayout.playOutAll()
            } else {
                playComponent.play(listLayout, type)
            }
        }
    }

    // Returns the part type at the given position in seconds, or -1 when no part covers it
    private fun resolveTypeAt(i : Int, position : Float) : Int {
        var type = -1
        if (i > duetParts.size || i < 0) {
            return type
        }
        // An index equal to size is where the cursor lands after the last part; a position at or
        // beyond that part's end yields -1.
        if (i == duetParts.size) {
            duetParts[duetParts.size - 1].run {
                val endAt = duetRange.location + duetRange.length
                if (endAt > position) {
                    // Past the last part: search again from the first part
                    type = resolveTypeAt(0, position)
                } else {
                    type = -1
                }
            }
        } else {
            // Each part spans from its own start up to the next part's start, so any gap belongs
            // to the earlier part; only the last part ends at location + length.
            val endAt = if (i < duetParts.size - 1) {
                duetParts[i + 1].duetRange.location
            } else {
                duetParts[i].duetRange.run {
                    location + length
                }
            }
            // The end is inclusive, so a position on a shared boundary resolves to the earlier
            // part.
            if (position >= duetParts[i].duetRange.location && position <= endAt) {
                type = duetParts[i].type
            } else if (position < duetParts[i].duetRange.location) {
                // Going backward resets the cursor to 0 while searching from the previous part;
                // from part 0 the recursion gets index -1 and returns -1.
                currentIndex = 0
                type = resolveTypeAt(i - 1, position)
            } else if (position > endAt) {
                // Walking forward moves the cursor: with parts at 0–5 s and 5–10 s and the cursor
                // at 0, position 7 sets the cursor to 1 and returns the second part's type.
                currentIndex = i + 1
                type = resolveTypeAt(currentIndex, position)
            }
        }
        return type
    }

    override fun stop() {
        listLayout.stop()
        playing = false
    }

    interface IPlayComponent {

        fun play(listLayout: FunHeadListLayout, type : Int)
    }

    class DefaultPlayComponent : IPlayComponent {

        override fun play(listLayout: FunHeadListLayout, type: Int) {
            when (type) {
                0 -> listLayout.playIndex(1)
                1 -> listLayout.playIndex(0)
                2 -> listLayout.playAll()
            }
        }
    }
}
