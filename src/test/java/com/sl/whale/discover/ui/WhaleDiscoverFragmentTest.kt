package com.sl.whale.discover.ui

import android.os.Looper
import android.support.v4.app.FragmentActivity
import android.support.v4.view.ViewPager
import android.support.v7.widget.RecyclerView
import android.widget.TextView
import com.facebook.soloader.SoLoader
import com.sl.wh3950ale.R
import com.sl.whale.api.ApiClient
import com.selvanix.music.uikit.statelayout.StateLayout
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubserver.StubServer
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class WhaleDiscoverFragmentTest {

    @Before
    fun setUp() {
        SoLoader.setInTestMode()
    }

    private fun waitFor(check: () -> Boolean) {
        repeat(250) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            if (check()) return
            Thread.sleep(10)
        }
        throw AssertionError("timed out")
    }

    private fun showDiscover(server: StubServer): WhaleDiscoverFragment {
        ApiClient.setBaseUrl(server.url())
        val fragment = WhaleDiscoverFragment()
        Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
            .supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commitNow()
        fragment.userVisibleHint = true
        return fragment
    }

    private fun WhaleDiscoverFragment.list() = view!!.findViewById<RecyclerView>(R.id.recycleView)

    @Test
    fun bannersThenTopicsFromTheServer() {
        val server = StubServer.start()
        try {
            // topics without works: their works' rows are named by id, which needs ViewHolderMapper
            server.state.works.clear()
            val list = showDiscover(server).list()
            waitFor { list.childCount >= 3 }
            assertEquals(2, list.getChildAt(0).findViewById<ViewPager>(R.id.banner_pager).adapter!!.count)
            assertEquals(listOf("夏日合唱", "晚安故事"),
                (1 until list.childCount).mapNotNull { list.getChildAt(it).findViewById<TextView>(R.id.topic_title)?.text?.toString() })
        } finally {
            server.stop()
        }
    }

    @Test
    fun noBannersNorTopicsShowsTheEmptyState() {
        val server = StubServer.start()
        try {
            server.state.banners.clear()
            server.state.topics.clear()
            val fragment = showDiscover(server)
            waitFor { fragment.view!!.findViewById<StateLayout>(R.id.layout_state).currentState == StateLayout.State.Empty }
        } finally {
            server.stop()
        }
    }
}
