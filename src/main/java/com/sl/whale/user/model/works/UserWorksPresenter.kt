/*
 * Loads one user's works list page by page for a paging view. load turns a 1-based page number
 * into a start offset, and WorksPagingSubscriber maps each response into LegoItems. It also
 * publishes the server's total count and whether any pages remain through two LiveData fields.
 * switchUser points the presenter at another user, clears noMoreData, and reloads from page 1.
 */
package com.sl.whale.user.model.works

import android.arch.lifecycle.MutableLiveData
import com.sl.whale.api.BaseResp
import com.sl.whale.api.ApiClient
import com.sl.whale.user.model.resp.WorkListResp
import com.sl.whale.user.repository.ApiUserHomeInfoRxService
import com.selvanix.music.common.service.business.mvp.IPageDataLoadingView
import com.selvanix.music.common.service.business.mvp.PagingEntity
import com.selvanix.music.common.service.business.mvp.PagingPresenter
import com.selvanix.music.uikit.lego.LegoItem

class UserWorksPresenter(targetUserId:String) : PagingPresenter<Any, IPageDataLoadingView<Any>>() {

    companion object

    private var userId:String? = targetUserId
    /**
     * load sends no length, so the service default of 18 sets the real page size; offsets only
     * line up while the two values match.
     */
    private val pageSize = 18
    private val homeInfoService: ApiUserHomeInfoRxService = ApiClient.getInstance().create(ApiUserHomeInfoRxService::class.java)
    val totalCount : MutableLiveData<Int> = MutableLiveData()
    val noMoreData = MutableLiveData<Boolean>()

    fun switchUser(userId:String){
        this.userId = userId
        // LiveData.setValue must run on the main thread, so switchUser must be called there.
        noMoreData.setValue(false)
        load(true,1)
    }

    override fun load(isForceRefresh: Boolean, loadPage: Int) {
        // Page 1 gives offset 0, page 2 gives 18, and page 3 gives 36.
        val offset:Int = (loadPage - 1) * pageSize
        executePagingRequest(homeInfoService.getWorksList(userId = userId,start = offset ),WorksPagingSubscriber(loadPage))
    }


    internal inner class WorksPagingSubscriber internal constructor(private val loadPage: Int) : BasePagingSubscriber<BaseResp<WorkListResp>>() {

        override fun transformPagingEntity(data: BaseResp<WorkListResp>?): PagingEntity<Any> {
            // A null response yields an empty page and leaves totalCount and noMoreData unchanged.
            if (data == null) {
                return PagingEntity.create(ArrayList(), loadPage)
            }

            val list: MutableList<Any> = ArrayList()
            // The total is posted before the items are built, so observers may see the count
            // before the page arrives.
            totalCount.postValue(data.result.recordsTotal)
            var item : LegoItem? = null

            data.result.works?.forEach {
                item = LegoItem.create("UserWorksItemViewHolder", it)
                list.add(item!!)
            }

            // This is ceiling division. With 40 records, 40 / 18 is 2 with remainder 4, giving 3
            // pages. With 36 records it gives 2 pages, and with 0 records it gives 0.
            var totalPage = (data.result.recordsTotal/pageSize)
            if (data.result.recordsTotal % pageSize != 0) {
                totalPage += 1
            }

            // The first test holds whenever fewer than 18 items came back, for example 4 on a last
            // page. The second holds when this page is the last one. With 0 records, the list is
            // empty and the first test is true.
            if ((list.size / pageSize == 0) or (loadPage == totalPage)) {
                noMoreData.setValue(true)
            }

            return PagingEntity.create(list, totalPage)
        }
    }
}
