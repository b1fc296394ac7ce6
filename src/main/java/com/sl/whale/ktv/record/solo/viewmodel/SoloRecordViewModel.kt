/*
 * Drives a solo karaoke take by tracking which part of the song is sung and the accompaniment
 * source, and by playing a background video. The record mode in progressData (1 whole song, 2 hot
 * fragment, 3 chosen lyric lines) decides the window from getStartTime and getEndTime.
 * updatePositionData copies that window into clipStart and clipEnd, and getEngineDuration sizes
 * the engine run from it. The accompaniment mode is kept in LiveData and preferences and pushed to
 * a lazily built recording studio. buildProject then copies the chosen window into the project,
 * and onCleared undoes the event-bus registration made in init.
 */
package com.sl.whale.ktv.record.solo.viewmodel

import android.arch.lifecycle.MutableLiveData

import com.sl.whale.audioengine.recording.CommonRecordingStudio
import com.sl.whale.audioengine.recording.service.MusicSourceFlag
import com.sl.whale.feeds.WhaleMixPlayer
import com.sl.whale.feeds.event.FeedPlayEvent
import com.sl.whale.feeds.model.FeedItem
import com.sl.whale.feeds.ui.uikit.YoukuVideoView
import com.sl.whale.ktv.data.KtvProject
import com.sl.whale.ktv.record.RecordingImplSelector
import com.sl.whale.ktv.record.base.RecordBaseViewModel
import com.sl.whale.ktv.record.status.RecordMode
import com.sl.whale.ktv.repo.KTVSongDetailResp
import com.sl.whale.user.util.WhaleSharePreference
import com.selvanix.music.eventcenter.EventBusHolder
import com.selvanix.music.util.AppContextHolder
import com.selvanix.music.util.logtrack.LogTracker

import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

import kotlin.math.min

/**
 * 独唱录制 ViewModel
 *
 * 录制模式取值：1 全曲，2 热门片段，3 自选歌词片段
 */
class SoloRecordViewModel : RecordBaseViewModel() {

    // ==================== 独唱特有状态 ====================
    private val recordingStudioLazy: Lazy<CommonRecordingStudio> = lazy {
        // Built on first access, which happens during init through applyAccompanyMode; the
        // implementation type comes from RecordingImplSelector.
        val ctx = AppContextHolder.getContext()
        val recordType = RecordingImplSelector.getRecordingImplType(ctx)
        CommonRecordingStudio(AppContextHolder.getContext(), recordType, false)
    }

    /**
     * Holds the accompaniment mode, used as an ordinal of MusicSourceFlag; it is loaded from
     * preferences and saved again on every change.
     */
    private val accompanyModeLiveData = MutableLiveData<Int>()
    private val pureVoiceLiveData = MutableLiveData<Int>()
    private val hotFragmentLiveData = MutableLiveData<Int>()

    /**
     * Lyric line indices of the chosen segment; reapplySegmentRange uses them only when
     * endRecordIndex is above 0.
     */
    var startRecordIndex: Int = 0
    var endRecordIndex: Int = 0

    /**
     * The last feed item built by chooseLocalPath; reportDeviceInfo plays it again.
     */
    private var postInfo: FeedItem? = null
    private var videoPlayer: WhaleMixPlayer? = null

    private var videoId = 0L

    /**
     * The studio is created here, so the saved accompaniment mode reaches it before any take; the
     * registration must be matched by the unregister in onCleared.
     */
    init {
        applyAccompanyMode(loadAccompanyMode())
        setEarEchoEnabled(isEarEchoEnabled())
        project.recordMode = RecordMode.SOLO
        audioEffectData.setValue(project.recordDetail.mAudioEffect)
        EventBusHolder.getInstance().register(this)
    }

    fun isHeadsetAndEarEchoOn(): MutableLiveData<Int> = accompanyModeLiveData

    fun tryStartRecording(): MutableLiveData<Int> = pureVoiceLiveData

    fun hotFragmentState(): MutableLiveData<Int> = hotFragmentLiveData

    fun reportDeviceInfo() {
        // Does nothing until chooseLocalPath has built an item and initVideo has created a player.
        postInfo?.let {
            videoPlayer?.play(it)
        }
    }

    fun setupPreviewVideo() {
        videoPlayer?.pause()
    }

    fun chooseLocalPath(path: String) {
        // An empty path, or no selected background movie, leaves the current item and playback
        // unchanged.
        if (path.isNotEmpty()) {
            val selectedBkgMovie = getSelectedBkgMovie()
            if (selectedBkgMovie != null) {
                postInfo = FeedItem().apply {
                    content = selectedBkgMovie.cover_url
                    title = path
                    feedKey = selectedBkgMovie.id.toString()
                }
                videoPlayer?.play(postInfo!!)
            }
        }
    }

    private fun applyAccompanyMode(mode: Int) {
        // Any mode outside the range of MusicSourceFlag.values() throws here.
        accompanyModeLiveData.setValue(mode)
        getRecordingStudio().setAccompanyMode(MusicSourceFlag.values()[mode])
        saveAccompanyMode(mode)
    }

    /**
     * 初始化视频组件
     */
    fun initVideo(videoView: YoukuVideoView, id: Long) {
        videoId = id
        // The id is kept so that onEventMainThread reacts only to events from this player.
        videoPlayer = WhaleMixPlayer(videoView, id, true)
    }

    fun toggleAccompanyMode() {
        val mode = accompanyModeLiveData.getValue()!!
        // Alternates between the first two flags: 0 becomes 1 and 1 becomes 0.
        val newMode = (mode + 1) % 2
        applyAccompanyMode(newMode)
    }

    // 构建KTV Project对象
    fun buildProject(): KtvProject {
        // progressData must already hold a mode, or the non-null assertion below throws.
        project.recordDetail.mHeadSet = isWiredHeadsetUnchanged()

        // 保存录制参数
        project.recordDetail.mSingMode = progressData.getValue()!!
        project.recordDetail.mPureVoiceTime = recordResult.toLong()
        project.recordDetail.mPureVoiceBeginTime = getStartTime()
        project.recordDetail.mPureVoiceEndTime = getEndTime()
        project.recordDetail.mCutStartTime = clipStart.toLong()
        project.recordDetail.mCutEndTime = clipEnd.toLong()

        return project
    }

    override fun onCleared() {
        super.onCleared()
        // Recording is stopped and the subscriber removed before the video player is torn down.
        stopRecord()
        EventBusHolder.getInstance().unregister(this)
        videoPlayer?.stopPlayback()
        videoPlayer?.destroy()
    }

    // ==================== 独唱录制模式切换 ====================

    fun selectHotFragment() {
        progressData.setValue(2)
        updatePositionData()
    }

    fun selectFullSong() {
        progressData.setValue(1)
        updatePositionData()
    }

    fun selectAccompanyOnly() {
        progressData.setValue(3)
        updatePositionData()
    }

    // A new mode's range becomes the clip range, which the lyric view and the elapsed time read
    override fun updatePositionData() {
        clipStart = getStartTime().toInt()
        clipEnd = getEndTime().toInt()
        super.updatePositionData()
    }

    fun showPureVoice() {
        pureVoiceLiveData.setValue(1)
    }

    fun hidePureVoice() {
        pureVoiceLiveData.setValue(0)
    }

    fun restoreMode() {
        setStartDelay(200)
        // Re-selects the current mode so that its window is computed again; a null or unknown mode
        // changes nothing.
        when (progressData.getValue()) {
            1 -> selectFullSong()
            2 -> selectHotFragment()
            3 -> selectAccompanyOnly()
        }
    }

    fun applySegmentRange(startIndex: Int, endIndex: Int) {
        startRecordIndex = startIndex
        endRecordIndex = endIndex
        clipStart = getSegmentStartTime(startIndex)
        clipEnd = getSegmentEndTime(endIndex)
        clipDuration = clipEnd - clipStart
        selectAccompanyOnly()
        setStartDelay(200)
        releaseResources()
    }

    fun reapplySegmentRange() {
        // Rebuilds the window from the stored indices only while in mode 3 and after a range has
        // been applied.
        if (progressData.getValue() == 3 && endRecordIndex > 0) {
            clipStart = getSegmentStartTime(startRecordIndex)
            clipEnd = getSegmentEndTime(endRecordIndex)
            clipDuration = clipEnd - clipStart
            selectAccompanyOnly()
            releaseResources()
        }
    }

    fun getSegmentRangeDuration(startIndex: Int, endIndex: Int): Int {
        return getSegmentEndTime(endIndex) - getSegmentStartTime(startIndex)
    }

    override fun getEngineDuration(): Long {
        // Adds a 2000 ms tail in modes 2 and 3, capped by the full duration. For a full duration
        // of 240000, a hot fragment of 30000 gives 32000, and a clip of 8000 gives 10000.
        var duration = songDetailData.getValue()!!.fullDuration
        when (progressData.getValue()!!) {
            2 -> {
                val hd = songDetailData.getValue()!!.hotDuration
                if (hd > 0L) duration = min(hd + 2000, duration)
            }
            3 -> {
                if (clipDuration > 0) {
                    duration = min(clipDuration.toLong() + 2000, duration)
                }
            }
        }
        return duration
    }

    override fun onSongDetailLoaded(detail: KTVSongDetailResp) {
        // A nonzero recordMode from the base wins; otherwise the hot fragment is chosen only when
        // the song has one.
        if (recordMode != 0) {
            progressData.setValue(recordMode)
        } else {
            progressData.setValue(if (detail.hasHotFragment()) 2 else 1)
        }
    }

    private fun loadAccompanyMode(): Int {
        // Defaults to mode 0 when nothing has been saved yet.
        return WhaleSharePreference.instance.getIntForWhale("accompany_mode", 0)
    }

    private fun saveAccompanyMode(mode: Int) {
        WhaleSharePreference.instance.putIntForWhale("accompany_mode", mode)
    }

    // Nothing in the engine waits before a take starts, so the delay asked for here has no effect
    private fun setStartDelay(delayMillis: Int) {
    }

    fun releaseResources() {
        project.clearResource()
    }

    fun getStartOffset(): Int {
        return 0
    }

    fun getProcessDuration(): Int {
        return lyricModel.lines.size
    }

    fun countSegmentsBeforeHotStart(): Int {
        // Counts the leading lines that start before hotStartTime and stops at the first that does
        // not. With starts 0, 5000 and 9000 and a hot start of 8000, the result is 2. It throws if
        // song details are absent.
        var count = 0
        for (line in lyricModel.lines) {
            if (line.startTime < songDetailData.getValue()?.hotStartTime!!) count++ else break
        }
        return count
    }

    fun countSegmentsBeforeHotEnd(): Int {
        // Starts from 1 so the line that crosses hotEndTime is counted too. With ends 4000, 8000
        // and 12000 and a hot end of 10000, the result is 3.
        var count = 1
        for (line in lyricModel.lines) {
            if (line.endTime < songDetailData.getValue()?.hotEndTime!!) count++ else break
        }
        return count
    }

    fun getSegmentStartTime(index: Int): Int =
        if (index < lyricModel.lines.size) lyricModel.lines[index].start else 0

    fun getSegmentEndTime(index: Int): Int {
        val lastTime = if (index < lyricModel.lines.size) lyricModel.lines[index].end else 0
        // With no song details, or a full duration of 0, the end time is not capped.
        val maxDuration = songDetailData.getValue()?.fullDuration?.toInt() ?: 0
        // 末句超出歌曲总时长时，截止到总时长前 800ms
        return if (maxDuration > 0 && lastTime > maxDuration) {
            // Example: full duration 200000 and a last line ending at 201500 give 199200.
            maxDuration - 800
        } else {
            lastTime
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(event: FeedPlayEvent) {
        // Only the second-frame event of this screen's own video sets the hot fragment state to 4.
        if (videoId == event.videoId && event.type == FeedPlayEvent.secondFrameType()) {
            LogTracker.log("xyoukuvideo", "WHALE_MIX_VIDEO_SECOND_FRAME event.id : " + event.id)
            hotFragmentLiveData.setValue(4)
        }
    }

    // The take starts playing at the segment's start
    override fun getPlayedPosition(): Long = getStartTime()

    fun getStartTime(): Long {
        var startTime = 0L
        when (progressData.getValue()!!) {
            2 -> {  //获取合唱歌词的起始时间
                val hotStartTime = songDetailData.getValue()?.hotStartTime!!
                // A hot start of 5000 ms or less is overwritten with 0 in the shared song detail,
                // so later reads, such as countSegmentsBeforeHotStart, also see 0 and the take
                // begins at the song start.
                if (hotStartTime <= 5000) {
                    songDetailData.getValue()?.hotStartTime = 0L
                }
                val detail = songDetailData.getValue()
                startTime = if (detail != null) {
                    // With neither hot bound set, the fragment falls back to the current
                    // clipStart; mode 1 keeps 0.
                    if (detail.hotStartTime <= 0L && detail.hotEndTime <= 0L) { //如果热歌段是不存在的
                        clipStart.toLong()
                    } else {
                        detail.hotStartTime
                    }
                } else {
                    0L
                }
            }
            3 -> startTime = clipStart.toLong() //获取选择歌词片段的起始时间
        }
        return startTime
    }

    fun getEndTime(): Long {
        val full = songDetailData.getValue()!!.fullDuration
        // The default end is the lyric end time scaled by 1000; mode 1 uses it without the
        // full-duration cap.
        var endTime = songDetailData.getValue()?.lyricEndTime!!.toLong() * 1000
        when (progressData.getValue()!!) {
            2 -> {
                val hotEndTime = songDetailData.getValue()?.hotEndTime!!
                if (hotEndTime > 0L) {
                    // Example: a hot end of 190000 in a 180000 song gives 180000.
                    endTime = songDetailData.getValue()?.hotEndTime!!.coerceAtMost(full)
                } else {
                    // Without a hot end, a positive clipEnd is used, or else the lyric end.
                    endTime = if (clipEnd > 0) {
                        clipEnd.toLong().coerceAtMost(full)
                    } else {
                        endTime
                    }
                }
            }
            3 ->
                if (clipEnd > 0) {
                    // In mode 3 a clipEnd of 0 or less keeps the lyric end.
                    endTime = clipEnd.toLong().coerceAtMost(full)
                }
        }
        return endTime
    }

    override fun getRecordingStudio(): CommonRecordingStudio = recordingStudioLazy.value

}

/** The solo screen's name for this model: one class, shared by the screen and its fragments. */
typealias RecordSoloViewModel = SoloRecordViewModel
