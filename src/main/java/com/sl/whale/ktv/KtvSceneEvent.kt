package com.sl.whale.ktv

import com.selvanix.music.eventcenter.IEvent

/**
 * Tells the karaoke screens that the scene moved on (the edit screen then closes).
 */
class KtvSceneEvent : IEvent
