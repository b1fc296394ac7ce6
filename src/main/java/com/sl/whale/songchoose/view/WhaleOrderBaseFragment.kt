/*
 * Shared base for the song-ordering paged lists: it inflates one common layout and gives
 * XiamiPagedListFragment the ids of its recycler and state views. Subclasses supply the request,
 * response and item types and the view model.
 */
package com.sl.whale.songchoose.view

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.sl.whale.R
import com.selvanix.music.common.service.paging.XiamiPagedListFragment

/**
 * The third type parameter is named Any and hides kotlin.Any inside this class; the recommend and
 * hot subclass binds it to kotlin.Any.
 */
abstract class WhaleOrderBaseFragment<Request, Response, Any> :
    XiamiPagedListFragment<Request, Response, Any>() {

    override fun isApplySkinBg(): Boolean {
        return false
    }

    override fun initUiModel(): Int {
        return 0
    }

    override fun onContentViewInit(
        inflater: LayoutInflater?,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflaterView(
            inflater,
            R.layout.whale_order_base_layout,
            container
        )
    }


    override fun getRecyclerViewId(): Int {
        return R.id.recycleView
    }

    override fun getStateViewId(): Int {
        return R.id.stateLayout
    }


}
