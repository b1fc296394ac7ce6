/*
 * Declares a timed play call and a stop call for head player views.
 */
package com.sl.whale.view.funheadview

interface IHeadPlayerView{
    fun play(time:Long)
    fun stop()
}
