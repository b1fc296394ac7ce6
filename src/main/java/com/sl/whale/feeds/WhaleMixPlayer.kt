/*
 * Plays one feed item at a time, either through the given video view when the item's visible flag
 * is true or through an audio controller wrapped around the shared SimpleAudioPlayer instance.
 * play() decides between resuming the current item and starting a new one, and then requests audio
 * focus. The focus listener and pause() share the pausedByFocus flag, so that a transient loss can
 * be resumed later. On the audio path a runnable on the main handler polls position every 100 ms
 * and posts progress, pause and playing events on the event bus, tagged with the session id.
 */
package com.sl.whale.feeds

import android.content.Context
import android.media.AudioManager
import android.text.TextUtils
import com.sl.whale.common.manager.file.WhaleAudioFileManager
import com.sl.whale.common.manager.file.WhaleFileType
import com.sl.whale.feeds.event.FeedPlayEvent
import com.sl.whale.feeds.model.FeedItem
import com.sl.whale.feeds.ui.uikit.YoukuVideoView
import com.sl.whale.playpage.player.AudioPlaybackController
import com.sl.whale.playpage.storage.WhaleProductionLocalPathSharedPreference
import com.sl.whale.simpleplayer.SimpleAudioPlayer
import com.sl.whale.simpleplayer.SimplePlayerListener
import com.selvanix.music.eventcenter.EventBusHolder
import com.selvanix.music.util.AppContextHolder
import com.selvanix.music.util.MainHandler
import com.selvanix.music.util.MD5Utils
import com.selvanix.music.util.logtrack.LogTracker
import java.io.File

/**
 * With onlyPlayMv true, neither the audio controller nor the AudioManager is created, so audio
 * playback, polling and every focus call become no-ops.
 */
class WhaleMixPlayer @JvmOverloads constructor(youkuVideoView: YoukuVideoView, sessionId: Long, onlyPlayMv: Boolean = false) {

    private var currentBean: FeedItem? = null

    private var audioPlayer: AudioPlaybackController? = null
    private var sessionId = sessionId
    private var videoView: YoukuVideoView? = youkuVideoView
    private var audioManager: AudioManager? = null

    /**
     * Set only when playback is paused by a transient focus loss, so that a later focus gain
     * resumes only in that case.
     */
    private var pausedByFocus = false

    private val focusListener = object : AudioManager.OnAudioFocusChangeListener {
        override fun onAudioFocusChange(focusChange:kotlin.Int) {
            if (focusChange === AudioManager.AUDIOFOCUS_GAIN) {
                // 重新获得焦点
                if (pausedByFocus) {
                    pausedByFocus = false
                    currentBean?.let {
                        resumeBean(it)
                    }
                }
            } else if (focusChange === AudioManager.AUDIOFOCUS_LOSS) {
                // 永久丢失焦点
                if (isPlaying() || pausedByFocus) {
                    // stopPlayback clears currentBean, so a gain arriving after a permanent loss
                    // finds nothing to resume.
                    stopPlayback()
                    pausedByFocus = false
                }
            } else if (focusChange === AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
                // 短暂丢失焦点
                if (isPlaying()) {
                    // The flag must be set before pause(): while it is true and playback is still
                    // running, pause() keeps focus instead of abandoning it, so the GAIN callback
                    // can still arrive.
                    pausedByFocus = true
                    pause()
                }
            } else if (focusChange === AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) {
                // 短暂丢失焦点（可降低音量），同样暂停
                if (isPlaying()) {
                    pausedByFocus = true
                    pause()
                }
            }
        }
    }

    init {
        if (!onlyPlayMv) {
            var audioPlayerInstance = SimpleAudioPlayer.getInstance()
            audioPlayer = AudioPlaybackController(audioPlayerInstance)
            try {
                // If this throws, audioManager stays null and every focus request and abandon is
                // skipped.
                audioManager = AppContextHolder.getContext().getSystemService(Context.AUDIO_SERVICE) as AudioManager
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    fun play(bean: FeedItem) {
        if (currentBean == bean) {
            resumeBean(bean!!)
            // 同一条目：继续播放，并根据暂停时的时间戳计算 viewCount
            currentBean?.shareCount = System.currentTimeMillis()
            // viewCount is the time since the pause timestamp that pause() stored in collectCount,
            // or 0 if there was no pause. For example, paused at 1000 and resumed at 4000 gives
            // 3000.
            currentBean?.viewCount = if (currentBean?.collectCount.let { it == 0L || it == null }) 0 else System.currentTimeMillis() - (currentBean?.collectCount ?: 0)
            // Resetting the timestamp means a second resume with no pause in between yields a
            // viewCount of 0.
            currentBean?.collectCount = 0
        } else {
            // 切换条目：记录上一条目的切换时间
            currentBean?.commentCount = System.currentTimeMillis()
            playBean(bean)
        }
        requestFocus()
    }

    fun isPlaying(): Boolean {

        val aIsPlaying = audioPlayer?.isPlaying() ?: false
        val mvIsPlaying= videoView?.isPlaying() ?: false

        return aIsPlaying || mvIsPlaying
    }

    fun requestFocus() {
        audioManager?.requestAudioFocus(focusListener, AudioManager.STREAM_MUSIC,AudioManager.AUDIOFOCUS_GAIN)
    }

    private fun playBean(c: FeedItem) {
        currentBean = c
        // Only an explicit true selects video; null or false falls through to audio. Progress
        // polling stops because video progress is not polled here.
        if (c.visible == true) {
            MainHandler.handler.removeCallbacks(progressRunnable)
            videoView?.play(c)
        } else {
            // currentBean is already set when this returns, so a later play of the same item goes
            // through resumeBean.
            val title = c.title ?: return
            val productionId = c.videoId

            // A verified cached file is played directly. Otherwise the title is passed along with
            // the computed local path. status!! throws if status is null.
            val localPath = getCachedPath(productionId)
            if (localPath!=null) {
                audioPlayer?.play(localPath,"",c.status!!)
            }else {
                audioPlayer?.play(title, getLocalPath(c.videoId),c.status!!)
            }

            audioPlayer?.addListener(playerListener)
            MainHandler.handler.removeCallbacks(progressRunnable)
            // The 100 ms delay starts the progress polling loop.
            MainHandler.handler.postDelayed(progressRunnable, 100)
        }
    }

    private fun sendPlayEvent(type: String, c: FeedItem?, time: Int, progress: Int) {
        val event = FeedPlayEvent().apply {
            setEventType(type)
            setSessionId(sessionId)
            feedKey = c?.videoId ?: ""
            this.time = time
            this.progress = progress
        }
        EventBusHolder.getInstance().post(event)
    }

    private fun getLocalPath(productionId: String): String{
        // The file name comes from the MD5 of the production id, so the same id always maps to the
        // same path.
        return WhaleAudioFileManager.getInstance().getFilePath(MD5Utils.getMD5String(productionId), WhaleFileType.FILE_TYPE_NULL)
    }

    private fun fileExists(url: String): Boolean {
        val file = File(url)
        // A zero-length file counts as missing.
        return file.exists() && file.length() > 0
    }

    /**
     * Returns the stored path only while that file still exists and is non-empty. A stale entry is
     * removed from preferences, so later lookups return null at once.
     */
    private fun getCachedPath(productionID:String):String?{
        var localPath = WhaleProductionLocalPathSharedPreference.getInstance().getProductionById(productionID)
        if (!TextUtils.isEmpty(localPath)) {
            if (!fileExists(localPath!!)) {
                // 文件被删，清除记录
                if (!TextUtils.isEmpty(localPath)) {
                    WhaleProductionLocalPathSharedPreference.getInstance().removeProductionById(productionID)
                }
                localPath = null
            }
            return localPath
        }else {
            return null
        }
    }

    fun pause() {
        // A user pause, or a focus pause when nothing is playing, clears the flag and gives focus
        // up.
        if (!pausedByFocus || !isPlaying()) {
            pausedByFocus = false
            audioManager?.abandonAudioFocus(focusListener)
        }
        currentBean?.playCount = System.currentTimeMillis()
        // collectCount carries this pause time for play() to compute viewCount on resume.
        currentBean?.collectCount = currentBean?.playCount ?: 0
        videoView?.pause()
        audioPlayer?.pause()
        MainHandler.handler.removeCallbacks(progressRunnable)
        sendPlayEvent(FeedPlayEvent.FeedEventType.typePause(), currentBean, 0, 0)
    }

    private fun resumeBean(c: FeedItem) {
        // The branch is chosen by currentBean's flag, not by c's.
        if (currentBean?.visible ?: false) {
            videoView?.resume(c.videoId, -1)
        } else {
            audioPlayer?.resume()
            MainHandler.handler.removeCallbacks(progressRunnable)
            MainHandler.handler.postDelayed(progressRunnable, 100)
        }
    }

    /**
     * The listener is detached before release. videoView is nulled, so a later onComplete returns
     * early.
     */
    fun destroy() {
        MainHandler.handler.removeCallbacks(progressRunnable)
        audioManager?.abandonAudioFocus(focusListener)
        audioPlayer?.removeListener(playerListener)
        videoView?.onDestroy()
        audioPlayer?.release()
        videoView = null
    }

    fun replay() {
        videoView?.replay()
    }

    fun stopPlayback() {
        MainHandler.handler.removeCallbacks(progressRunnable)
        audioManager?.abandonAudioFocus(focusListener)
        videoView?.stop()
        audioPlayer?.stop()
        // With currentBean null, the next play() of any item, even the same one, goes through
        // playBean.
        currentBean = null
    }

    private val playerListener = object : SimplePlayerListener {

        override fun onPrepare() {

        }

        override fun onPlaying() {
            // The time field carries the item's status value, not a playback position.
            sendPlayEvent(FeedPlayEvent.FeedEventType.typePlaying(), currentBean, currentBean?.status ?: 0, 0)
        }

        // When audio finishes, the same item restarts, unless the video view is paused or has been
        // destroyed.
        override fun onComplete() {
            val view = videoView ?: return
            if (!view.isOnPause) {
                val c = currentBean ?: return
                audioPlayer?.stop()
                playBean(c)
            }
        }

        override fun onError(error: Int) {

        }

        override fun onCacheCompleted() {

        }

        override fun onStop() {

        }

        override fun onPause() {
            sendPlayEvent(FeedPlayEvent.FeedEventType.typePause(), currentBean, 0, 0)
        }

        override fun onBufferDone() {

        }
    }

    private val progressRunnable: Runnable = object : Runnable {
        override fun run() {
            val time =  audioPlayer?.getCurrentPosition()
            val totalTime =  audioPlayer?.getDuration() ?: 0
            LogTracker.d("WhaleMixPlayer time:$time")
            if ( time != null) {

                // For example, 30000 of 120000 gives 25. A duration of 0 makes the float division
                // yield NaN, which converts to 0, or Infinity, which converts to Int.MAX_VALUE,
                // instead of throwing.
                val progress = (time.toFloat() / totalTime * 100).toInt()
                LogTracker.d("WhaleMixPlayer progress:$progress")

                sendPlayEvent(FeedPlayEvent.FeedEventType.typeProgress(), currentBean, time?.toInt() ?: 0, progress)
            }
            // Removing before reposting keeps a single chain of callbacks. The loop runs until
            // pause, stopPlayback, destroy or a video play removes it.
            MainHandler.handler.removeCallbacks(this)
            MainHandler.handler.postDelayed(this, 100)
        }
    }

}
