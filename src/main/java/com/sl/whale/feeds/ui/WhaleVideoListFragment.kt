/*
 * Shows a paged list of user work videos, snaps scrolling to one item at a time and plays the
 * snapped item in a single floating player view that moves between item holders. Snap changes, a
 * finished refresh and resume all go through removeYoukuVideoView then findToPlay. Those two stop
 * and detach the shared player, attach it to the holder at the target position, build a FeedItem
 * from that row's FeedVO and start playback. The playing item is kept in mCurrentFeedVO and
 * mCurrentMediaBean, which feed the property maps sent with each click and exposure event. Item
 * taps reach this class through a callback set on each FeedViewHolder when it is created.
 */
package com.sl.whale.feeds.ui

import android.os.Bundle
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.PagerSnapHelper
import android.support.v7.widget.RecyclerView
import android.util.Pair
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.sl.whale.R
import com.sl.whale.api.BaseResp
import com.sl.whale.comment.ui.CommentBottomSheetDialogFragment
import com.sl.whale.feeds.WhaleMixPlayer
import com.sl.whale.feeds.event.ClearEvent
import com.sl.whale.feeds.event.FeedPlayEvent
import com.sl.whale.feeds.model.FeedItem
import com.sl.whale.feeds.model.FeedVO
import com.sl.whale.feeds.ui.uikit.YoukuVideoView
import com.sl.whale.feeds.userwork.UserWorkFeedViewModel
import com.sl.whale.feeds.viewholder.FeedViewHolder
import com.sl.whale.ktv.data.ParticipateUserInfo
import com.sl.whale.user.manager.UserManager2
import com.sl.whale.user.util.UserManager
import com.sl.whale.user.util.WhaleAttentionHelper
import com.sl.whale.usertrack.IWhalePageNameHolder
import com.sl.whale.usertrack.PageNameRegistry
import com.sl.whale.usertrack.UserTrack
import com.sl.whale.work.model.resp.UserWorkResp
import com.selvanix.core.network.NetworkStateMonitor
import com.selvanix.music.common.service.paging.PagedListAdapter
import com.selvanix.music.common.service.paging.PagedListFragment
import com.selvanix.music.common.service.paging.loadmore.FooterState
import com.selvanix.music.eventcenter.EventBusHolder
import com.selvanix.music.navigator.NavigatorBuilder
import com.selvanix.music.radio.ui.snap.OnSnapPositionChangeListener
import com.selvanix.music.radio.ui.snap.attachSnapHelper
import com.selvanix.music.uikit.lego.ILegoViewHolder
import com.selvanix.music.uikit.lego.OnLegoViewHolderListener
import com.selvanix.music.uikit.lego.adapter.LegoViewHolderWrapper
import com.selvanix.music.util.AppContextHolder
import com.selvanix.music.util.MainHandler
import com.selvanix.music.util.StreamConfig
import com.selvanix.music.util.ToastUtil
import com.selvanix.music.util.logtrack.LogTracker

/**
 * Subclasses supply getLayoutId, whose layout is expected to hold the recycler, swipe refresh and
 * state view ids looked up here, and getRefer, which is sent as the refer tracking property.
 */
abstract class WhaleVideoListFragment : PagedListFragment<Any, BaseResp<ArrayList<UserWorkResp>>, Any>(), IWhalePageNameHolder {

    protected var mSwipeRefresh: SwipeRefreshLayout? = null
    /**
     * Last snapped position, used only to pick which of the two gesture events is tracked. It
     * starts at 1, so a first snap to 0 counts as moving to a lower position.
     */
    private var mCurrentPositon = 1

    /**
     * Set to the current time in onContentViewCreated, then handed to the player view, the mix
     * player, every FeedViewHolder and each FeedPlayEvent.
     */
    var mSessionId: Long = 0
    /**
     * The one player view for the whole list. It is inflated once and re-parented into whichever
     * holder is playing.
     */
    private var mYoukuVideoView: YoukuVideoView? = null
    /**
     * Built by makeMediaBean for the item last passed to findToPlay. It stays null until a FeedVO
     * row is reached, and onNewResume uses that null to choose between starting at position 0 and
     * resuming this item.
     */
    private var mCurrentMediaBean: FeedItem? = null
    var mCurrentFeedVO: FeedVO? = null
    /**
     * Set when the user taps to pause, so that onNewResume does not restart playback. It is
     * cleared when another item is played or the user taps to play.
     */
    private var mIsManualPause = false
    /**
     * Set by onRefresh and cleared by the observer once rows are inserted at position 0.
     */
    private var mIsRefresh = false
    protected var mRecyclerView: RecyclerView? = null
    private var mMixPlayer: WhaleMixPlayer? = null

    /**
     * True between onNewResume and onNewPause. Snap changes are ignored otherwise, so a list that
     * is not in front does not start playback.
     */
    private var mIsFront = false
    private var mPagedListAdapter: PagedListAdapter? = null
    /**
     * Registered on the adapter in onContentViewCreated and unregistered in onDestroy.
     */
    private var mAdapterDataObserver: RecyclerView.AdapterDataObserver = object : RecyclerView.AdapterDataObserver() {
        override fun onItemRangeInserted(positionStart: Int, itemCount: Int) {
            super.onItemRangeInserted(positionStart, itemCount)
            // after a refresh fills the list from the top, restart playback at the first item
            if (positionStart == 0 && mIsRefresh) {
                // Removing before posting means several insert batches close together cause only
                // one restart. The 50 ms delay lets the new rows be laid out first, because
                // findViewHolderForAdapterPosition returns null for a row not yet laid out.
                MainHandler.handler.removeCallbacks(mRunnable)
                MainHandler.handler.postDelayed(mRunnable, 50L)
                mIsRefresh = false
            }
        }
    }

    /**
     * Restarts playback from the first row. It is posted only by the data observer and cancelled
     * in onDestroy.
     */
    private var mRunnable: Runnable = object : Runnable {
        override fun run() {
            removeYoukuVideoView()
            findToPlay(0)
        }
    }

    abstract fun getLayoutId(): Int

    abstract fun getRefer(): String

    override fun getRecyclerViewId(): Int {
        return R.id.feedsRefreshRecycler
    }

    override fun getStateViewId(): Int {
        return R.id.layout_state
    }

    override fun onContentViewInit(layoutInflater: LayoutInflater?, viewGroup: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflaterView(layoutInflater, getLayoutId(), viewGroup)
    }

    override fun onContentViewCreated(view: View?) {
        super.onContentViewCreated(view)
        mRecyclerView = view?.findViewById(R.id.feedsRefreshRecycler)
        mSwipeRefresh = view?.findViewById(R.id.feedsSwipeRefresh)

        // PagerSnapHelper makes each fling settle on exactly one item, so the snap position is the
        // item that should play.
        val pagerSnapHelper = PagerSnapHelper()
        mRecyclerView?.let {
            it.attachSnapHelper(pagerSnapHelper, object : OnSnapPositionChangeListener {
                override fun onSnapPositionChange(position: Int) {
                    if (mIsFront) {
                        LogTracker.d("WhaleVideoListFragment onSnapPositionChange")
                        removeYoukuVideoView()
                        findToPlay(position)

                        // A repeated snap to the same position plays again but is not tracked
                        // again.
                        if (mCurrentPositon != position) {
                            if (mCurrentPositon > position) {
                                UserTrack.commitClick("视频播放页", "手势下滑", getGlobalProperties())
                            } else {
                                UserTrack.commitClick("视频播放页", "手势上滑", getGlobalProperties())
                            }
                            mCurrentPositon = position
                        }
                    }
                }

                override fun onPositionVisible(position: Int) {
                    LogTracker.d("WhaleVideoListFragment onPositionVisible$position")
                }
            })
        }

        // Only inserts at position 0 while a refresh is pending restart playback; later page loads
        // do not.
        mRecyclerView?.adapter?.registerAdapterDataObserver(mAdapterDataObserver)

        mRecyclerView?.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
                // When loading the next page has failed, a new drag with the network available
                // retries the load, so the user can retry by swiping again.
                if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                    if (mPagedListAdapter != null
                            && mPagedListAdapter?.mLoadMoreFooter?.state == FooterState.FAIL) {
                        if (StreamConfig.isNetworkAvailable()) {
                            LogTracker.d("WhaleVideoListFragment retry")
                            ((onCreateViewModel()) as? UserWorkFeedViewModel<*, *>)?.retry()
                        }
                    }
                }
            }
        })


        // Later posted events and holders carry this id.
        mSessionId = System.currentTimeMillis()
        val myLayoutInflater = LayoutInflater.from(view?.context)
        val decorView = activity!!.window.decorView as ViewGroup
        // decorView is passed only to give layout params. attachToRoot is false, so the view is
        // not added there and only gets a parent through addYoukuVideoView.
        val float_view: View = myLayoutInflater.inflate(R.layout.whale_item_video_float_view, decorView, false)
        mYoukuVideoView = float_view.findViewById(R.id.youkuvideoview)
        mYoukuVideoView?.initPlayer(mSessionId)
        // Wraps the same player view and session. The `!!` requires the float layout to contain
        // the youkuvideoview id.
        mMixPlayer = WhaleMixPlayer(mYoukuVideoView!!, mSessionId)
        ((onCreateViewModel()) as? UserWorkFeedViewModel<*, *>)?.startLoad()
    }

    /**
     * Marks the list as not in front, tracks the stop and pauses both player layers. onPause
     * pauses the same way but keeps mIsFront and sends no event.
     */
    override fun onNewPause() {
        super.onNewPause()
        mIsFront = false
        UserTrack.commitClick("视频播放页", "停止播放", getGlobalProperties())
        mYoukuVideoView?.setOnPause(true)
        mMixPlayer?.pause()

    }

    override fun onPause() {
        super.onPause()
        mYoukuVideoView?.setOnPause(true)
        mMixPlayer?.pause()
    }


    /**
     * Sends a clear event with the outgoing item's feedKey, or an empty key if none, then stops
     * playback. The view is detached and reset only when it currently has a parent, so the call is
     * harmless before the first play.
     */
    private fun removeYoukuVideoView() {
        publishClearEvent(mCurrentMediaBean)
        mMixPlayer?.stopPlayback()
        val mParent = mYoukuVideoView?.parent
        if (mParent != null) {
            (mParent as ViewGroup).removeView(mYoukuVideoView)
            mYoukuVideoView?.reset()
        }
    }

    /**
     * Does nothing more when the holder at the position is not laid out or is not a
     * FeedViewHolder. The player view is attached before the row is checked to be a FeedVO. The
     * network check only shows a toast and does not stop the attempt.
     */
    private fun findToPlay(position: Int) {
        checkNetWork()
        val viewHolder = mRecyclerView?.findViewHolderForAdapterPosition(position)
        if (viewHolder is LegoViewHolderWrapper<*>) {
            val lgViewHolder = viewHolder.getLegoViewHolder()
            if (lgViewHolder is FeedViewHolder) {
                lgViewHolder.addYoukuVideoView(mYoukuVideoView)
                val vo = mPagedListAdapter?.getRealItem(position)
                if (vo is FeedVO) {
                    mCurrentFeedVO = vo
                    mIsManualPause = false
                    val mediaBean = makeMediaBean(vo)
                    mCurrentMediaBean = mediaBean
                    // selected carries isDeleted, so a deleted work shows a toast instead of
                    // playing but still becomes the current item.
                    if (mediaBean.selected) {
                        ToastUtil.showText("作品不见了T^T")
                    } else {
                        mMixPlayer?.play(mediaBean)
                    }
                }

            }
        }
    }

    private fun checkNetWork() {
        val status = NetworkStateMonitor.getInstance().getNetWorkType(AppContextHolder.getContext())
        if (status == NetworkStateMonitor.NetWorkType.NONE) {
            ToastUtil.showRes(R.string.whale_network_break)
        }
    }

    /**
     * visible is true only for visibility 0. downloadCount starts at 0 and is the multiplier in
     * the play-length formula of getGlobalProperties.
     */
    private fun makeMediaBean(vo: FeedVO): FeedItem {
        val mediaBean = FeedItem()
        mediaBean.title = vo.getTitle()
        mediaBean.timestamp = vo.getDuration().toLong()
        mediaBean.status = vo.getStatus()
        mediaBean.feedKey = vo.getVideoId()
        mediaBean.visible = vo.getVisibility() == 0
        mediaBean.content = vo.getContent()
        mediaBean.feedId = vo.getSongId()
        mediaBean.selected = vo.isDeleted()
        mediaBean.downloadCount = 0
        return mediaBean
    }


    /**
     * Resumes only if the current work is not deleted and was not paused by a tap. With no item
     * yet it starts at position 0, otherwise it replays mCurrentMediaBean.
     */
    override fun onNewResume() {
        super.onNewResume()
        mIsFront = true
        // `!= true` lets a null FeedVO through, so the first resume with nothing played still
        // reaches findToPlay(0).
        if (mCurrentFeedVO?.isDeleted() != true) {
            if (!mIsManualPause) {
                if (mCurrentMediaBean == null) {
                    findToPlay(0)
                } else {
                    mYoukuVideoView?.setOnPause(false)
                    mCurrentMediaBean?.let { mMixPlayer?.play(it) }
                }
            }
        }
    }


    /**
     * Cancels a pending restart before unregistering and destroying, so the runnable cannot run
     * against a destroyed player.
     */
    override fun onDestroy() {
        super.onDestroy()
        MainHandler.handler.removeCallbacks(mRunnable)
        mRecyclerView?.adapter?.unregisterAdapterDataObserver(mAdapterDataObserver)
        mMixPlayer?.destroy()
    }

    override fun initUiModel(): Int = 4


    /**
     * Posts a FeedPlayEvent tagged with the session. A missing bean sends an empty video id.
     */
    private fun publishPlayEvent(event: String, bean: FeedItem?, mDownMode: Int) {
        val playEvent = FeedPlayEvent()
        playEvent.setEventType(event)
        playEvent.setSessionId(mSessionId)
        playEvent.setVideoId(bean?.feedKey ?: "")
        playEvent.setDownMode(mDownMode)
        EventBusHolder.getInstance().post(playEvent)
    }

    private fun publishClearEvent(bean: FeedItem?) {
        val event = ClearEvent(bean?.feedKey ?: "")
        EventBusHolder.getInstance().post(event)
    }

    /**
     * Keeps the adapter for getRealItem and footer checks, and gives every new FeedViewHolder the
     * session id and a click callback into this fragment.
     */
    override fun onPagedListAdapterCreated(adapter: PagedListAdapter) {
        mPagedListAdapter = adapter
        mPagedListAdapter?.setLifecycleOwner(lifecycle)
        mPagedListAdapter?.setOnLegoViewHolderListener(object : OnLegoViewHolderListener {
            override fun onCreate(it: ILegoViewHolder) {
                if (it is FeedViewHolder) {
                    it.mSessionId = mSessionId
                    it.mIClickCallBack = object : FeedViewHolder.IClickCallBack {


                        override fun onClickDuetHeadImage(bean: FeedVO, data: Any) {
                            clickDuetHeadImage(bean, data)
                        }

                        // Exposure properties come from the bean passed in, then
                        // getRecommendProperties adds those of the current FeedVO, which overwrite
                        // shared keys such as duration.
                        override fun impresssion(bean: FeedVO) {
                            val properties = HashMap<String, Any?>()
                            properties["duration"] = bean.getDuration()
                            properties["video_id"] = bean.getVideoId()
                            properties["song_id"] = bean.getSongId()
                            properties["user_id"] = UserManager.getInstance().userId
                            properties.putAll(getRecommendProperties())
                            UserTrack.commitExposure("视频播放页", "视频曝光", properties)
                        }

                        override fun onClickFeed(bean: FeedVO) {
                            // A tap toggles playback. On pause it sets mIsManualPause and posts
                            // the pause event before pausing. On play it does nothing beyond
                            // tracking when no item has been played yet.
                            if (mMixPlayer?.isPlaying() == true) {
                                UserTrack.commitClick("视频播放页", "点击暂停", getGlobalProperties())
                                mIsManualPause = true
                                publishPlayEvent(FeedPlayEvent.pauseType(), mCurrentMediaBean, 0)
                                mMixPlayer?.pause()
                            } else {
                                UserTrack.commitClick("视频播放页", "点击播放", getGlobalProperties())
                                mCurrentMediaBean?.let { mediaBean ->
                                    mIsManualPause = false
                                    mMixPlayer?.play(mediaBean)
                                }
                            }


                        }

                        override fun onClickFollow(bean: FeedVO) {

                            // Follows only when the author is not yet followed; there is no
                            // unfollow path here.
                            if (!bean.isConcerned()) {
                                WhaleAttentionHelper.getLazyInstance().followUser(bean.getAuthorId())
                                commitUserTrack("点击关注", bean)
                            }
                        }

                        override fun onClickUser(bean: FeedVO) {
                            clickUser("点击作者", bean)
                        }

                        override fun onClickRecord(bean: FeedVO) {
                            clickRecord("点击独唱", bean)
                        }

                        override fun onClickDuet(bean: FeedVO) {
                            clickDuet(bean)
                        }

                        override fun onClickFav(bean: FeedVO) {
                            // A thumbs-up needs a logged-in user. Otherwise login is started and
                            // the tap is not replayed.
                            if (UserManager2.getInstance().isLoggedIn()) {
                                UserTrack.commitClick("视频播放页", "点击点赞", getGlobalProperties())
                                clickFav(bean)
                            } else {
                                val userManager = UserManager2.getInstance()
                                userManager.login(activity!!)
                            }
                        }

                        override fun onClickComment(bean: FeedVO) {
                            UserTrack.commitClick("视频播放页", "点击评论", getGlobalProperties())
                            clickComment(bean)
                        }

                        override fun onClickTopicDetail(bean: FeedVO) {
                            NavigatorBuilder.create("expectopatronum://topicDetailPage")
                                    .withNumber("topicId", bean.getTopic()?.id).navigate()
                            UserTrack.commitClick("视频播放页", "点击话题详情", getRecommendProperties())
                        }

                        override fun onClickShare(bean: FeedVO) {
                            val properties = getGlobalProperties().toMutableMap()
                            // is_self is 1 when the author id, as a string, equals the current
                            // user id.
                            properties["is_self"] = if (bean.getAuthorId().toString() == UserManager.getInstance().userId) 1 else 0
                            UserTrack.commitClick("视频播放页", "点击分享", properties)
                            clickShare(bean)
                        }
                    }
                }
            }
        })
    }

    /**
     * Play length counts whole loops plus the current span. Example: downloadCount 2, timestamp
     * 30000, likeCount 1000, collectCount 6000 gives 2×30000 + 5000 = 65000. A likeCount of 0 or a
     * start not before the end gives 0. A zero collectCount falls back to the current time.
     */
    private fun getGlobalProperties(): Map<String, Any?> {
        val nowTime = mCurrentMediaBean?.collectCount?.takeIf { it != 0L } ?: System.currentTimeMillis()
        val downloadtime = mCurrentMediaBean?.likeCount ?: 0L

        var totalPlayLength = 0L
        if (nowTime > downloadtime && downloadtime != 0L) {
            totalPlayLength = (mCurrentMediaBean?.downloadCount ?: 0L) * (mCurrentMediaBean?.timestamp
                    ?: 0L)
            totalPlayLength += (nowTime - downloadtime)
        }

        val map = HashMap<String, Any?>()
        // 当前播放的总时长， 停了又播
        map["play_duration"] = totalPlayLength
        // The zero-timestamp guard avoids dividing by zero. The result can pass 100, as the
        // example gives 216.
        map["percentage"] = if (mCurrentMediaBean != null && mCurrentMediaBean!!.timestamp != 0L) totalPlayLength * 100 / mCurrentMediaBean!!.timestamp else 0L
        // With no current item the ids default to "0" and 0.
        map["video_id"] = mCurrentMediaBean?.feedKey ?: "0"
        map["song_id"] = mCurrentMediaBean?.feedId?: 0
        map["user_id"] =  UserManager.getInstance().userId
        map.putAll(getRecommendProperties())
        return map
    }

    /**
     * Returns an empty map until a FeedVO has been played. Callers merge it last, so its keys win.
     */
    private fun getRecommendProperties(): Map<String, Any?> {
        val vo = mCurrentFeedVO
        val map = HashMap<String, Any?>()
        if (vo != null) {
            map["trace_id"] = vo.getTraceId()
            map["bucket"] = vo.getBucket()
            map["refer"] = getRefer()
            map["refer_user_id"] = vo.getAuthorId()
            map["played_count"] = vo.getPlayedCount()
            map["thumbup_count"] = vo.getThumbupCount()
            map["comment_count"] = vo.getCommentCount()
            map["shared_count"] = vo.getSharedCount()
            map["is_concerned"] = vo.isConcerned()
            map["is_thumbup"] = vo.isThumbup()
            // Prefers the player-side timestamp and falls back to the FeedVO media duration when
            // it is 0 or no item exists.
            map["duration"] = if (mCurrentMediaBean != null && mCurrentMediaBean!!.timestamp != 0L) mCurrentMediaBean!!.timestamp else vo.getMediaDuration()
        }
        return map
    }

    /**
     * Open for subclasses. It has an effect only when the view model is a UserWorkFeedViewModel.
     */
    open fun clickFav(bean: FeedVO) {
        val model = onCreateViewModel()
        if (model is UserWorkFeedViewModel<*, *>) {
            model.toggleThumbup(bean)
        }
    }

    /**
     * Opens the comment sheet with video id, author id and the current tracking properties.
     */
    open fun clickComment(bean: FeedVO) {
        val dialogFragment = CommentBottomSheetDialogFragment()
        val params = Bundle()
        params.putString(CommentBottomSheetDialogFragment.keyVideoId(), bean.getVideoId())
        params.putString(CommentBottomSheetDialogFragment.keyAuthorId(), bean.getAuthorId().toString())
        val properties = getGlobalProperties()
        // The properties are attached only as a HashMap, which getGlobalProperties returns, so
        // they can be stored as Serializable.
        if (properties is HashMap<*, *>) {
            params.putSerializable(CommentBottomSheetDialogFragment.keyTrackProperties(), properties)
        }
        dialogFragment.arguments = params
        dialogFragment.show(optimizedFragmentManager, CommentBottomSheetDialogFragment::class.java.name)
    }

    /**
     * Open for subclasses. Sharing is delegated to the view model and happens only for a
     * UserWorkFeedViewModel.
     */
    open fun clickShare(bean: FeedVO) {
        val model = onCreateViewModel()
        if (model is UserWorkFeedViewModel<*, *>)
            model.share(bean)
    }

    /**
     * Tracks the click, then opens the author's detail page.
     */
    open fun clickUser(eventName: String, bean: FeedVO) {
        commitUserTrack(eventName, bean)
        NavigatorBuilder.create("expectopatronum://userDetailPage")
                .withNumber("targetId", bean.getAuthorId()).navigate()
    }


    /**
     * Opens the solo sing page using the work's own start and end times.
     */
    private fun clickRecord(eventName: String, vo: FeedVO) {
        commitRecordTrack(eventName, vo)
        NavigatorBuilder.create("expectopatronum://singViewPage")
                .withNumber("article_id", vo.getSongId())
                .withNumber("bkg_id", vo.getBkgId())
                .withString("refer_id", "feed")
                .withString("trace_id", vo.getTraceId())
                .withNumber("start_time", vo.getStartTime())
                .withNumber("end_time", vo.getEndTime())
                .withNumber("sing_mode", vo.getSingMode())
                .withString("bucket", vo.getBucket())
                .navigate()
    }


    /**
     * Navigation waits for ensureAudioUrl to hand back a FeedVO, so the duet page receives an
     * audio url.
     */
    private fun clickDuet(vo: FeedVO) {
        val vm = onCreateViewModel()
        if (vm is UserWorkFeedViewModel<*, *>) {
            vm.ensureAudioUrl(vo) { feedVO ->
                navToDuet(feedVO)
            }
        }
    }

    /**
     * An empty id, including any data that is not a ParticipateUserInfo, opens nothing.
     */
    open fun clickDuetHeadImage(bean: FeedVO, data: Any) {
        getDuetUserID(data).takeIf { it.isNotEmpty() }?.let {
            NavigatorBuilder.create("expectopatronum://userDetailPage").withString("targetId", it).navigate()
        }
    }


    /**
     * Returns the participant's userId, or "" for any other data type.
     */
    fun getDuetUserID(data: Any): String {
        return if (data is ParticipateUserInfo) {
            data.userId
        } else ""
    }

    /**
     * Unlike clickRecord, this uses the duet start and end times and adds the original performer's
     * details and the alignment values.
     */
    private fun navToDuet(vo: FeedVO) {
        val map = HashMap<String, Any?>()
        map["song_id"] = vo.getSongId()
        UserTrack.commitClick("视频播放页", "点击合唱", map)
        NavigatorBuilder.create("expectopatronum://duetViewPage")
                .withNumber("article_id", vo.getSongId())
                .withNumber("bkg_id", vo.getBkgId())
                .withString("refer_id", "feed")
                .withString("trace_id", vo.getTraceId())
                .withString("bucket", vo.getBucket())
                .withNumber("start_time", vo.getDuetStartTime())
                .withNumber("end_time", vo.getDuetEndTime())
                .withNumber("sing_mode", vo.getSingMode())
                .withString("audio_url", vo.getAudioUrl())
                .withString("duet_user_head_url", vo.getUserHeadUrl())
                .withNumber("duet_user_id", vo.getAuthorId())
                .withString("duet_user_name", vo.getUserName())
                .withString("duet_material_id", vo.getVideoId())
                .withNumber("duetPitchLevel", vo.getPitchLevel())
                .withNumber("duetAlignTimeDiff", vo.getAlignTimeDiff())
                .navigate()
    }


    /**
     * Adds video and author ids to the recommend properties. commitRecordTrack below omits both.
     */
    private fun commitUserTrack(eventName: String, vo: FeedVO) {
        val clickProperties = HashMap<String, Any?>()
        clickProperties["video_id"] = vo.getVideoId()
        clickProperties["song_id"] = vo.getSongId()
        clickProperties["user_id"] = UserManager.getInstance().userId
        clickProperties["author_id"] = vo.getAuthorId()
        clickProperties.putAll(getRecommendProperties())
        UserTrack.commitClick("视频播放页", eventName, clickProperties)
    }

    private fun commitRecordTrack(eventName: String, vo: FeedVO) {
        val clickProperties = HashMap<String, Any?>()
        clickProperties["song_id"] = vo.getSongId()
        clickProperties["user_id"] = UserManager.getInstance().userId
        clickProperties.putAll(getRecommendProperties())
        UserTrack.commitClick("视频播放页", eventName, clickProperties)
    }

    override fun getPageName(): Pair<String, String> {
        return PageNameRegistry.WhalePageNodes.WHALE_FEED
    }

    /**
     * The flag is set after the refresh is requested. Only the next insert at position 0 then
     * restarts playback through mRunnable.
     */
    override fun onRefresh() {
        (onCreateViewModel() as? UserWorkFeedViewModel<*, *>)?.refresh()
        mIsRefresh = true
    }
}
