package com.sl.whale.songchoose.view

import android.os.Looper
import android.support.v4.app.FragmentActivity
import android.support.v4.view.ViewPager
import android.support.v7.widget.RecyclerView
import android.widget.TextView
import com.facebook.soloader.SoLoader
import com.sl.whale.R
import com.sl.whale.songchoose.waitFor
import com.sl.whale.api.ApiClient
import com.sl.whale.ktv.record.RecordSoloActivity
import com.sl.whale.songchoose.model.resp.WhaleSongResp
import com.selvanix.music.common.service.paging.PagedListAdapter
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubserver.StubServer

@RunWith(RobolectricTestRunner::class)
class SongPickContainerFragmentTest {

    @Before
    fun setUp() {
        SoLoader.setInTestMode()
        ApiClient.setBaseUrl(StubServer.shared().url())
    }


    @Test
    fun hotSongsPageOnScrollAndATapOpensTheSoloRecording() {
        val container = SongPickContainerFragment()
        Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
            .supportFragmentManager.beginTransaction().add(android.R.id.content, container).commitNow()
        container.userVisibleHint = true
        shadowOf(Looper.getMainLooper()).idle()
        val pager = container.view!!.findViewById<ViewPager>(R.id.viewPager)
        assertEquals(listOf("热门", "推荐", "已点"), (0 until pager.adapter!!.count).map { pager.adapter!!.getPageTitle(it).toString() })
        val hot = container.childFragmentManager.fragments[0] as WhaleOrderRecommendAndHotFragment
        hot.userVisibleHint = true
        val list = hot.view!!.findViewById<RecyclerView>(R.id.recycleView)
        val adapter = list.adapter as PagedListAdapter
        fun songs() = adapter.currentList.filterIsInstance<WhaleSongResp>()
        waitFor { list.childCount > 0 && songs().size == 10 }
        assertEquals(songs()[0].title, list.getChildAt(0).findViewById<TextView>(R.id.title1).text.toString())

        list.getChildAt(0).performClick()
        val sing = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(RecordSoloActivity::class.java.name, sing.component!!.className)
        assertEquals(songs()[0].id.toString(), sing.extras!!.get("article_id").toString())

        list.scrollToPosition(adapter.itemCount - 1)
        waitFor { songs().size == 12 }
    }
}
