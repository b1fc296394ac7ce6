package com.selvanix.music.common.service.paging

import android.os.Bundle
import android.os.Looper
import android.support.v4.app.FragmentActivity
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.selvanix.music.common.service.paging.loadmore.FooterState
import com.selvanix.music.uikit.LegoBean
import com.selvanix.music.uikit.lego.ILegoViewHolder
import com.selvanix.music.uikit.statelayout.StateLayout
import com.sl.whale.R
import io.reactivex.Observable
import io.reactivex.plugins.RxJavaPlugins
import io.reactivex.schedulers.Schedulers
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@LegoBean(vhClass = RowHolder::class)
class Row(val name: String)

class RowHolder : ILegoViewHolder {
    lateinit var text: TextView

    override fun initView(parent: ViewGroup?): View {
        text = TextView(parent!!.context)
        text.layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 300)
        return text
    }

    override fun bindData(data: Any?, position: Int, argument: Bundle?) {
        text.text = (data as Row).name
    }
}

/** Serves three pages of five rows; a page in failing fails once. */
class RowsViewModel : PagedListViewModel<String, List<String>, Any>() {
    val requested = ArrayList<Int>()
    val failing = HashSet<Int>()

    init {
        pagingHelper.setPageSize(5)
        pagingHelper.setPrefetchDistance(1)
    }

    override fun onCreateObservable(request: String?, page: Int, pageSize: Int): Observable<List<String>> {
        requested.add(page)
        if (failing.remove(page)) return Observable.error(RuntimeException("offline"))
        return Observable.just((1..pageSize).map { "$request ${(page - 1) * pageSize + it}" })
    }

    override fun doTransformInBackground(response: List<String>): PagingEntity<Any> {
        val page = requested.last()
        return PagingEntity.create(response.map { Row(it) }, if (page == 3) PagingEntity.END_PAGE else page + 1)
    }
}

class RowsFragment : XiamiPagedListFragment<String, List<String>, Any>() {
    val viewModel = RowsViewModel()
    lateinit var adapter: PagedListAdapter

    override fun onCreateViewModel(): PagedListViewModel<String, List<String>, Any> = viewModel

    override fun onPagedListAdapterCreated(adapter: PagedListAdapter) {
        this.adapter = adapter
    }

    override fun onEnableSwipeRefresh() = true
}

@RunWith(RobolectricTestRunner::class)
class PagedListTest {
    @Before
    fun inlineIo() = RxJavaPlugins.setIoSchedulerHandler { Schedulers.trampoline() }

    @After
    fun resetIo() = RxJavaPlugins.reset()

    /** Runs the main looper through a few frames, so that posted work and layouts are done. */
    private fun idle() = repeat(3) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20)) }

    private fun RowsFragment.scrollToEnd() {
        view!!.findViewById<RecyclerView>(R.id.recycleView).scrollToPosition(adapter.itemCount - 1)
        idle()
    }

    private fun showFragment(): RowsFragment {
        val fragment = RowsFragment()
        Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
            .supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commitNow()
        return fragment
    }

    private fun RowsFragment.footer() =
        view!!.findViewById<RecyclerView>(R.id.recycleView).findViewHolderForAdapterPosition(adapter.itemCount - 1)!!.itemView

    private fun RowsFragment.footerText() = footer().findViewById<TextView>(R.id.load_more_text).text.toString()

    @Test
    fun pagesLoadAsTheListScrollsAndStopAtTheEndPage() {
        val fragment = showFragment()
        fragment.viewModel.submit("song")
        idle()
        assertEquals(listOf(1), fragment.viewModel.requested)
        assertEquals(5, fragment.adapter.currentList.size)

        fragment.scrollToEnd()
        assertEquals(listOf(1, 2), fragment.viewModel.requested)
        fragment.scrollToEnd()
        fragment.scrollToEnd()
        assertEquals(listOf(1, 2, 3), fragment.viewModel.requested)
        assertEquals((1..15).map { "song $it" }, fragment.adapter.currentList.map { (it as Row).name })
        assertEquals("没有更多了", fragment.footerText())

        val swipe = fragment.view!!.findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_layout)
        swipe.isRefreshing = true
        fragment.onRefresh()
        idle()
        assertEquals(listOf(1, 2, 3, 1), fragment.viewModel.requested)
        assertEquals((1..5).map { "song $it" }, fragment.adapter.currentList.map { (it as Row).name })
        assertEquals(false, swipe.isRefreshing)
    }

    @Test
    fun aFailedPageIsLoadedAgainOnRetry() {
        val fragment = showFragment()
        val viewModel = fragment.viewModel
        viewModel.failing.addAll(listOf(1, 2))
        viewModel.submit("song")
        idle()
        val state = fragment.view!!.findViewById<StateLayout>(R.id.layout_state)
        assertEquals(StateLayout.State.Error, state.currentState)
        state.performClick()
        idle()
        assertEquals(StateLayout.State.INIT, state.currentState)

        fragment.scrollToEnd()
        assertEquals(FooterState.FAIL, fragment.adapter.mLoadMoreFooter.state)
        assertEquals("加载失败，点击重试", fragment.footerText())
        fragment.footer().performClick()
        idle()
        assertEquals(listOf(1, 1, 2, 2), viewModel.requested)
        assertEquals(10, fragment.adapter.currentList.size)
    }
}
