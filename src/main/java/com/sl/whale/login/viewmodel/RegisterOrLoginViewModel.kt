package com.sl.whale.login.viewmodel

import android.arch.lifecycle.MutableLiveData
import com.sl.whale.R
import com.sl.whale.api.ApiClient
import com.sl.whale.api.ApiSubscriber
import com.sl.whale.api.BaseResp
import com.sl.whale.login.repository.ApiLoginService
import com.sl.whale.login.repository.MessageCodeResp
import com.sl.whale.user.model.User
import com.sl.whale.user.model.UserStatus
import com.sl.whale.user.util.UserManager
import com.selvanix.music.common.service.business.rxapi.RxApi
import com.selvanix.music.ktx.core.KtxCallback
import com.selvanix.music.uikit.statelayout.StateLayout
import com.selvanix.music.util.ToastUtil

/**
 * Phone login: asks the backend for an SMS code, then logs in with it. The state layout shows
 * loading while a request runs; a failed answer shows the backend's message.
 */
class RegisterOrLoginViewModel : KtxCallback() {
    private val service = ApiClient.getInstance().create(ApiLoginService::class.java)

    val messageCodeResult = MutableLiveData<MessageCodeResp>()
    val userResult = MutableLiveData<User>()

    fun requestMessageCode(phone: String, type: String, stateLayout: StateLayout) {
        stateLayout.changeState(StateLayout.State.Loading)
        RxApi.execute(this, service.sendSmsCode(phone, type), object : ApiSubscriber<BaseResp<MessageCodeResp>>() {
            override fun success(resp: BaseResp<MessageCodeResp>?) {
                stateLayout.changeState(StateLayout.State.INIT)
                if (resp?.status == "0") {
                    messageCodeResult.value = resp.result
                } else {
                    showFailure(resp)
                }
            }

            override fun onError(e: Throwable) {
                stateLayout.changeState(StateLayout.State.INIT)
                ToastUtil.show(R.string.whale_error_tip)
            }
        })
    }

    fun login(agreed: Boolean, phone: String, code: String, stateLayout: StateLayout) {
        if (!agreed) {
            ToastUtil.show("请先阅读并同意用户协议")
            return
        }
        if (code.isBlank()) {
            ToastUtil.show("验证码不能为空哦")
            return
        }
        stateLayout.changeState(StateLayout.State.Loading)
        RxApi.execute(this, service.login(phone.trim(), code.trim()), object : ApiSubscriber<BaseResp<User>>() {
            override fun success(resp: BaseResp<User>?) {
                stateLayout.changeState(StateLayout.State.INIT)
                val user = resp?.result
                if (resp?.status == "0" && user != null) {
                    UserManager.instance.updateUserStatus(UserStatus(UserStatus.TYPE_LOGIN, user.token, user.level))
                    userResult.value = user
                } else {
                    showFailure(resp)
                }
            }

            override fun onError(e: Throwable) {
                stateLayout.changeState(StateLayout.State.INIT)
                ToastUtil.show(R.string.whale_error_tip)
            }
        })
    }

    private fun showFailure(resp: BaseResp<*>?) {
        if (resp != null && resp.status != "2000") {
            ToastUtil.show(resp.msg)
        }
    }
}
