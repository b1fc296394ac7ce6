/*
 * Binds one FeedVO into a feed item view, wires every tappable area to IClickCallBack, and loads
 * the cover, avatar, lyric file and duet head images for that feed. initView inflates and caches
 * the views and registers the holder on the event bus, and onDestroy unregisters it; in between,
 * the @Subscribe handlers match incoming events to the bound feed and update both the FeedVO and
 * the views in place. Playback is driven from outside: FeedPlayEvent progress ticks set
 * mCurrentPosition, advance the DuetPartHeadImagePlayer and call updateLyric, which reads the
 * lyric that downloadLyric loaded from disk or through downloadListener. Because the holder is
 * reused for different feeds, bindData resets per-feed state each time.
 */
package com.sl.whale.feeds.viewholder

import android.animation.Animator
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.airbnb.lottie.LottieAnimationView
import com.sl.whale.R
import com.sl.whale.comment.event.CommentChangedEvent
import com.sl.whale.common.manager.GuideManager
import com.sl.whale.common.manager.file.WhaleFileType
import com.sl.whale.common.manager.file.WhaleLrcFileManager
import com.sl.whale.feeds.event.ClearEvent
import com.sl.whale.feeds.event.FeedFavChangedEvent
import com.sl.whale.feeds.event.FeedPlayEvent
import com.sl.whale.feeds.event.ShareCountChangedEvent
import com.sl.whale.feeds.model.FeedVO
import com.sl.whale.feeds.ui.uikit.YoukuVideoView
import com.sl.whale.ktv.record.duet.DuetPartHeadImagePlayer
import com.sl.whale.ktv.record.duet.TwoItemPlayComponent
import com.sl.whale.lyric.LyricManager
import com.sl.whale.playpage.lyric.PlayPageLyricLoader
import com.sl.whale.lyric.model.LyricInfo as Lyric
import com.sl.whale.lyric.search.SentenceIndexFinder
import com.sl.whale.user.event.DuetConfigEvent
import com.sl.whale.user.event.FollowEvent
import com.sl.whale.user.event.UserPrivacyEvent
import com.sl.whale.user.util.UserManager
import com.sl.whale.user.util.WhaleAttentionHelper
import com.sl.whale.util.CountFormatter
import com.sl.whale.view.setDelayedClickListener
import com.sl.whale.view.funheadview.DuetHeadListLayout
import com.sl.whale.view.funheadview.FunHeadListLayout
import com.selvanix.music.download.download.DownloadListener
import com.selvanix.music.download.download.DownloadTask
import com.selvanix.music.eventcenter.EventBusHolder
import com.selvanix.music.image.ImageConfig
import com.selvanix.music.image.ImageLoader
import com.selvanix.music.image.view.RemoteImageView
import com.selvanix.music.uikit.LegoViewHolder
import com.selvanix.music.uikit.checkableitem.CheckableImageView
import com.selvanix.music.uikit.lego.IDestroyLegoViewHolder
import com.selvanix.music.uikit.lego.ILegoViewHolder
import com.selvanix.music.uikit.lego.ILifecycleLegoViewHolder
import com.selvanix.music.util.AppContextHolder
import com.selvanix.music.util.DensityUtil
import com.selvanix.music.util.MainHandler
import com.selvanix.music.util.logtrack.LogTracker
import java.io.File
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

@LegoViewHolder(bean = FeedVO::class)
class FeedViewHolder : IDestroyLegoViewHolder, ILegoViewHolder, ILifecycleLegoViewHolder {

    /**
     * Becomes true once updateLyric has shown the first non-empty lyric sentence of the bound
     * feed. bindData resets it, so each newly bound feed again opens with that sentence before
     * following playback.
     */
    private var isShowFirstLyric: Boolean = false
    /**
     * Latest playback position from a FeedPlayEvent progress tick, relative to the clip.
     * updateLyric and the duet player add startOffset to turn it into song time. bindData and
     * ClearEvent reset it to 0.
     */
    private var mCurrentPosition: Long = 0L
    /**
     * The bound feed. The event handlers match against its feedId, workId or userId, and several
     * of them write back into it (fav, follow, counts, chorus flag), so the model and the views
     * stay in step.
     */
    private var mFeedVO: FeedVO? = null
    /**
     * Set by the owner of the holder. A FeedPlayEvent only acts on this holder when it carries
     * this same sessionId.
     */
    var mSessionId: Long = 0
    private var mRootView: View? = null
    private var mSongName: TextView? = null
    private var mTopic: TextView? = null
    private var mAvatar: RemoteImageView? = null
    private var mFollowView: ImageView? = null
    private var mBg: RemoteImageView? = null
    private var mDesc: TextView? = null
    private var mFavView: CheckableImageView? = null
    private var mFavViewAnim: LottieAnimationView? = null
    private var mFavLayout: LinearLayout? = null
    private var mTranscribe: View? = null
    private var mTranscribeLayout: LinearLayout? = null
    private var mShareView: View? = null
    private var mCommentView: View? = null
    private var mCommentLayout: LinearLayout? = null
    private var mFavCountView: TextView? = null
    private var mCommentCountView: TextView? = null
    private var mVideoContainerView: FrameLayout? = null
    /**
     * Parsed lyric for the bound feed. It stays null until the file is parsed, and downloadLyric
     * clears it first, so a lyric from a previously bound feed is never shown.
     */
    private var mLyric: Lyric? = null
    private var mLyricView: TextView? = null
    private var mUserName: TextView? = null
    private var mUserLayoutView: View? = null
    private var mFeedPlay: View? = null
    private var mImageIsOfficial: ImageView? = null
    private var mTopicLayout: LinearLayout? = null
    /**
     * Both configs are built in initView. The big one is sized to the screen for the cover; the
     * small one is 24dp square for the avatar.
     */
    private var mBigImageConfig: ImageConfig? = null
    private var mSmallImageConfig: ImageConfig? = null
    private var mTopicParentLayout: View? = null
    private var mShareCountView: TextView? = null
    private var mCommentPannelLayout: View? = null
    private var mCommentPannel: View? = null
    private var mSongDuetView: ImageView? = null
    /**
     * Receives every user action and the impression report. While it is null, taps still run their
     * view-side steps but nothing is forwarded.
     */
    var mIClickCallBack: IClickCallBack? = null
    private var mWhaleGuideFeedDuet: LottieAnimationView? = null
    private var mDuetView: View? = null
    private var mDuetViewLayout: LinearLayout? = null

    /**
     * Created by initDuetHeadImage only for feeds with duet parts and at least two participants.
     * It is stopped and dropped before each rebind and stopped again in onDestroy.
     */
    private var mDuetPartHeadImagePlayer: DuetPartHeadImagePlayer? = null

    private var mFunHeadListView: DuetHeadListLayout? = null

    /**
     * Each callback receives the FeedVO that was bound when the listener was set, because bindData
     * sets new listeners on every call.
     */
    interface IClickCallBack {
        fun onClickFeed(bean: FeedVO)
        fun onClickShare(bean: FeedVO)
        fun onClickDuet(bean:FeedVO)
        fun onClickUser(bean: FeedVO)
        fun onClickFav(bean: FeedVO)
        fun onClickComment(bean: FeedVO)
        fun impresssion(bean: FeedVO)
        fun onClickFollow(bean: FeedVO)
        fun onClickRecord(bean: FeedVO)
        fun onClickTopicDetail(bean: FeedVO)
        /**合唱扮演人物的头像头像*/
        fun onClickDuetHeadImage(bean: FeedVO, data: Any)
    }

    /**
     * Acts only when data is a FeedVO; any other value leaves every view as it was. Listeners are
     * reassigned on each call, so a reused view never forwards clicks for an earlier feed.
     */
    override fun bindData(data: Any?, pos: Int, bundle: Bundle?) {
        if (data is FeedVO) {
            mFeedVO = data
            mSongName?.text = data.songName
            if (TextUtils.isEmpty(data.desc)) {
                mDesc?.visibility = View.GONE
            } else {
                mDesc?.visibility = View.VISIBLE
                mDesc?.text = data.desc
            }
            // Only duetMode 2 shows the duet icon; every other mode hides it.
            mSongDuetView?.visibility = if (data.duetMode == 2) View.VISIBLE else  View.GONE
            mFavCountView?.text = data.favCount
            mCommentCountView?.text = data.commentCount
            mUserName?.text = data.userName
            if (TextUtils.isEmpty(data.topicName)) {
                mTopicLayout?.visibility= View.GONE
                // The listener is cleared so that a reused view without a topic does not open the
                // previous feed's topic.
                mTopicParentLayout?.setOnClickListener(null)
            } else{

                mTopicLayout?.visibility= View.VISIBLE
                val topicResp=data.topic
                // Topic type 2 shows the official badge and the plain name. Any other type,
                // including a null topic, hides the badge and prefixes the name with "#". Both
                // cases use the same background.
                when(topicResp?.type){
                    2->{
                        mImageIsOfficial?.visibility=View.VISIBLE
                        mTopicLayout?.setBackgroundResource(R.drawable.whale_topic_blue_bg)
                        mTopic?.text = data.topicName.toString()
                    }
                    else->{
                        mImageIsOfficial?.visibility=View.GONE
                        mTopicLayout?.setBackgroundResource(R.drawable.whale_topic_blue_bg)
                        mTopic?.text = "#${data.topicName}"
                    }
                }
                mTopicParentLayout?.let{
                    it.setDelayedClickListener{
                        mIClickCallBack?.onClickTopicDetail(data)
                    }
                }
            }

            LogTracker.debug("FeedViewHolder bindData:${data.songName}")
            // Missing dimensions become 0 and fall through to CENTER_CROP. For example, 1920x1080
            // gives FIT_CENTER so a landscape cover shows whole, while 720x1280 or 0x0 gives
            // CENTER_CROP.
            val videoWidth = mFeedVO?.videoWidth ?: 0
            val videoHeight = mFeedVO?.videoHeight ?: 0
            // Hides a fav animation that may still be visible from the feed this view showed
            // before.
            if (mFavViewAnim != null && mFavViewAnim?.visibility == View.VISIBLE){
                mFavViewAnim?.visibility = View.INVISIBLE
            }
            LogTracker.info("xvideosize", "videoWidth:$videoWidth" + " x videoHeight:$videoHeight")
            // The cover is made visible on every bind and stays until a secondFrame play event
            // hides it.
            mBg?.visibility = View.VISIBLE
            if (videoWidth > 0 && videoHeight > 0 && videoWidth >= videoHeight) {//横屏视频背景完整显示
                mBg?.scaleType = ImageView.ScaleType.FIT_CENTER
            } else {
                mBg?.scaleType = ImageView.ScaleType.CENTER_CROP
            }
            LogTracker.info("xyoukuvideo", "pos:$pos, bg:${data.coverUrl}")
            ImageLoader.load(mBg, data.coverUrl, mBigImageConfig)
            ImageLoader.load(mAvatar, data.avatarUrl, mSmallImageConfig)
            //初始合唱图片
            initDuetHeadImage(data)
            // Sets the checked state silently from the model. The fav animation only runs from
            // FeedFavChangedEvent, not here.
            mFavView?.isChecked = data.isFav
            mFunHeadListView?.setOnItemClickListener(object : FunHeadListLayout.OnItemClickListener{
                override fun onItemClick(any: Any) {
                    //点击图片
                    mIClickCallBack?.onClickDuetHeadImage(bean = data,data = any)
                }

            })
            mFavLayout?.setDelayedClickListener{
                mIClickCallBack?.onClickFav(data)
            }

            mCommentLayout?.setDelayedClickListener {
                mIClickCallBack?.onClickComment(data)
            }

            //合唱
            mDuetViewLayout?.setDelayedClickListener(2000) {
                // The guide is hidden before forwarding, so it does not stay on screen once the
                // user acts on duet.
                hideGuideFeedDuet()
                mIClickCallBack?.onClickDuet(data)
            }


            mShareView?.setDelayedClickListener {
                mIClickCallBack?.onClickShare(data)
            }

            // Cancels any lyric download still pending for the previous feed before starting this
            // one.
            downloadLyric(data)

            mUserName?.setDelayedClickListener {
                mIClickCallBack?.onClickUser(data)
            }

            mAvatar?.setDelayedClickListener {
                mIClickCallBack?.onClickUser(data)
            }

            // Decides whether the follow button shows, using the model and the follow cache.
            updateFollowStatus()

            mUserLayoutView?.setDelayedClickListener {
                mIClickCallBack?.onClickFollow(data)
            }

            // The play indicator starts hidden; only a showPlay event makes it visible.
            mFeedPlay?.visibility = View.INVISIBLE
            // When feed clicks are disabled, the root listener is removed rather than left
            // pointing at an older feed.
            if (!data.isFeedClickDisabled) {
                mRootView?.setDelayedClickListener{
                    hideGuideFeedDuet()
                    mIClickCallBack?.onClickFeed(data)
                }
            } else {
                mRootView?.setOnClickListener(null)
            }
            // Resets the duet guide; the chorus branch below may show it again for this feed.
            if (mWhaleGuideFeedDuet != null && mWhaleGuideFeedDuet?.visibility == View.VISIBLE) {
                mWhaleGuideFeedDuet?.visibility = View.INVISIBLE
            }

            // Record needs songId > 0 and isRecordHidden false. Duet further needs chorusFlag 1.
            // When record is unavailable, duet is hidden as well.
            if (data.songId > 0 && !data.isRecordHidden) {
                mTranscribeLayout?.visibility = View.VISIBLE
                mTranscribeLayout?.setDelayedClickListener(2000){
                    mIClickCallBack?.onClickRecord(data)
                }

                //检查是否可以跟唱
                if( data.chorusFlag == 1) {
                    mDuetViewLayout?.visibility = View.VISIBLE
                    // The guide plays only when GuideManager allows it and is then marked as shown
                    // through GuideManager.
                    if (GuideManager.getInstanceLazy().shouldShowFeedDuetGuide()) {
                        mWhaleGuideFeedDuet?.visibility = View.VISIBLE
                        mWhaleGuideFeedDuet?.playAnimation()
                        GuideManager.getInstanceLazy().markFeedDuetGuideShown()
                    }
                }else{
                    mDuetViewLayout?.visibility = View.GONE
                }
            } else {
                mTranscribeLayout?.visibility = View.GONE
                mDuetViewLayout?.visibility = View.GONE
            }
            // Clears lyric progress so the new feed starts with an empty, hidden lyric line until
            // the first progress tick.
            mCurrentPosition = 0
            isShowFirstLyric = false
            mLyricView?.text = ""
            mLyricView?.visibility = View.INVISIBLE

            // Reported on every bindData call, so binding the same feed again reports it again.
            mIClickCallBack?.impresssion(data)
            mShareCountView?.text = data.shareCount
            // Only feeds flagged with isShowCommentPanel get the comment input panel and its click
            // listener.
            if(data.isShowCommentPanel){
                mCommentPannel?.visibility = View.VISIBLE
                mCommentPannelLayout?.setDelayedClickListener{
                    mIClickCallBack?.onClickComment(data)
                }
            }else{
                mCommentPannel?.visibility = View.INVISIBLE
            }
        }
    }

    /**
     * Called from the duet and root click handlers. It stops the guide animation and hides it only
     * if it is currently visible.
     */
    fun hideGuideFeedDuet() {
        if (mWhaleGuideFeedDuet != null && mWhaleGuideFeedDuet?.visibility == View.VISIBLE) {
            mWhaleGuideFeedDuet?.let {
                it.cancelAnimation()
                it.visibility = View.INVISIBLE
            }
        }
    }

    /**
     * Always clears the head list and stops any earlier player first. It then gives up unless the
     * feed has non-empty duetParts, a chorusInfo and at least two participants. For example, with
     * one participant no head images and no player appear, so progress ticks only drive the lyric.
     * It reads mFeedVO, which bindData sets before calling it.
     */
    private fun initDuetHeadImage(data: FeedVO){
        mFunHeadListView?.cleanItem()
        if(mDuetPartHeadImagePlayer!=null){
            mDuetPartHeadImagePlayer?.stop()
            mDuetPartHeadImagePlayer = null
        }
        /**合唱条件*/
        if (mFeedVO==null||mFeedVO?.duetParts==null||mFeedVO?.chorusInfo==null
            ||mFeedVO?.chorusInfo?.participateUserInfo?.isEmpty()==true||(mFeedVO?.chorusInfo?.participateUserInfo?.size ?: 0) < 2||mFeedVO?.duetParts?.isEmpty() == true){
            return
        }
        /**add data*/
        mFunHeadListView?.addDuetUserInfo(mFeedVO?.chorusInfo!!.participateUserInfo, data.userId.toString())
        // The player is built over the head list and the duet parts but is not started here;
        // updateLyric starts it once lyrics are available.
        mDuetPartHeadImagePlayer = DuetPartHeadImagePlayer(mFunHeadListView!!,mFeedVO?.duetParts!!)
        mDuetPartHeadImagePlayer?.setPlayComponent(TwoItemPlayComponent())
    }
    /**
     * The pending lyric download. downloadListener compares its path with the finished task's path
     * and drops results from downloads that were replaced by a later bind.
     */
    private var mAsyncDownloadToken: DownloadTask? = null

    /**
     * Either parses a cached lyric file at once or starts a download and lets downloadListener
     * parse it. Feeds without hasLyric end with mLyric null.
     */
    private fun downloadLyric(data: FeedVO) {
        mLyric = null
        val token = mAsyncDownloadToken
        if (token != null) {
            LyricManager.cancelDownload(token)
            mAsyncDownloadToken = null
        }

        if (data.hasLyric) {
            // The file name comes from songId, so feeds of the same song share one cached lyric
            // file.
            var lyricName = data.songId.toString()
            lyricName = WhaleLrcFileManager.getInstance().buildFileName(lyricName, WhaleFileType.FILE_TYPE_LRC)

            var toDownloadFile: String? = null
            val destFile = LyricManager.getLyricPath(lyricName)
            // A missing file triggers a download; an existing one is parsed synchronously on this
            // thread.
            if (!File(destFile).exists()) {
                toDownloadFile = lyricName
                mAsyncDownloadToken = LyricManager.startDownload(
                        data.lyricUrl,
                        toDownloadFile, false, downloadListener)
            } else {
                // The loader gets the clip's startOffset, duration and lyricType, so the parsed
                // sentences match the part of the song this feed plays.
                mLyric = PlayPageLyricLoader.loadLyric(destFile,
                        data.startOffset,
                        data.duration, mFeedVO?.lyricType)
            }
        }
    }

    /**
     * Inflates without attaching to the parent and caches each child view once. The event-bus
     * registration here is paired with the unregister in onDestroy.
     */
    override fun initView(viewGroup: ViewGroup?): View {
        val view = LayoutInflater.from(viewGroup?.context).inflate(R.layout.whale_item_feed, viewGroup, false)
        mRootView = view
        mSongName = view.findViewById(R.id.whale_feed_song_name)
        mSongDuetView = view.findViewById(R.id.whale_feed_song_duet_icon)
        mTopic = view.findViewById(R.id.whale_feed_topic)
        mAvatar = view.findViewById(R.id.whale_feed_avatar)
        mFollowView = view.findViewById(R.id.whale_feed_follow)
        mBg = view.findViewById(R.id.whale_feed_logo)
        mDesc = view.findViewById(R.id.whale_feed_des)
        mFavView = view.findViewById(R.id.whale_feed_fav)
        mFavViewAnim = view.findViewById(R.id.whale_feed_fav_anim)
        mFavView?.setImageResource(R.drawable.whale_feed_fav_selector)
        mFavLayout = view.findViewById(R.id.whale_feed_fav_layout)
        mCommentView = view.findViewById(R.id.whale_feed_comment)
        mCommentLayout = view.findViewById(R.id.whale_feed_comment_layout)
        mTranscribe = view.findViewById(R.id.whale_feed_transcribe)
        mTranscribeLayout = view.findViewById(R.id.whale_feed_transcribe_layout)
        mShareView = view.findViewById(R.id.whale_feed_share)
        mCommentCountView = view.findViewById(R.id.whale_feed_comment_count)
        mFavCountView = view.findViewById(R.id.whale_feed_fav_count)
        mVideoContainerView = view.findViewById(R.id.whale_video_container)

        mUserName = view.findViewById(R.id.whale_feed_user_name)
        mLyricView = view.findViewById(R.id.whale_feed_lyric)
        mUserLayoutView = view.findViewById(R.id.whale_feed_user_view)
        mFeedPlay = view.findViewById(R.id.whale_feed_play)
        mImageIsOfficial = view.findViewById(R.id.whale_feed_image_is_official)
        mTopicLayout = view.findViewById(R.id.whale_feed_topic_layout)

        mWhaleGuideFeedDuet = view.findViewById(R.id.whale_guide_feed_duet)

        // The cover is decoded at full screen width and height; the avatar at 24dp square.
        mBigImageConfig = ImageConfig()
        mBigImageConfig?.width = DensityUtil.getScreenWidth()
        mBigImageConfig?.height = CountFormatter.getScreenHeight(AppContextHolder.getContext())
        mSmallImageConfig = ImageConfig()
        mSmallImageConfig?.height = DensityUtil.dp2px(24f)
        mSmallImageConfig?.width = DensityUtil.dp2px(24f)

        mTopicParentLayout = view.findViewById(R.id.whale_feed_topic_parent_layout)
        mShareCountView = view.findViewById(R.id.whale_feed_share_count)
        mCommentPannel = view.findViewById(R.id.whale_feed_comment_pannel)
        mCommentPannelLayout = view.findViewById(R.id.whale_comment_edit)


        /**合唱*/
        mDuetView =  view.findViewById(R.id.whale_feed_duet)
        mDuetViewLayout = view.findViewById(R.id.whale_feed_duet_layout)
        mFunHeadListView = view.findViewById(R.id.fun_head_list)

        // This listener swaps the static fav icon and the animation while the animation runs.
        mFavViewAnim?.addAnimatorListener(mAnimatorListener)
        EventBusHolder.getEventBus().register(this)
        return view
    }

    /**
     * Shows the lyric line for the current song time. On the first call with a loaded lyric, it
     * shows the first non-empty sentence and starts the duet player. Later calls look up the
     * sentence at the current position.
     */
    private fun updateLyric() {
        // Song time is clip position plus startOffset. For example, 3000 ms into a clip starting
        // at 45000 gives 48000.
        val position = mCurrentPosition + mFeedVO!!.startOffset
        if ((mFeedVO?.hasLyric == true)) {
            mLyricView?.visibility = View.VISIBLE
            if (null != mLyric) {
                //首次显示第一句非空歌词
                if(!isShowFirstLyric){
                    mLyric!!.sentences.let {
                        var firstSentenceItem = it.firstOrNull {
                            !TextUtils.isEmpty(it.text)
                        }
                        if (null != firstSentenceItem) {
                            mLyricView?.text = firstSentenceItem.text
                            mDuetPartHeadImagePlayer?.setStartTime(firstSentenceItem.startTime)
                            isShowFirstLyric = true
                            mDuetPartHeadImagePlayer?.startPlaying()
                            // Returning here skips the position lookup for this tick; the next
                            // progress tick goes through it.
                            return
                        }
                    }
                }
                // Called on every later tick as well, not only once.
                mDuetPartHeadImagePlayer?.startPlaying()
                var index = SentenceIndexFinder.findSentenceIndex(mLyric!!.sentences, position)
                // Only indices 1 to size-1 replace the text; any other result keeps the current
                // line. For example, with 10 sentences, index 4 shows sentence 4, while index 0
                // keeps the first sentence shown earlier.
                if (index in 1 until mLyric!!.sentences.size) {
                    val sentenceItem = mLyric!!.sentences[index]
                    val lyricText = sentenceItem.text ?: ""
                    // Empty sentences leave the previous line showing instead of blanking it.
                    if (!TextUtils.isEmpty(lyricText)) {
                        mLyricView?.text = lyricText
                    }
                }
            }
        } else {
            // Feeds without lyrics keep an empty, hidden line.
            mLyricView?.text = ""
            mLyricView?.visibility = View.INVISIBLE
        }
    }

    /**
     * Stops and hides the duet guide when the item leaves the window, so it does not keep
     * animating off screen.
     */
    override fun onViewDetachedFromWindow(holder: ILegoViewHolder) {
        if (mWhaleGuideFeedDuet != null && mWhaleGuideFeedDuet?.visibility == View.VISIBLE) {
            mWhaleGuideFeedDuet?.visibility = View.INVISIBLE
        }
        mWhaleGuideFeedDuet?.cancelAnimation()

    }

    override fun onViewAttachedToWindow(holder: ILegoViewHolder) {

    }

    /**
     * Adds the given video view to fill the container. The cover is kept visible above it until
     * the secondFrame play event hides it. A null view is ignored.
     */
    fun addYoukuVideoView(youkuVideoView: YoukuVideoView?) {
        if (youkuVideoView != null) {
            youkuVideoView.layoutParams = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)

            mVideoContainerView?.addView(youkuVideoView)
            mBg?.visibility = View.VISIBLE
            LogTracker.info("xyoukuvideo", "addYoukuVideoView")
        }
    }

    /**
     * hidePlay and showPlay toggle the play indicator. progress updates the position, duet images
     * and lyric. secondFrame hides the cover.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(event: FeedPlayEvent) {
        // Play events are matched on both sessionId and feedId, because every registered holder
        // receives every event. Events for other holders are ignored.
        if (event.sessionId == mSessionId && event.feedId == mFeedVO?.feedId) {
            if (event.type == FeedPlayEvent.FeedEventType.hidePlay()) {
                mFeedPlay?.visibility = View.INVISIBLE
            } else if (event.type == FeedPlayEvent.FeedEventType.showPlay()) {
                mFeedPlay?.visibility = View.VISIBLE
            } else if (event.type == FeedPlayEvent.FeedEventType.progress()) {
                // The duet player gets song time, the same clip position plus startOffset that
                // updateLyric computes.
                mCurrentPosition = event.position.toLong()
                val duetOffset = mFeedVO?.startOffset ?:  0
                mDuetPartHeadImagePlayer?.play(mCurrentPosition + duetOffset)
                updateLyric()
            } else if (event.type == FeedPlayEvent.FeedEventType.secondFrame()) {
                LogTracker.info("xyoukuvideo", "WHALE_MIX_VIDEO_SECOND_FRAME event.id : ${event.feedId}")
                // The cover is hidden 50 ms after the second frame is reported, not immediately.
                MainHandler.handler.postDelayed({ mBg?.visibility = View.INVISIBLE },50)
            }
        }
    }

    /**
     * Updates the follow flag of any bound feed by that user, then re-evaluates the follow views.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMain(event: FollowEvent) {
        val userId = event.userId
        if (mFeedVO?.userId == userId) {
            mFeedVO?.setFollowed(event.isFollowed)
            updateFollowStatus()
        }
    }

    /**
     * Returns the bound feed to its pre-play look: cover shown, position 0, lyric line emptied and
     * hidden.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMain(event: ClearEvent) {

        try {
            if (event.feedId == mFeedVO?.feedId) {
                mBg?.visibility = View.VISIBLE
                mCurrentPosition = 0
                mLyricView?.text = ""
                mLyricView?.visibility = View.INVISIBLE

            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /**
     * The fav flag is written to the model, then the count is moved by one from its stored string.
     * For example, "12" becomes "13" on fav and "11" on unfav. If favCount is not a plain integer,
     * toLong throws and the catch ends the handler before the count and icon change.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMain(event: FeedFavChangedEvent) {
        try {
            if (event.feedId == mFeedVO?.feedId) {
                mFeedVO?.setFav(event.isFav)
                var favCount = mFeedVO?.favCount?.toLong() ?:  0L
                if (mFeedVO?.isFav == true) {
                    mFeedVO?.setFavCount((++favCount).toString())
                } else {
                    mFeedVO?.setFavCount((--favCount).toString())
                }
                mFavCountView?.text = mFeedVO?.favCount
                mFavView?.setChecked(mFeedVO?.isFav ?: false)
                // The animation plays only when the icon becomes checked; unchecking cancels and
                // hides it.
                if (mFavView?.isChecked == true) {
                    mFavViewAnim?.visibility = View.VISIBLE
                    mFavViewAnim?.playAnimation()

                } else {
                    mFavViewAnim?.cancelAnimation()
                    mFavViewAnim?.visibility = View.INVISIBLE
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /**
     * The add action increments the count; any other action decrements it, with a floor of 0. For
     * example, removing from "0" keeps "0". A non-numeric count throws, and the catch leaves the
     * view unchanged.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMain(event: CommentChangedEvent) {
        try {
            if (event.feedId == mFeedVO?.feedId) {
                var commentCount = mFeedVO?.commentCount?.toLong() ?:  0L
                if (CommentChangedEvent.addAction() == event.action) {
                    mFeedVO?.setCommentCount((++commentCount).toString())
                } else {
                    --commentCount
                    if (commentCount < 0) {
                        commentCount = 0
                    }
                    mFeedVO?.setCommentCount(commentCount.toString())
                }
                mCommentCountView?.text= mFeedVO?.commentCount
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /**
     * Matched by workId rather than feedId. Only the model changes; no view is updated here.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMain(event: UserPrivacyEvent) {
        mFeedVO?.let {
            if (it.workId == event.workId) {
                it.setPrivacy(event.privacy)
            }
        }

    }

    /**
     * Recomputes chorusFlag from the new duet type and toggles the duet entry. Unlike bindData, it
     * does not check isRecordHidden or show the guide.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMain(event: DuetConfigEvent) {
        mFeedVO?.let {
            if (it.workId == event.workId) {
                it.setType(event.duetType)
                // The flag is 1 only when every condition holds. For example, duetType 0, duetMode
                // 0, chorus enabled, songId 123 and two duet parts give 1; any other duetType
                // gives 0.
                val chorusFlag = if(event.duetType == 0 && it.duetMode == 0 && it.isChorusEnabled && it.songId != 0L && it.duetPartCount != 0) 1 else 0
                it.setChorusFlag(chorusFlag)
                mDuetViewLayout?.visibility = if (mFeedVO?.chorusFlag == 1) View.VISIBLE else View.GONE
            }
        }

    }

    /**
     * Hides the follow controls for the user's own feeds and for followed authors, and shows them
     * otherwise.
     */
    private fun updateFollowStatus() {
        if (mFeedVO == null) return
        mFeedVO?.let { itVO ->
            if (itVO.userId.toString() == UserManager.getInstanceLazy().userId) {
                mUserLayoutView?.visibility = View.GONE
                mFollowView?.visibility = View.GONE
                return
            }

            if (!itVO.isFollowed) {
                // When the model says not followed, it asks WhaleAttentionHelper and copies its
                // answer into the model. A model that already says followed is never re-checked
                // here.
                itVO.setFollowed(WhaleAttentionHelper.getLazyInstance().isFollowed(itVO.userId))
            }

            if (itVO.isFollowed) {
                mUserLayoutView?.visibility = View.GONE
                mFollowView?.visibility = View.GONE
            } else {
                mUserLayoutView?.visibility = View.VISIBLE
                mFollowView?.visibility = View.VISIBLE
            }
            return
        }

    }

    /**
     * Adds one to the parsed share count and shows it, for every share event whose workId matches
     * the bound feed.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMain(event: ShareCountChangedEvent) {
        mFeedVO?.let {
            if (it.workId == event.workId) {
                mFeedVO?.setShareCount((CountFormatter.parseCount(mFeedVO?.shareCount) + 1).toString())
                mShareCountView?.text = mFeedVO?.shareCount
            }
        }

    }

    /**
     * Acts only on the task whose path matches the current token; finished downloads for feeds
     * bound earlier are ignored. On error, the file at that path is deleted so a later bind
     * downloads it again. On success, it is parsed with the currently bound feed's offset,
     * duration and lyricType.
     */
    private val downloadListener = object : DownloadListener {
        override fun onDownloadFinished(task: DownloadTask?, e: Throwable?, fileSize: Long, success: Boolean) {
            if (task == null) {
                return
            }
            if (mAsyncDownloadToken?.path == task.path) {
                val dest = task.path ?: return
                if (e != null) {
                    File(dest).delete()
                } else {
                    mLyric = PlayPageLyricLoader.loadLyric(dest,
                            mFeedVO?.startOffset,
                            mFeedVO?.duration, mFeedVO?.lyricType)
                }
            }
        }

        // Background completion and progress are not used; all handling happens in
        // onDownloadFinished.
        override fun onFinishedInBackground(task: DownloadTask?, e: Throwable?, fileSize: Long, success: Boolean) {}
        override fun onProgress(task: DownloadTask?, progress: Int, total: Int) {}
    }


    /**
     * Hides the static fav icon while the animation plays and shows it again when the animation
     * ends or is cancelled.
     */
    private val mAnimatorListener = object : Animator.AnimatorListener {
        override fun onAnimationRepeat(animation: Animator?) {

        }

        override fun onAnimationEnd(animation: Animator?) {
            mFavView?.visibility = View.VISIBLE
        }

        override fun onAnimationCancel(animation: Animator?) {
            mFavView?.visibility = View.VISIBLE
        }

        override fun onAnimationStart(animation: Animator?) {
            mFavView?.visibility = View.GONE
        }

    }


    /**
     * Stops the duet player and unregisters the holder, after which no events reach it.
     */
    override fun onDestroy(holder: ILegoViewHolder) {
        mDuetPartHeadImagePlayer?.stop()
        EventBusHolder.getEventBus().unregister(this)
    }

}
