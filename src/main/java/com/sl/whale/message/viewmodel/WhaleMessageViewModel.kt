package com.sl.whale.message.viewmodel

import android.arch.lifecycle.LiveData
import android.arch.lifecycle.MutableLiveData
import com.sl.whale.api.ApiClient
import com.sl.whale.api.ApiSubscriber
import com.sl.whale.api.BaseResp
import com.sl.whale.message.repository.ApiMessageService
import com.sl.whale.message.repository.resp.UnreadCountResp
import com.selvanix.music.common.service.business.rxapi.RxApi
import com.selvanix.music.ktx.core.KtxCallback

/**
 * How many of the user's messages are unread, asked of the server; none when it can't tell
 * (not logged in, no network).
 */
class WhaleMessageViewModel : KtxCallback() {
    private val unread = MutableLiveData<Long>()

    fun unreadCount(): LiveData<Long> = unread

    fun load() {
        RxApi.execute(this, ApiClient.getInstance().create(ApiMessageService::class.java).getUnreadCount(),
                object : ApiSubscriber<BaseResp<UnreadCountResp>>() {
                    override fun success(resp: BaseResp<UnreadCountResp>?) {
                        unread.value = if (resp?.status == "0") resp.result?.count ?: 0L else 0L
                    }

                    override fun onError(e: Throwable) {
                        super.onError(e)
                        unread.value = 0L
                    }
                })
    }
}
