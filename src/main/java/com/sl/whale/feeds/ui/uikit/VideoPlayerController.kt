/*
 * Drives one feed video player built from a player context. prepare creates the context and its
 * player, subscribes this object to the player's bus events and fetches the container view, which
 * attachView then puts into a card. playFeed starts a new item only when it differs from the
 * current one: it posts the video info on the player bus, then calls playVideo. pause, resume,
 * replay, seekToFeed and stopAndClear act on that same player. The bus callbacks update the item's
 * timing fields, show or hide the video view's loading state, loop playback on completion and post
 * FeedPlayEvent records. Before prepare the player is null, so every player call is skipped.
 */
package com.sl.whale.feeds.ui.uikit

import android.view.View
import android.view.ViewGroup
import com.sl.whale.feeds.event.FeedPlayEvent
import com.sl.whale.feeds.model.FeedItem
import com.sl.whale.feeds.model.FeedVideoInfo
import com.sl.whale.usertrack.UserTrack
import com.selvanix.music.videoplayer.context.PlayerContextFactory
import com.selvanix.music.eventcenter.EventBusHolder
import com.selvanix.music.uibase.manager.AppManager
import com.selvanix.music.util.logtrack.LogTracker
import com.youku.kubus.Event
import com.youku.kubus.Subscribe
import com.youku.kubus.ThreadMode
import com.youku.oneplayer.PlayerContext
import com.youku.playerservice.PlayVideoInfo
import com.youku.playerservice.Player
import com.youku.playerservice.data.SdkVideoInfo
import com.youku.uplayer.AliMediaPlayer

/**
 * 视频播放控制类，角色类似 MediaPlayerControl , 新增了优酷相关的逻辑
 */
public class VideoPlayerController(videoView: YoukuVideoView) {
    /**
     * release sets this to null, so later callbacks skip every view update.
     */
    private var videoView: YoukuVideoView? = videoView
    private val contextFactory: PlayerContextFactory = PlayerContextFactory()

    /**
     * Stays null until prepare runs. Every use goes through safe calls, so earlier calls do
     * nothing.
     */
    private var playerContext: PlayerContext? = null
    private var player: Player? = null

    /**
     * 播放器SDK - 负责视频起播
     */
    private var playerContainerView: View? = null
    /**
     * The item now playing. playFeed compares against it to avoid restarting, and stopAndClear
     * resets it so the same item can be started again.
     */
    private var feedItem:FeedItem?=null
    /**
     * The last requested sound state. resume and seekToFeed apply it again before starting.
     */
    private var voiceEnabled:Boolean = false

    /**
     * 用于视频播放埋点
     */
    private var startTime:Long = 0

    public fun getPlayerContext(): PlayerContext? {
        return playerContext
    }

    /**
     * Clears the player's static path fields, then builds a fresh context from the current
     * activity, if one exists. startTime is kept for every tracking event.
     */
    fun prepare(startTime:Long) {

        // path 重新设置为空
        AliMediaPlayer.path="";
        AliMediaPlayer.path_pre="";

        this.startTime = startTime
        // 创建播放器上下文
        playerContext = contextFactory.create(AppManager.getInstance().currentActivityIfExist)
        player = playerContext?.player
        // 播放器订阅 kubus
        playerContext?.registerSubscriber(this)
        // 播放器SDK - 负责视频起播
        playerContainerView = playerContext?.getPlayerContainerView() as View?
    }

    /**
     * playerContainerView 加入到视频卡片中
     */
    fun attachView(
        parentView: ViewGroup?,
        layoutParams: ViewGroup.LayoutParams?
    ) {
        // 加入前先移除之前的
        if (playerContainerView?.parent != null) {
            (playerContainerView?.parent as ViewGroup).removeView(playerContainerView)
        }
        // The view is first detached from any old parent, because a view that already has a parent
        // cannot be added again. With null layoutParams the parent's default params apply.
        if (layoutParams == null) {
            parentView?.addView(playerContainerView)
        } else {
            parentView?.addView(playerContainerView, layoutParams)
        }
    }

    fun isPlaying(): Boolean {
        // A null player counts as not playing.
        return player?.isPlaying == true;
    }

    /**
     * 起播feed
     */
    fun playFeed(feedItem: FeedItem,voiceEnabled: Boolean) {
        // Uses equality, so calling again with the same item does not restart or reset it.
        if (this.feedItem != feedItem) {
            // 关键流程
            player?.pause()
            this.feedItem = feedItem
            // Resets the play timing for the new item; onComplete sets playStartTime again on each
            // loop.
            this.feedItem?.playStartTime = System.currentTimeMillis()
            this.feedItem?.playedTime = 0
            val feedVideoInfo = FeedVideoInfo(feedItem.videoId)

            feedVideoInfo.feedItem=feedItem
            feedVideoInfo.url = feedItem.videoUrl
            feedVideoInfo.coverImageUrl = feedItem.coverUrl
            feedVideoInfo.setPlayDirectly(true)
            startVideo(feedVideoInfo, feedItem, voiceEnabled)
        }
    }

    /**
     * 起播 - Video
     */
    private fun startVideo(playVideoInfo: PlayVideoInfo, feedItem: FeedItem,voiceEnabled: Boolean) {
        this.voiceEnabled = voiceEnabled

        // 先把视频地址信息通过 kubus 通知给播放器
        val event = Event().apply {
            type = "kubus://player/notification/on_get_whale_video_info_success"
            // The duration is cut to Int for the SDK info.
            data = hashMapOf(Pair("video_url_info", SdkVideoInfo(playVideoInfo).apply {
                duration = feedItem.duration.toInt()
            }))
        }
        // Posted before playVideo, so the player already has the URL info when playback starts.
        playerContext?.eventBus?.post(event)

        player?.setIsFeedsMode(true)
        player?.playVideo(playVideoInfo)
        // Sound is set after playVideo, so it applies to the video just started.
        setVoiceEnabled(voiceEnabled)
    }

    fun setVoiceEnabled(voiceEnabled: Boolean) {
        this.voiceEnabled=voiceEnabled

        if(voiceEnabled){
            // true maps to 1 and false to 0.
            player?.enableVoice(1);
        }else{
            player?.enableVoice(0)
        }


    }

    fun stopAndClear() {
        player?.stop()
        // Clearing feedItem lets a later playFeed start the same item again.
        this.feedItem=null
    }


    fun pause() {
        player?.pause()
    }

    fun replay() {
        player?.replay()
    }

    fun resume() {
        // Sets the stored sound state again before start, so the player resumes with it.
        setVoiceEnabled(voiceEnabled)
        player?.start()
    }



    /**
     * Unregisters before release and destroy, so player callbacks stop reaching this object.
     * playerContext itself is kept.
     */
    fun release() {
        this.videoView=null
        playerContext?.unregisterSubscriber(this)
        player?.release()
        player?.destroy()
    }

    public fun getFeedItem(): FeedItem? {
        return feedItem
    }

    fun seekToFeed(feedKey: String?, startPositionInt: Int?) {
        // Acts only when the key matches the current item's videoId. A null or non-positive
        // position skips the seek, but playback still starts.
        if(feedItem!=null&&feedKey==feedItem?.videoId){
            if(startPositionInt!=null&&startPositionInt>0){
                player?.seekTo(startPositionInt)
            }

            setVoiceEnabled(voiceEnabled)

            player?.start()
        }

    }

    @Subscribe(
        threadMode = ThreadMode.POSTING,
        priority = 1,
        eventType = ["kubus://player/notification/on_real_video_start", "kubus://player/notification/on_player_start"]
    )
    fun onRealStart(event: Event) {
        // Copies the player's duration into the item once playback has really begun.
        feedItem?.duration = player?.duration?.toLong()
        videoView?.hideLoadingProgress()

        if (event.type == "kubus://player/notification/on_real_video_start") {

            // A missing startPosition becomes 0, so there is no seek. A value of 5000 would seek
            // to 5000 before playback goes on.
            val startPositionInt = feedItem?.startPosition?:0

            LogTracker.log("ykvideo", "ON_PLAYER_REAL_VIDEO_START seekTo position:" + startPositionInt)

            if(startPositionInt>0){
                player?.seekTo(startPositionInt)
            }

        }

        val playerCX = playerContext?.player
        val info =  playerCX?.playVideoInfo
        if( info is FeedVideoInfo){
            // The info's startTime is cut to Int and sent as the position.
            trackEvent(FeedPlayEvent.FeedEventType.REAL_START,info.feedItem,info.startTime.toInt(),0)
        }
    }


    @Subscribe(
        threadMode = ThreadMode.POSTING,
        priority = 1,
        eventType = ["kubus://player/notification/on_player_error"]
    )
    fun onPlayerError(event: Event) {
    }

    @Subscribe(
        threadMode = ThreadMode.POSTING,
        priority = 1,
        eventType = ["kubus://player/notification/on_loading_start", "kubus://player/notification/on_loading_end"]
    )
    fun onLoading(event: Event) {

        if (event.type == "kubus://player/notification/on_loading_start") {
            feedItem?.loadingStartTime = System.currentTimeMillis()
            videoView?.showLoadingProgress()
        } else if (event.type == "kubus://player/notification/on_loading_end") {
            videoView?.hideLoadingProgress()

            feedItem?.loadingEndTime = System.currentTimeMillis()

            val arg = HashMap<String, Any>()

            val vid = feedItem?.videoId ?: ""
            arg.put("video_id", vid)

            // A missing timestamp counts as 0. For example, a start of 1000 and an end of 1600
            // give 600.
            val loadingTime: Long =
                (feedItem?.loadingEndTime ?: 0) - (feedItem?.loadingStartTime ?: 0)
            arg.put("loading_time", loadingTime)
            UserTrack.commitEvent("视频播放页", "视频缓冲", arg)
        }
    }


    @Subscribe(
        threadMode = ThreadMode.POSTING,
        priority = 1,
        eventType = ["kubus://player/notification/on_player_completion"]
    )
    fun onComplete(event: Event) {
        val playerCX = playerContext?.player
        val info =  playerCX?.playVideoInfo

        if( info is FeedVideoInfo){
            trackEvent(FeedPlayEvent.FeedEventType.COMPLETE,info.feedItem,0,100)
        }

        // A null view counts as paused, so no loop happens after release has cleared it.
        val pause = videoView?.isOnPause() != false

        if (!pause) {
            // Loops the video: it replays, restarts the play timer and adds one to loopCount, e.g.
            // 2 becomes 3.
            playerContext?.player?.replay()
            feedItem?.playStartTime = System.currentTimeMillis() // 重新开始计时
            feedItem?.loopCount = (feedItem?.loopCount ?: 0) + 1  // 循环次数加一
        }
    }


    @Subscribe(
        threadMode = ThreadMode.MAIN,
        priority = 1,
        eventType = ["kubus://player/notification/on_player_info"]
    )
    fun onPlayerInfo(event: Event) {
        val eventMap = event.data as Map<String, Any>

        // 第一帧回来
        if(eventMap["what"] == 1024) {
            // The view is shown only for this info code. A first-frame event is then tracked with
            // progress 100.
            videoView?.setVisibility(View.VISIBLE)
            videoView?.showYoukuVideoView()
            val playerCX = playerContext?.player
            val info =  playerCX?.playVideoInfo
            if( info is FeedVideoInfo){
                trackEvent(FeedPlayEvent.FeedEventType.FIRST_FRAME,info.feedItem,0,100)
            }

        }
    }

    @Subscribe(
        threadMode = ThreadMode.POSTING,
        priority = 1,
        eventType = ["kubus://player/notification/on_current_position_change"]
    )
    fun onCurrentPositionUpdate(event: Event) {
        val eventMap = event.data as Map<*, *>

        val positionObj = eventMap["currentPosition"]
        val positionInt= positionObj as Int

        val playerCX = playerContext?.player
        val info =  playerCX?.playVideoInfo

        if( info is FeedVideoInfo){
            // Stores the latest position on the play info before progress is worked out.
            info?.position = positionInt

            val duration = playerContext?.player?.duration?:0
            // A zero or missing duration skips tracking, which also avoids dividing by zero.
            if (duration <= 0) return

            // Percentage of the duration reached. For example, position 30000 of duration 120000
            // gives 25.
            val progress = (info.position.toFloat() / duration * 100).toInt()

            LogTracker.debug("YoukuVideoControl progress:" + progress)

            trackEvent(FeedPlayEvent.FeedEventType.PROGRESS,info.feedItem,
                positionInt, progress)

        }

    }

    @Subscribe(
        threadMode = ThreadMode.POSTING,
        priority = 1,
        eventType = ["kubus://player/notification/on_player_pause"]
    )
    fun onPause(event: Event) {
        val playerCX = playerContext?.player
        val info =  playerCX?.playVideoInfo

        if( info is FeedVideoInfo){
            trackEvent(FeedPlayEvent.FeedEventType.PAUSE,info.feedItem,0,0)
        }
    }

    /**
     * Builds a FeedPlayEvent with the start time from prepare and posts it on the app-wide event
     * bus. A null item or videoId gives an empty feedKey.
     */
    private fun trackEvent(
        feedEventType: String,
        feedItem:FeedItem?,
        position: Int,
        progress: Int
    ) {
        val trackEvent = FeedPlayEvent()
        trackEvent.eventType = feedEventType
        trackEvent.startTime=startTime
        val feedKey = feedItem?.videoId?:""
        trackEvent.feedKey=feedKey
        trackEvent.position = position
        trackEvent.progress = progress
        EventBusHolder.getInstance().post(trackEvent)
    }
}
