/*
 * Turns paged user-work responses into FeedVO items for a video feed, and offers actions on those
 * items: toggling a thumbs-up, sharing, and fetching a missing audio URL before running a
 * callback. refresh sets the paging sizes and submits; the paging base then hands the raw response
 * to doTransformInBackground, which goes through transformResponse and buildFeedList. The
 * syncLyric flag decides how each item's playback start time is chosen. Network actions run
 * through RxApi with private subscribers that update the FeedVO in place and report problems with
 * toasts.
 */
package com.sl.whale.feeds.userwork

import android.content.Context
import android.text.TextUtils
import com.alimusic.share.ShareManager
import com.sl.whale.R
import com.sl.whale.api.ApiClient
import com.sl.whale.api.ApiSubscriber
import com.sl.whale.api.BaseResp
import com.sl.whale.feeds.event.FeedFavChangedEvent
import com.sl.whale.feeds.model.FeedVO
import com.sl.whale.share.model.ShareCommonInfo
import com.sl.whale.user.repository.ApiUserHomeInfoRxService
import com.sl.whale.user.repository.ApiUserThumbupService
import com.sl.whale.user.util.UserManager
import com.sl.whale.work.model.resp.UserWorkResp
import com.selvanix.music.common.service.business.rxapi.RxApi
import com.selvanix.music.common.service.paging.PagedListViewModel
import com.selvanix.music.common.service.paging.PagingEntity
import com.selvanix.music.common.service.uiframework.XiamiUiBaseActivity
import com.selvanix.music.eventcenter.EventBusHolder
import com.selvanix.music.image.ImageLoader
import com.selvanix.music.uibase.manager.AppManager
import com.selvanix.music.util.ContextUtil
import com.selvanix.music.util.DebugUtils
import com.selvanix.music.util.ToastUtil
import java.net.URLEncoder

/**
 * Paged list model whose raw page data is an untyped response, cast back to a list of UserWorkResp
 * when each page is transformed.
 */
abstract class UserWorkFeedViewModel<Req, Item> : PagedListViewModel<Req, Any?, Item>() {

    /**
     * Page size 5 and prefetch distance 2 are set before submit so they apply to the load that
     * submit starts.
     */
    fun refresh() {
        pagingHelper.setPageSize(5)
        pagingHelper.setPrefetchDistance(2)
        submit()
    }

    /**
     * Nothing in this class changes it, so with the default 0 the next page key handed to
     * PagingEntity.create is 1.
     */
    protected var mCurrentPage: Int = 0

    /**
     * When true, each item's start time comes from the lyric timing; when false, every item starts
     * at 0 and is marked audio only.
     */
    protected var syncLyric = true

    @Suppress("UNCHECKED_CAST")
    override fun doTransformInBackground(data: Any?): PagingEntity<Any> {
        // Generic types are erased, so this cast checks only that the data is a BaseResp; a wrong
        // element type fails later, when items are read.
        return transformResponse(data as BaseResp<ArrayList<UserWorkResp>>)
    }

    open fun transformResponse(response: BaseResp<ArrayList<UserWorkResp>>): PagingEntity<Any> {
        return PagingEntity.create<Any>(buildFeedList(response), mCurrentPage + 1)
    }

    /**
     * Builds one FeedVO for each result entry, in response order; a null result gives an empty
     * list and preloads nothing.
     */
    protected fun buildFeedList(response: BaseResp<ArrayList<UserWorkResp>>): List<Any> {
        val list = arrayListOf<Any>()
        val imgs = arrayListOf<String>()

        response.result?.forEach { resp ->
            val vo = FeedVO().apply {
                setId(resp.song_id)
                setArticleId(resp.id.toString())
                setImage(resp.user_head_url)
                setCover(resp.first_frame)
                setCommentNum(resp.commentCount.toString())
                setPlayNum(resp.playedCount.toString())
                setThumbupnum(resp.thumbupCount.toString())
                setHasbackup(resp.isThumbup)
                setIsfollowed(resp.isConcerned)
                setMusicColorId(resp.bkg_id)
                setVideoType(resp.same_style_song_choose_type)
                setSameStyleBeginTime(resp.same_style_song_begin_time)
                setSameStyleEndTime(resp.same_style_song_end_time)
                setVideoPath(resp.video_url)
                setDuration(resp.duration)
                setUserId(resp.user_id)
                setDesc(resp.message)
                setMusicTime(resp.beginTime)
                setMusicEndTime(resp.endTime)
                // Falls back to the song title when the video name is null or empty.
                setName(if (TextUtils.isEmpty(resp.user_video_name)) resp.song_title else resp.user_video_name)
                setNickname(resp.user_name)
                setIsneedLyric(resp.need_lyric == 1)
                setAudioOnly(resp.audio_only)

                if (syncLyric) {
                    // start playback a few seconds before the first lyric line
                    if (isNeedLyric) {
                        // A non-zero beginTime means the clip already has a set start, so playback
                        // begins at 0. Otherwise it begins 3 seconds before the first lyric line.
                        // For example, a lyric_starttime of 12000 gives 9000, while 2500 stays at
                        // 2500 because it is not above 3000.
                        musicBeginTime = if (resp.beginTime > 0) 0 else resp.lyric_starttime
                        if (musicBeginTime > 3000) {
                            musicBeginTime -= 3000
                        }
                    }

                    // Guards against a segment shorter than 10 seconds. For example, an endTime of
                    // 15000 with a start of 9000 leaves 6000, so the start resets to 0. This check
                    // also runs when no lyric is needed.
                    if (resp.endTime - musicBeginTime < 10000) {
                        setMusicBeginTime(0)
                    }
                } else {
                    musicBeginTime = 0
                    isAudioOnly = true
                }

                lyricTrc = resp.lyricTrc
                lyricStartLine = resp.lyric_startline.toInt()
                imgs.add(resp.first_frame)
                setTopic(resp.topic?.title ?: "")
                setRawTopic(resp.topic)
                // The work counts as public only when isPrivate is exactly 0.
                setIspublic(resp.isPrivate == 0L)
                musicId = resp.id
                sharedCount = resp.sharedCount.toString()
                bucket = resp.bucket
                traceId = resp.trace_id
                pixel_w = resp.pixel_w
                pixel_h = resp.pixel_h
                setUnavailable(resp.isUnavailable())
                // Any non-zero song_deleted value marks the music as deleted.
                isMusicDeleted = resp.song_deleted != 0
                isChorusBan = resp.userSetIsChorusBan
                f0ShiftOriginal = resp.f0_shift_original
                audioUrl = resp.audio_url
                voiceLengthSec = resp.voice_length_sec
                duetPart = resp.duet_part
                isDuetAvailable = resp.duetAvailable
                chorusInfo = resp.chorusInfo
                isChorus = resp.isChorus
                duetAlignOffset = resp.duetAccAlignOffset
            }
            list.add(vo)
        }
        // Preloading starts only after every item is built, using the first-frame URLs in the same
        // order as the items.
        preloadImages(imgs)
        return list
    }

    private fun preloadImages(list: List<String>) {
        val it = list.iterator()
        while (it.hasNext()) {
            ImageLoader.preload(it.next())
        }
    }

    // deleted, blocked, or private and not owned by the current user
    private fun UserWorkResp.isUnavailable(): Boolean {
        return deleted != 0L
                || blocked != 0
                || (isPrivate != 0L && user_id.toString() != UserManager.getUser().getUserId())
    }

    /**
     * The current hasbackup value picks the request: cancel if already thumbed up, otherwise thumb
     * up. The flag itself flips only when the subscriber sees success. articleId must parse as a
     * Long, or toLong throws before any request is made.
     */
    fun toggleThumbup(bean: FeedVO) {
        val observer = ThumbupSubscriber(bean)
        val service = ApiClient.getInstance().create(ApiUserThumbupService::class.java)
        when (bean.hasbackup) {
            true -> RxApi.execute(this, service.cancelThumbup(bean.articleId.toLong()), observer)
            false -> RxApi.execute(this, service.thumbup(bean.articleId.toLong()), observer)
        }
    }

    private class ThumbupSubscriber internal constructor(private val vo: FeedVO) : ApiSubscriber<Any?>() {

        @Suppress("UNCHECKED_CAST")
        override fun success(data: Any?) {
            handleResult(data as BaseResp<Any>?)
        }

        /**
         * Status "0" flips the flag and posts FeedFavChangedEvent with the new state. Status
         * "2000" is ignored without a message. Any other status shows the server message. A null
         * response changes nothing.
         */
        protected fun handleResult(rsp: BaseResp<Any>?) {
            super.success(rsp)
            if (rsp != null) {
                if (rsp.status == "0") {
                    vo.setHasbackup(!vo.hasbackup)
                    EventBusHolder.getInstance().post(FeedFavChangedEvent(vo.articleId, vo.hasbackup))
                } else if (rsp.status != "2000") {
                    ToastUtil.show(rsp.msg)
                }
            }
        }

        /**
         * Every request error shows the same generic tip; the stack trace is printed only in debug
         * builds.
         */
        override fun onError(throwable: Throwable) {
            if (DebugUtils.isDebug()) {
                throwable.printStackTrace()
            }
            ToastUtil.show(ContextUtil.getContext().getString(R.string.whale_error_tip))
        }
    }

    fun share(bean: FeedVO) {
        val model = ShareCommonInfo().apply {
            title = bean.buildShareTitle()
            content = ContextUtil.getContext().getString(R.string.whale_video_share_content)
            imageUrl = bean.coverUrl
            isOwner = bean.userId.toString() == UserManager.getUser().getUserId()
            songId = bean.songId
            workId = bean.workId
            chorusState = bean.chorusState
            useType = bean.useType
            val schemaUrl = "expectopatronum://videoDetailPage?article_id=${bean.articleId}"
            // The app scheme URL is percent-encoded so it can sit inside the url query parameter
            // of the web link. If encoding throws, the raw scheme URL is used instead.
            val url = try {
                URLEncoder.encode(schemaUrl, "utf-8")
            } catch (e: Exception) {
                e.printStackTrace()
                schemaUrl
            }
            linkUrl = "https://video.example/h5/view/index.html?id=${bean.articleId}&url=$url"
        }

        // Sharing happens only when the top activity is a XiamiUiBaseActivity; otherwise the built
        // model is dropped and nothing is shown.
        val activity = AppManager.getInstance().topActivity
        if (activity is XiamiUiBaseActivity) {
            ShareManager.getInstance().share(activity, model, "视频播放页_分享页")
        }
    }

    /**
     * With an audio URL already present, the callback runs at once on the caller's thread.
     * Otherwise it runs only after the audio info request succeeds, and may never run.
     */
    fun ensureAudioUrl(feedVO: FeedVO, method: (FeedVO) -> Unit) {
        if (feedVO.audioUrl.isEmpty()) {
            val service = ApiClient.getInstance().create(ApiUserHomeInfoRxService::class.java)
            RxApi.execute(this, service.getAudioInfo(feedVO.workId.toString()), AudioInfoSubscriber(feedVO, method))
        } else {
            method(feedVO)
        }
    }

    private class AudioInfoSubscriber(
        private val vo: FeedVO, private val method: (FeedVO) -> Unit
    ) : ApiSubscriber<Any?>() {

        @Suppress("UNCHECKED_CAST")
        override fun success(data: Any?) {
            handleAudioResult(data as BaseResp<Map<String, String>>?)
        }

        /**
         * The callback runs only when the result holds a non-empty "raw_audio" entry. That value
         * is stored on the item, so later ensureAudioUrl calls skip the request. Every other
         * outcome shows the "try again later" toast instead.
         */
        fun handleAudioResult(rsp: BaseResp<Map<String, String>>?) {
            super.success(rsp)
            if (rsp != null) {
                if (rsp.result != null) {
                    val audio = rsp.result?.get("raw_audio")
                    if (audio != null && audio.isNotEmpty()) {
                        vo.audioUrl = audio
                        method(vo)
                        return
                    }
                }
            }
            ToastUtil.show("合唱模式即将开启，稍后再试")
        }
    }

    private fun FeedVO.buildShareTitle(): String {
        val context: Context = ContextUtil.getContext()
        // useType 2 uses the duet title with the partner's name; every other value uses the
        // standard title with the user and song names.
        return when (useType) {
            2 -> {
                val originUserName = userName
                var anotherUserName: String? = null
                val chorusInfo = this.chorusInfo
                if (chorusInfo != null && chorusInfo.participateUserInfo.isNotEmpty()) {
                    // A partner name is chosen only when there are exactly two participants:
                    // whichever entry does not match userName, so [A, B] with userName A gives B.
                    // Any other count leaves the partner name as an empty string.
                    if (chorusInfo.participateUserInfo.size == 2) {
                        //二重奏
                        anotherUserName = if (TextUtils.equals(originUserName, chorusInfo.participateUserInfo[0].name)) {
                            chorusInfo.participateUserInfo[1].name
                        } else {
                            chorusInfo.participateUserInfo[0].name
                        }

                    }
                }
                context.getString(R.string.whale_video_share_duet_title, originUserName, anotherUserName ?: "", songName)
            }
            else -> context.getString(R.string.whale_video_share_title, userName, songName)
        }
    }
}
