/*
 * Holds one recording session's settings as a Serializable object: file paths, sing mode, cut
 * range, sample rate, headset flag and audio effect.
 */
package com.sl.whale.ktv.data

import java.io.File
import java.io.Serializable

class RecordDetail : Serializable {
    /**
     * 伴奏路径 | 原唱视频路径 | 合并歌词路径
     * */
    var mPaths: RecordPathDetail = RecordPathDetail()
    var mSingMode: Int = 0
    var mCutStartTime: Long = 0
    var mCutEndTime: Long = 0
    var mRecorderSampleRate = 0
    var mPureVoiceTime: Long = 1 * 1000
    var mPureVoiceBeginTime: Long = 0
    var mPureVoiceEndTime: Long = 1 * 1000
    /**
     * 是否是耳机播放
     * */
    var mHeadSet = false
    /**
     * 音效设置
     */
    var mAudioEffect: AudioEffectModel = AudioEffectModel.createDefault()

    /**
     * Video upload applies only when a file exists at the background movie path.
     */
    fun uploadWorkTypeVideo(): Boolean {
        return uploadWorkTypeVideo(mPaths.bkgMoviePath)
    }

    fun uploadWorkTypeVideo(bkgMoviePath: String): Boolean {
        return File(bkgMoviePath).exists()
    }
}
