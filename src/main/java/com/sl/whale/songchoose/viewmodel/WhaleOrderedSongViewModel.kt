package com.sl.whale.songchoose.viewmodel

import android.arch.lifecycle.LiveData
import android.arch.lifecycle.MutableLiveData
import com.sl.whale.songchoose.db.persistence.WhaleDatabase
import com.sl.whale.songchoose.db.persistence.WhaleOrderedSong
import com.sl.whale.songchoose.model.resp.WhaleSongResp
import com.sl.whale.songchoose.viewholder.WhaleOrderSongEmptyViewHolder
import com.selvanix.music.common.service.business.rxapi.RxApi
import com.selvanix.music.ktx.core.KtxCallback
import com.selvanix.music.uikit.lego.LegoAdapter
import com.selvanix.music.uikit.lego.LegoItem
import com.selvanix.music.uikit.statelayout.StateLayout
import com.selvanix.music.util.AppContextHolder
import io.reactivex.Observable
import io.reactivex.observers.DisposableObserver

/**
 * The ordered songs from the database, newest first, a page at a time: each load hands on the rows
 * of the next page (the placeholder row when there are none at all).
 */
class WhaleOrderedSongViewModel : KtxCallback() {

    private val songList = MutableLiveData<ArrayList<Any>>()
    private val state = MutableLiveData<StateLayout.State>()
    private val hasMore = MutableLiveData<Boolean>()
    private var loaded = 0
    private var loading: DisposableObserver<List<WhaleOrderedSong>>? = null

    fun getSongListLiveData(): LiveData<ArrayList<Any>> = songList

    fun getStateLiveData(): LiveData<StateLayout.State> = state

    fun getHasMoreLiveData(): LiveData<Boolean> = hasMore

    /** Loads from the first song again. */
    fun refresh() {
        loading?.dispose()
        loading = null
        loaded = 0
        loadData()
    }

    /** Loads the next page, unless one is loading. */
    fun loadData() {
        if (loading != null) {
            return
        }
        val start = loaded
        if (start == 0) {
            state.value = StateLayout.State.Loading
        }
        val observer = object : DisposableObserver<List<WhaleOrderedSong>>() {
            override fun onNext(songs: List<WhaleOrderedSong>) {
                loading = null
                loaded = start + songs.size
                val rows = ArrayList<Any>(songs.map { toSongResp(it) })
                if (start == 0 && rows.isEmpty()) {
                    rows.add(emptyRow())
                }
                state.value = StateLayout.State.INIT
                hasMore.value = songs.size == PAGE_SIZE
                songList.value = rows
            }

            override fun onError(e: Throwable) {
                loading = null
                state.value = StateLayout.State.Error
            }

            override fun onComplete() {
            }
        }
        loading = observer
        RxApi.execute(this, Observable.fromCallable { dao().getOrderedSongByPage(start, PAGE_SIZE) }, observer)
    }

    /** Takes the song out of the ordered songs and its row out of the adapter. */
    fun removeSong(song: WhaleSongResp, adapter: LegoAdapter) {
        RxApi.execute(this, Observable.fromCallable { dao().delete(WhaleOrderedSong(song.id, song.title, song.cover_url)) },
            object : DisposableObserver<Int>() {
                override fun onNext(count: Int) {
                    val index = adapter.getDataList().indexOf(song)
                    if (index >= 0) {
                        adapter.getDataList().removeAt(index)
                        adapter.notifyItemRemoved(index)
                        loaded = Math.max(0, loaded - count)
                    }
                    if (adapter.getDataList().isEmpty()) {
                        adapter.addDataList(listOf(emptyRow()))
                    }
                }

                override fun onError(e: Throwable) {
                }

                override fun onComplete() {
                }
            })
    }

    private fun dao() = WhaleDatabase.getInstance(AppContextHolder.getContext()).orderedSongDao()

    private fun emptyRow() = LegoItem.create(WhaleOrderSongEmptyViewHolder.ID, "")

    private fun toSongResp(song: WhaleOrderedSong) = WhaleSongResp().apply {
        id = song.id
        title = song.title
        cover_url = song.cover
        showSingCount = false
    }

    companion object {
        const val PAGE_SIZE = 20
    }
}
