/*
 * Holds the recording screen's audio effect and its voice and music volumes as LiveData, plus a
 * record mode that initArguments reads from a Bundle.
 */
package com.sl.whale.ktv.record.viewmodel

import android.arch.lifecycle.MutableLiveData
import android.os.Bundle
import com.sl.whale.ktv.data.AudioEffectModel
import com.sl.whale.ktv.record.status.RecordMode
import com.selvanix.music.ktx.core.KtxCallback

class RecordEffectViewModel : KtxCallback() {

    val audioEffect = MutableLiveData<AudioEffectModel>()
    val voiceVolume = MutableLiveData<Float>()
    val musicVolume = MutableLiveData<Float>()

    var recordMode: RecordMode = RecordMode.SOLO
        private set

    fun initArguments(bundle: Bundle) {
        val modeStatus = bundle.getString("record_mode",
            RecordMode.SOLO.toString())
        // A missing key gives SOLO, and a string that names no RecordMode constant makes valueOf
        // throw IllegalArgumentException.
        recordMode = RecordMode.valueOf(modeStatus)
    }
}

/** The tuning panel's name for this model. */
typealias TuningPanelViewModel = RecordEffectViewModel
