package com.sl.whale.songchoose.view

import android.support.v4.app.FragmentActivity
import android.support.v7.widget.RecyclerView
import android.widget.TextView
import com.facebook.soloader.SoLoader
import com.sl.whale.R
import com.sl.whale.songchoose.waitFor
import com.sl.whale.ktv.repo.KTVSongDetailResp
import com.sl.whale.songchoose.db.persistence.WhaleDatabase
import com.sl.whale.songchoose.util.SongDetailCache
import com.selvanix.music.util.AppContextHolder
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.util.concurrent.Executors

@RunWith(RobolectricTestRunner::class)
class WhaleOrderedSongFragmentTest {

    @Before
    fun setUp() {
        SoLoader.setInTestMode()
        val field = WhaleDatabase::class.java.getDeclaredField("sINSTANCE")
        field.isAccessible = true
        field.set(null, null)
        AppContextHolder.getContext().deleteDatabase("jingming.db")
    }


    private fun showOrderedSongs(): RecyclerView {
        val fragment = WhaleOrderedSongFragment()
        Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
            .supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commitNow()
        fragment.userVisibleHint = true
        return fragment.view!!.findViewById<android.view.View>(R.id.recycleView)
            .let { (it as com.sl.whale.view.WhalePullToRefreshRecyclerView).refreshableView }
    }

    private fun RecyclerView.titles() = (0 until childCount).map { getChildAt(it).findViewById<TextView>(R.id.title1).text.toString() }

    private fun order(id: Long, title: String) =
        SongDetailCache.instance.save(KTVSongDetailResp().apply { this.id = id; this.title = title; cover = "" })

    private fun saved() = Executors.newSingleThreadExecutor().submit<Int> {
        WhaleDatabase.getInstance(AppContextHolder.getContext()).orderedSongDao().getAll().size
    }.get()

    @Test
    fun orderedSongsStayNewestFirstAndALongPressRemovesOne() {
        val empty = showOrderedSongs()
        waitFor { empty.childCount == 1 && (empty.getChildAt(0) as? TextView)?.text == "还没有点过歌，去热门里选一首吧" }
        order(1, "海边的风")
        waitFor { saved() == 1 }
        val list = showOrderedSongs()
        waitFor { list.titles() == listOf("海边的风") }
        order(2, "晚安歌")
        waitFor { list.titles() == listOf("晚安歌", "海边的风") }

        val again = showOrderedSongs()
        waitFor { again.titles() == listOf("晚安歌", "海边的风") }
        again.getChildAt(0).performLongClick()
        waitFor { again.titles() == listOf("海边的风") }
    }
}
