/*
 * RxJava Consumer that turns each emitted order id into a SongListChangedEvent posted on the app
 * event bus, so subscribers refresh their song list.
 */
package com.sl.whale.songchoose.util

import com.sl.whale.songchoose.event.SongListChangedEvent
import com.selvanix.music.eventcenter.EventBusHolder
import io.reactivex.functions.Consumer

internal class OrderChangedNotifier : Consumer<Long> {

    companion object {
        /**
         * Shared instance, so callers can pass the same consumer to each subscribe call.
         */
        val instance = OrderChangedNotifier()
    }

    @Throws(Exception::class)
    override fun accept(o: Long) {
        postEvent(o)
    }

    /**
     * The posted event is built with no arguments, so listeners learn only that the list changed,
     * not which id changed.
     */
    fun postEvent (orderSongId: Long) {
        EventBusHolder.getEventCenter().post(SongListChangedEvent())
    }

}
