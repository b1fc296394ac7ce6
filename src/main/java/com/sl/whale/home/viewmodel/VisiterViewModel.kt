package com.sl.whale.home.viewmodel

import android.arch.lifecycle.LiveData
import android.arch.lifecycle.MutableLiveData
import com.selvanix.music.common.service.business.rxapi.RxApi
import com.selvanix.music.ktx.core.KtxCallback
import com.selvanix.music.util.AppContextHolder
import com.sl.whale.api.ApiClient
import com.sl.whale.api.ApiSubscriber
import com.sl.whale.api.BaseResp
import com.sl.whale.user.model.Visiter
import com.sl.whale.user.repository.ApiUserHomeInfoRxService
import com.ut.device.UTDevice

/**
 * The visitor identity of this device, asked from the server by its device id.
 */
class VisiterViewModel : KtxCallback() {
    private val visiter = MutableLiveData<Visiter>()

    fun liveData(): LiveData<Visiter> = visiter

    fun load() {
        val deviceId = UTDevice.getUtdid(AppContextHolder.getContext())
        RxApi.execute(this, ApiClient.getInstance().create(ApiUserHomeInfoRxService::class.java).getVisiterUserInfo(deviceId),
                object : ApiSubscriber<BaseResp<Visiter>>() {
                    override fun success(resp: BaseResp<Visiter>?) {
                        if (resp?.status == "0" && resp.result != null) {
                            visiter.value = resp.result
                        }
                    }
                })
    }
}
