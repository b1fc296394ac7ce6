package com.sl.whale.songchoose.event

/**
 * The ordered songs changed: the ordered list loads again.
 */
class SongListChangedEvent
