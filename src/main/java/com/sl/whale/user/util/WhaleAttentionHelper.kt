/*
 * Follows and unfollows users, sending the user through login first when not signed in, and keeps
 * an in-memory list of ids followed through this object. followUser and unfollowUser check the
 * login state, then either run doFollow or doUnfollow at once or hand it to login as a Runnable.
 * Each request then goes through RxApi.execute on the shared followService. Status "0" updates the
 * list, shows a toast and posts a FollowEvent, status "2000" is ignored silently, and any other
 * status shows the server's msg. isFollowed reads only that list, so it knows only follows that
 * succeeded here since the process started.
 */
package com.sl.whale.user.util

import com.sl.whale.R
import com.sl.whale.api.ApiClient
import com.sl.whale.api.ApiSubscriber
import com.sl.whale.api.BaseResp
import com.sl.whale.user.event.FollowEvent
import com.sl.whale.user.manager.UserManager2
import com.sl.whale.user.repository.ApiUserFollowService
import com.selvanix.music.common.service.business.rxapi.RxApi
import com.selvanix.music.eventcenter.EventBusHolder
import com.selvanix.music.util.ContextUtil
import com.selvanix.music.util.DebugUtil
import com.selvanix.music.util.ToastUtil
import kotlin.LazyThreadSafetyMode
import kotlin.lazy

/**
 * The constructor is private, so callers reach the single object through instance or
 * getLazyInstance.
 */
class WhaleAttentionHelper private constructor() {
    companion object {
        /**
         * SYNCHRONIZED lazy creates the helper once, even when several threads ask for it at the
         * same time.
         */
        val instance: WhaleAttentionHelper by lazy(mode = LazyThreadSafetyMode.SYNCHRONIZED) {
            WhaleAttentionHelper()
        }

        fun getLazyInstance(): WhaleAttentionHelper = instance
    }

    private val followService = ApiClient.getInstance().create(ApiUserFollowService::class.java)

    /**
     * Starts empty and is filled only by successful doFollow calls, so isFollowed returns false
     * for users followed elsewhere or before this process started.
     */
    private val followedUserIds = arrayListOf<Long>()

    fun followUser(targetUserId: Long) {
        if (UserManager2.getInstance().isLogin) {
            doFollow(targetUserId)
        } else {
            // doFollow is not called here; it is passed to login as a Runnable.
            UserManager2.getInstance().login(ContextUtil.getContext(),
                    Runnable { doFollow(targetUserId) })
        }
    }

    fun isFollowed(userId: Long): Boolean {
        return followedUserIds.contains(userId)
    }

    fun unfollowUser(targetUserId: Long) {
        if (UserManager2.getInstance().isLogin) {
            doUnfollow(targetUserId)
        } else {
            UserManager2.getInstance().login(ContextUtil.getContext(),
                    Runnable { doUnfollow(targetUserId) })
        }
    }

    private fun doFollow(userId: Long) {
        // Sends 1 as the second argument for follow, while doUnfollow sends 0.
        RxApi.execute(followService.followUser(userId, 1),
                object : ApiSubscriber<BaseResp<Any>?>() {
                    override fun success(baseResp: BaseResp<Any>?) {
                        super.success(baseResp)
                        // A null response does nothing: there is no toast, no list change and no
                        // event.
                        baseResp?.let { resp ->
                            when (resp.status) {
                                "0" -> {
                                    followedUserIds.add(userId)
                                    ToastUtil.show(
                                            ContextUtil.getContext().getString(R.string.whale_follow_tips)
                                    )
                                    EventBusHolder.getInstance().post(FollowEvent(userId, true))
                                }
                                "2000" -> {
                                    // 该状态不提示
                                }
                                else -> {
                                    // Shows the server-supplied msg for any status other than "0"
                                    // or "2000".
                                    ToastUtil.show(resp.msg)
                                }
                            }
                        }
                    }

                    // Stack traces are printed only when DebugUtil reports a debug build. The user
                    // gets the generic error toast either way.
                    override fun onError(e: Throwable) {
                        if (DebugUtil.isDebug()) {
                            e.printStackTrace()
                        }
                        ToastUtil.show(ContextUtil.getContext().getString(R.string.whale_error_tip))
                    }
                })
    }

    private fun doUnfollow(userId: Long) {
        RxApi.execute(followService.unFollowUser(userId, 0),
                object : ApiSubscriber<BaseResp<Any>?>() {
                    override fun success(baseResp: BaseResp<Any>?) {
                        baseResp?.let {
                            when (it.status) {
                                "0" -> {
                                    ToastUtil.show(
                                            ContextUtil.getContext().getString(R.string.whale_unfollow_tips)
                                    )
                                    // Removes the first entry equal to userId, and does nothing if
                                    // that id is not in the list.
                                    followedUserIds.remove(userId)
                                    EventBusHolder.getInstance().post(FollowEvent(userId, false))
                                }
                                "2000" -> {
                                    // 该状态不提示
                                }
                                else -> {
                                    ToastUtil.show(it.msg)
                                }
                            }
                        }
                    }

                    override fun onError(e: Throwable) {
                        if (DebugUtil.isDebug()) {
                            e.printStackTrace()
                        }
                        ToastUtil.show(ContextUtil.getContext().getString(R.string.whale_error_tip))
                    }
                })
    }
}
