/*
 * Runs a paged user search and turns each response page into list rows for the base paging view
 * model. search() stores the keyword and hands it to submit(); the base class then calls
 * onCreateObservable and doTransformInBackground, which delegate to fetchUserPage and
 * convertResponse. fetchUserPage records the requested page in currentPage and convertResponse
 * reads it back, so a page must be fetched before it is converted.
 */
package com.sl.whale.search.viewmodel

import android.net.Uri
import com.sl.whale.api.ApiClient
import com.sl.whale.api.BaseResp
import com.sl.whale.search.model.WhaleSearchTitleModel
import com.sl.whale.search.model.resp.WhaleSearchUserResp
import com.sl.whale.search.repository.ApiSearchService
import com.selvanix.music.common.service.paging.PagingEntity
import io.reactivex.Observable

class UserSearchViewModel : SearchPagingViewModel<WhaleSearchUserResp>() {

    private val apiService = ApiClient.getInstance().create(ApiSearchService::class.java)
    /**
     * Read by getKeyword() and by the show-all link in the title row, while fetching uses the
     * query the base class passes in.
     */
    private var keyword = ""
    private var currentPage = 1

    fun search(queryStr: String) {
        keyword = queryStr
        submit(queryStr)
    }

    fun getKeyword() = keyword

    override fun onCreateObservable(query: String?, page: Int, pageSize: Int): Observable<BaseResp<ArrayList<WhaleSearchUserResp>>> {
        return fetchUserPage(query, page, pageSize)
    }

    override fun doTransformInBackground(respV: BaseResp<ArrayList<WhaleSearchUserResp>>): PagingEntity<Any> {
        return convertResponse(respV)
    }

    fun fetchUserPage(keyword: String?, page: Int, pageSize: Int): Observable<BaseResp<ArrayList<WhaleSearchUserResp>>> {
        currentPage = page
        return apiService.getUserSearch(keyword ?: "", pageSize, page)

    }

    fun convertResponse(responseV: BaseResp<ArrayList<WhaleSearchUserResp>>):
            PagingEntity<Any> {

        // Stays END_PAGE when the result is null or empty, which stops paging; otherwise page N
        // yields N + 1, so page 1 gives 2.
        var nextPage: Int? = PagingEntity.END_PAGE
        val list: MutableList<Any> = ArrayList()
        val userListV = responseV.result

        if (userListV?.isNotEmpty() == true) {

            // insert title
            if (currentPage == 1 && !isEmptyResult()) {
                // The title row goes only before page 1's users, and only while isEmptyResult()
                // returns false.
                val titleData = WhaleSearchTitleModel(
                        "用户结果",
                        "expectopatronum://searchshowall?key_index=2&click_from_search_more=true&search=" + Uri.encode(keyword),
                        true)
                list.add(titleData)
            }

            // insert user result
            list.addAll(userListV)

            // get next page
            nextPage = currentPage + 1
        }
        return PagingEntity.create(list, nextPage)
    }
}
