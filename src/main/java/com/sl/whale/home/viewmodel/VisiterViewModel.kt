package com.sl.whale.home.viewmodel

import android.arch.lifecycle.LiveData
import android.arch.lifecycle.MutableLiveData
import com.sl.whale.api.ApiClient
import com.sl.whale.api.ApiSubscriber
import com.sl.whale.api.BaseResp
import com.sl.whale.user.model.UserStatus
import com.sl.whale.user.model.Visiter
import com.sl.whale.user.repository.ApiUserHomeInfoRxService
import com.sl.whale.user.util.UserManager
import com.selvanix.music.common.service.business.rxapi.RxApi
import com.selvanix.music.ktx.core.KtxCallback
import com.selvanix.music.util.AppContextHolder
import com.ut.device.UTDevice

/**
 * The visitor session: a device that has none yet gets one from the backend (a visitor id and
 * token), which becomes the user status unless someone is logged in.
 */
class VisiterViewModel : KtxCallback() {
    private val visiter = MutableLiveData<Visiter>()

    fun liveData(): LiveData<Visiter> = visiter

    fun load() {
        if (UserManager.instance.getVisiterUserId().isNotEmpty()) {
            return
        }
        val service = ApiClient.getInstance().create(ApiUserHomeInfoRxService::class.java)
        RxApi.execute(this, service.getVisiterUserInfo(UTDevice.getUtdid(AppContextHolder.getContext())), object : ApiSubscriber<BaseResp<Visiter>>() {
            override fun success(resp: BaseResp<Visiter>?) {
                val result = resp?.result
                if (resp?.status == "0" && result != null) {
                    UserManager.instance.setUserStatus(UserStatus(UserStatus.TYPE_VISITOR, result.usertoken))
                    visiter.value = result
                }
            }
        })
    }
}
