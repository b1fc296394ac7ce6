/*
 * Sends video privacy and duet-setting changes to the server through one shared service proxy, and
 * reports each outcome with a toast. Each method passes its request to RxApi.execute with the
 * caller's optional KtxCallback and an anonymous ApiSubscriber, and only a non-null response with
 * status "0" counts as success. The privacy update posts a UserPrivacyEvent on both success and
 * failure, so listeners always receive a state to show. The duet update posts a DuetConfigEvent
 * only on success.
 */
package com.sl.whale.user.util

import com.sl.whale.api.ApiClient
import com.sl.whale.api.ApiSubscriber
import com.sl.whale.api.BaseResp
import com.sl.whale.user.event.DuetConfigEvent
import com.sl.whale.user.event.UserPrivacyEvent
import com.sl.whale.user.repository.ApiUpdateVideoConfigService
import com.selvanix.music.common.service.business.rxapi.RxApi
import com.selvanix.music.eventcenter.EventBusHolder
import com.selvanix.music.ktx.core.KtxCallback
import com.selvanix.music.util.ToastUtil
import com.sl.whale.R

/**
 * 更新视频相关配置工具类
 */
object VideoConfigUpdater {
    private val updateVideoConfigService =
            ApiClient.getInstance().create(ApiUpdateVideoConfigService::class.java)

    /**
     * 更新视频隐私
     * @param isPrivate true：私密
     */
    fun updateVideoPrivacy(
            callback: KtxCallback?,
            videoId: Long,
            isPrivate: Boolean
    ) {
        // The privacy flag goes to the server as an integer: true becomes 1 and false becomes 0.
        val type = if (isPrivate) 1 else 0
        RxApi.execute(callback,
                updateVideoConfigService.updateVideoPrivacy(videoId, type),
                object : ApiSubscriber<BaseResp<Any>?>() {
                    override fun success(r: BaseResp<Any>?) {
                        super.success(r)
                        // A null response or any status other than "0" takes the failure branch.
                        if (r?.status == "0") {
                            if (isPrivate) {
                                ToastUtil.show("作品已设为私密")
                            } else {
                                ToastUtil.show("作品已设为公开")
                            }
                            // Success posts the negation of isPrivate, while both failure paths
                            // post isPrivate itself. For a request with isPrivate = true, success
                            // posts false and failure posts true.
                            EventBusHolder.getInstance().post(UserPrivacyEvent(videoId, !isPrivate))
                        } else {
                            ToastUtil.show("出错了哦，尴尬 (。·́︿·̀。)～")
                            // 如果更新失败抛出原来的状态
                            EventBusHolder.getInstance().post(UserPrivacyEvent(videoId, isPrivate))
                        }
                    }

                    // Errors raised by the request arrive here instead of success, and get the
                    // same toast and event as a non-"0" status.
                    override fun onError(e: Throwable) {
                        super.onError(e)
                        ToastUtil.show("出错了哦，尴尬 (。·́︿·̀。)～")
                        // 如果更新失败抛出原来的状态
                        EventBusHolder.getInstance().post(UserPrivacyEvent(videoId, isPrivate))
                    }
                })
    }

    /**
     * 更新合唱视频配置
     * @param duetMode 合唱模式
     * @param videoId 视频id
     * @param isDuet 是否为合唱视频
     */
    fun updateDuetConfig(
            callback: KtxCallback?,
            duetMode: Int,
            videoId: Long = 0,
            isDuet: Boolean = false
    ) {
        // When callers omit them, videoId is 0 and isDuet is false. Only duetMode and videoId are
        // sent; isDuet is used only in the event.
        RxApi.execute(callback,
                updateVideoConfigService.updateDuetConfig(duetMode, videoId),
                object : ApiSubscriber<BaseResp<Any>?>() {
                    override fun success(o: BaseResp<Any>?) {
                        super.success(o)
                        if (o?.status == "0") {
                            ToastUtil.show(R.string.whale_setting_success)
                            // The event repeats the request arguments, not values read from the
                            // response.
                            val ev = DuetConfigEvent(videoId, duetMode, isDuet)
                            EventBusHolder.getInstance().post(ev)
                        } else {
                            ToastUtil.show(R.string.whale_setting_failed)
                        }
                    }

                    // On failure only a toast is shown, and no DuetConfigEvent is posted.
                    override fun onError(e: Throwable) {
                        super.onError(e)
                        ToastUtil.show(R.string.whale_setting_failed)
                    }
                })
    }
}
