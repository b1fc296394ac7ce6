package com.sl.whale.clientconfig

import android.app.Activity
import android.os.Build
import com.selvanix.music.common.service.business.rxapi.RxApi
import com.sl.whale.api.ApiClient
import com.sl.whale.api.ApiSubscriber
import com.sl.whale.api.BaseResp

/**
 * Asks the server for this client's settings (by device model and SDK level) and hands them to
 * the listener; a failed request hands null.
 */
object ClientConfigHelper {
    interface ClientConfigListener {
        fun onClientConfig(resp: ClientConfigResp?)
    }

    @JvmStatic
    fun requestConfig(activity: Activity, listener: ClientConfigListener) {
        RxApi.execute(ApiClient.getInstance().create(ApiClientConfigService::class.java).getClientConfig(Build.MODEL, Build.VERSION.SDK_INT),
                object : ApiSubscriber<BaseResp<ClientConfigResp>>() {
                    override fun success(resp: BaseResp<ClientConfigResp>?) {
                        if (!activity.isFinishing) {
                            listener.onClientConfig(if (resp?.status == "0") resp.result else null)
                        }
                    }

                    override fun onError(e: Throwable) {
                        super.onError(e)
                        if (!activity.isFinishing) {
                            listener.onClientConfig(null)
                        }
                    }
                })
    }
}
