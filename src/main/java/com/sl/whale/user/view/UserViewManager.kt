package com.sl.whale.user.view

import com.selvanix.music.common.service.business.rxapi.RxApi
import com.sl.whale.api.ApiClient
import com.sl.whale.api.ApiSubscriber
import com.sl.whale.api.BaseResp
import com.sl.whale.user.model.UserDetail
import com.sl.whale.user.repository.ApiUserHomeInfoRxService
import com.sl.whale.user.util.UserManager

/**
 * Keeps what the screens show of the signed-in user current: refresh() asks the server for the
 * user's profile and stores its name, avatar and level.
 */
class UserViewManager private constructor() {
    companion object {
        private val instance = UserViewManager()

        @JvmStatic
        fun getInstance() = instance
    }

    fun refresh() {
        val manager = UserManager.getInstance()
        if (!manager.getUserStatus().isLogin()) {
            return
        }
        RxApi.execute(ApiClient.getInstance().create(ApiUserHomeInfoRxService::class.java).getUserDetailInfo(manager.getUserId()),
                object : ApiSubscriber<BaseResp<UserDetail>>() {
                    override fun success(resp: BaseResp<UserDetail>?) {
                        val detail = resp?.result
                        if (resp?.status != "0" || detail == null) {
                            return
                        }
                        val user = manager.getUser()
                        user.name = detail.name
                        user.headFile = detail.headFile
                        user.level = detail.level
                        manager.setUser(user)
                        manager.updateUserStatus(manager.getUserStatus().apply { level = detail.level })
                    }
                })
    }
}
