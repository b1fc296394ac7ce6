package com.sl.whale.search.viewmodel

import android.net.Uri
import com.sl.whale.api.ApiClient
import com.sl.whale.api.BaseResp
import com.sl.whale.search.model.WhaleDividerViewModel
import com.sl.whale.search.model.WhaleSearchTitleModel
import com.sl.whale.search.model.WhaleSearchWorksCellModel
import com.sl.whale.search.model.resp.WhaleSearchComplexResp
import com.sl.whale.search.repository.ApiSearchService
import com.selvanix.music.common.service.paging.PagedListViewModel
import com.selvanix.music.common.service.paging.PagingEntity
import com.selvanix.music.component.domain.cell.CellModelConverter
import com.selvanix.music.util.DensityUtil
import io.reactivex.Observable

/**
 * The complex tab: the first songs, users, works and topics found, each kind under its title,
 * whose "show all" opens that kind's tab on the show-all screen. One page.
 */
class WhaleSearchComplexViewModel : PagedListViewModel<String, BaseResp<WhaleSearchComplexResp>, Any>() {

    private val apiService = ApiClient.getInstance().create(ApiSearchService::class.java)

    var query = ""
        private set

    fun query(query: String) {
        this.query = query
        submit(query)
    }

    override fun onCreateObservable(query: String?, page: Int, pageSize: Int): Observable<BaseResp<WhaleSearchComplexResp>> =
            apiService.getComplexSearch(query ?: "")

    override fun doTransformInBackground(response: BaseResp<WhaleSearchComplexResp>): PagingEntity<Any> {
        val result = response.result
        val list = ArrayList<Any>()
        addSection(list, "歌曲结果", 1, result?.song_list)
        addSection(list, "用户结果", 2, result?.user_list)
        addSection(list, "作品结果", 3, CellModelConverter.convert(WhaleSearchWorksCellModel::class.java, result?.video_list))
        addSection(list, "话题结果", 4, result?.topic_list)
        return PagingEntity.create(list, PagingEntity.END_PAGE)
    }

    private fun addSection(list: MutableList<Any>, title: String, index: Int, items: List<Any>?) {
        if (items.isNullOrEmpty()) {
            return
        }
        if (list.isNotEmpty()) {
            list.add(WhaleDividerViewModel(DensityUtil.dp2px(8f)))
        }
        list.add(WhaleSearchTitleModel(title,
                "expectopatronum://searchshowall?key_index=$index&click_from_search_more=true&search=" + Uri.encode(query), true))
        list.addAll(items)
    }
}
