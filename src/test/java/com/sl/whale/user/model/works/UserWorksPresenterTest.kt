package com.sl.whale.user.model.works

import android.os.Looper
import com.selvanix.music.common.service.business.mvp.IPageDataLoadingView
import com.selvanix.music.common.service.business.mvp.PagingEntity
import com.selvanix.music.uikit.lego.LegoItem
import com.sl.whale.api.ApiClient
import com.sl.whale.work.model.resp.UserWorkResp
import io.reactivex.plugins.RxJavaPlugins
import io.reactivex.schedulers.Schedulers
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubserver.StubServer

@RunWith(RobolectricTestRunner::class)
class UserWorksPresenterTest {
    @Before
    fun setUp() {
        ApiClient.setBaseUrl(StubServer.shared().url())
        RxJavaPlugins.setIoSchedulerHandler { Schedulers.trampoline() }
    }

    @After
    fun tearDown() = RxJavaPlugins.reset()

    @Test
    fun aUsersWorksPageReachesTheViewAsWorkItems() {
        val pages = ArrayList<PagingEntity<Any>>()
        val presenter = UserWorksPresenter("1002")
        presenter.bindView(object : IPageDataLoadingView<Any> {
            override fun onPageDataLoaded(page: PagingEntity<Any>) {
                pages.add(page)
            }

            override fun onPageDataFailed(error: Throwable) = throw error
        })
        presenter.load(true, 1)
        shadowOf(Looper.getMainLooper()).idle()

        val items = pages.single().list.map { it as LegoItem }
        assertEquals(2, items.size)
        assertTrue(items.all { it.id == "UserWorksItemViewHolder" && (it.data as UserWorkResp).user_id == 1002L })
        assertEquals(1, pages.single().page)
        assertEquals(2, presenter.totalCount.value)
        assertEquals(true, presenter.noMoreData.value)
    }
}
