package com.sl.whale.search.viewmodel

import android.arch.lifecycle.MutableLiveData
import com.sl.whale.api.ApiClient
import com.sl.whale.api.ApiSubscriber
import com.sl.whale.api.BaseResp
import com.sl.whale.search.model.resp.WhaleAssociaiteItemResp
import com.sl.whale.search.repository.ApiSearchService
import com.selvanix.music.common.service.business.rxapi.RxApi
import com.selvanix.music.ktx.core.KtxCallback

/**
 * The suggestions for the text typed into the search box; an answer for older text is dropped.
 */
class WhaleAssociateViewModel : KtxCallback() {

    private val apiService = ApiClient.getInstance().create(ApiSearchService::class.java)
    private var mRequest: ApiSubscriber<BaseResp<ArrayList<WhaleAssociaiteItemResp>>>? = null

    val associateList = MutableLiveData<List<WhaleAssociaiteItemResp>>()

    fun associate(keyword: String) {
        mRequest?.dispose()
        val request = object : ApiSubscriber<BaseResp<ArrayList<WhaleAssociaiteItemResp>>>() {
            override fun success(resp: BaseResp<ArrayList<WhaleAssociaiteItemResp>>) {
                associateList.value = resp.result ?: emptyList<WhaleAssociaiteItemResp>()
            }
        }
        mRequest = request
        RxApi.execute(this, apiService.getAssociate(keyword), request)
    }
}
