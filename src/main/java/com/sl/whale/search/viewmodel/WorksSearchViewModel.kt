/*
 * Runs a paged works search and turns each response page into a title row plus cell models for the
 * base paging view model. search() stores the query and calls submit(); the base class then calls
 * onCreateObservable and doTransformInBackground, which delegate to fetchWorksPage and
 * convertResponse. fetchWorksPage stores the page in currentPage for convertResponse to read, so
 * each page must be fetched before it is converted.
 */
package com.sl.whale.search.viewmodel

import com.sl.whale.api.ApiClient
import com.sl.whale.api.BaseResp
import com.sl.whale.search.cell.CellListBuilder
import com.sl.whale.search.model.WhaleSearchTitleModel
import com.sl.whale.search.model.WhaleSearchWorksCellModel
import com.sl.whale.search.model.resp.WhaleSearchSoloResp
import com.sl.whale.search.repository.ApiSearchService
import com.selvanix.music.common.service.paging.PagingEntity
import com.selvanix.music.component.domain.cell.CellModelConverter
import com.selvanix.music.util.DensityUtil
import io.reactivex.Observable
import android.net.Uri

class WorksSearchViewModel : SearchPagingViewModel<WhaleSearchSoloResp>() {

    private val apiService = ApiClient.getInstance().create(ApiSearchService::class.java)
    /**
     * One builder serves every page; it is created with 3, the same count convertResponse compares
     * each page's size against.
     */
    private val cellBuilder = CellListBuilder<WhaleSearchSoloResp>(3)

    private var query = ""
    private var currentPage = 1

    fun search(queryStr: String) {
        query = queryStr
        submit(query)
    }

    fun getQuery() = query

    override fun onCreateObservable(query: String?, page: Int, pageSize: Int):
            Observable<BaseResp<ArrayList<WhaleSearchSoloResp>>> {
        return fetchWorksPage(query, page, pageSize)
    }

    override fun doTransformInBackground(respV: BaseResp<ArrayList<WhaleSearchSoloResp>>)
            : PagingEntity<Any> {
        return convertResponse(respV)
    }

    fun fetchWorksPage(query: String?, page: Int, pageSize: Int):
            Observable<BaseResp<ArrayList<WhaleSearchSoloResp>>> {
        currentPage = page
        return apiService.getWorksSearch(query = query ?: "", pageSize = pageSize, page = page)
    }

    fun convertResponse(respV: BaseResp<ArrayList<WhaleSearchSoloResp>>): PagingEntity<Any> {

        // A null or empty result leaves END_PAGE, which also makes hasMore false below; a
        // non-empty page N yields N + 1.
        var nextPage: Int? = PagingEntity.END_PAGE
        val list: MutableList<Any> = ArrayList()
        val worksListV = respV.result

        if (worksListV?.isNotEmpty() == true) {

            // insert title
            if (currentPage == 1 && !isEmptyResult()) {
                // Added only on page 1 while isEmptyResult() returns false; the 16 dp top margin
                // is converted to pixels.
                val titleData = WhaleSearchTitleModel(
                        "作品结果",
                        "expectopatronum://searchshowall?key_index=3&click_from_search_more=true&search=" + Uri.encode(query),
                        true,
                        marginTop = DensityUtil.dp2px(16.0f))
                list.add(titleData)
            }

            // get next page
            nextPage = currentPage + 1
        }

        val hasMore = nextPage != PagingEntity.END_PAGE
        // The flag is true when the page holds at least 3 items, so 5 items give true and 2 give
        // false; a null list falls back to hasMore, which is false in that case. Unlike the user
        // search, empty pages still go through the builder.
        val mutableList: MutableList<WhaleSearchSoloResp> = cellBuilder
                .build(worksListV, if (worksListV != null) worksListV.size >= 3 else hasMore)

        // convert to Cell List
        list.addAll(CellModelConverter.convert(WhaleSearchWorksCellModel::class.java, mutableList))

        // The converted cells follow the title row, so on page 1 the title is the first entry.
        return PagingEntity.create(list, nextPage)
    }
}
