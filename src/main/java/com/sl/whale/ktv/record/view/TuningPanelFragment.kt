/*
 * Shows a tuning panel with two volume sliders and an ear-echo switch for a recording screen.
 * Slider moves write fractional volumes into the activity-scoped TuningPanelViewModel, and its
 * audioEffect LiveData writes the stored values back into the sliders and their number labels. The
 * record view model is picked from TuningPanelViewModel.recordMode on first use. The switch is
 * tracked and forwarded to that model, whose earEchoActiveData and mEarEchoModeData set the row's
 * visibility and the switch state.
 */
package com.sl.whale.ktv.record.view

import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModelProviders
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.Switch
import android.widget.TextView
import com.sl.whale.WhaleViewIds.ViewIds
import com.sl.whale.R
import com.sl.whale.ktv.data.AudioEffectModel
import com.sl.whale.ktv.record.base.RecordBaseViewModel
import com.sl.whale.ktv.record.duet.viewmodel.DuetRecordViewModel
import com.sl.whale.ktv.record.solo.viewmodel.SoloRecordViewModel
import com.sl.whale.ktv.record.status.RecordMode
import com.sl.whale.ktv.record.viewmodel.TuningPanelViewModel
import com.sl.whale.user.util.UserManager
import com.sl.whale.usertrack.UserTrack
import com.selvanix.music.uibase.framework.UiBaseFragment
import kotlin.math.roundToInt

class TuningPanelFragment : UiBaseFragment() {

    private lateinit var mAccompanyVolume: TextView
    private lateinit var mVocalVolume: TextView
    private lateinit var mAccompanyVolumeProgress: SeekBar
    private lateinit var mVocalVolumeProgress: SeekBar

    /**
     * These lazy lookups read the fragment's view, so they must not be touched before the content
     * view is created; the first use is in onContentViewCreated.
     */
    private val mSwitchEarEcho: Switch by lazy {
        view.findViewById<Switch>(ViewIds.switch_ear_echo)
    }

    private val mLayoutEarEcho: View by lazy {
        view.findViewById<LinearLayout>(ViewIds.layout_ear_echo)
    }


    override fun onContentViewInit(
        inflater: LayoutInflater?,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater!!.inflate(R.layout.whale_fragment_lrc_tuning, container, false)
    }

    private val mTuningPanelViewModel: TuningPanelViewModel by lazy {
        // Scoped to the activity, so every fragment of that activity gets the same instance and
        // the same LiveData values.
        ViewModelProviders.of(activity).get(TuningPanelViewModel::class.java)
    }



    private val mRecordViewModel: RecordBaseViewModel by lazy {
        // Resolved once on first access, so later changes to recordMode have no effect; any mode
        // other than DUET, including an unexpected value, yields SoloRecordViewModel.
        when (mTuningPanelViewModel.recordMode) {
            RecordMode.SOLO -> ViewModelProviders.of(activity).get(SoloRecordViewModel::class.java)
            RecordMode.DUET -> ViewModelProviders.of(activity).get(DuetRecordViewModel::class.java)
            else -> ViewModelProviders.of(activity).get(SoloRecordViewModel::class.java)
        }
    }

    override fun onContentViewCreated(view: View?) {
        if (view != null) {
            // Runs before observerRegister, which is where mRecordViewModel is first resolved from
            // recordMode.
            mTuningPanelViewModel.initArguments(arguments)
            mVocalVolume = view.findViewById(R.id.origin_volume)
            mAccompanyVolume = view.findViewById(R.id.accompany_volume)
            mAccompanyVolumeProgress = view.findViewById(R.id.accompany_volume_progress)
            mVocalVolumeProgress = view.findViewById(R.id.origin_volume_progress)

            mAccompanyVolumeProgress.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                override fun onStartTrackingTouch(seekBar: SeekBar?) {
                }

                override fun onStopTrackingTouch(seekBar: SeekBar?) {
                }

                override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                    // Only user drags are written, so progress set by the audioEffect observer is
                    // not sent back into the view model; for example, progress 40 stores 0.4f.
                    if (fromUser) {
                        mTuningPanelViewModel.musicVolume.setValue(progress / 100.0f)
                    }
                }
            })

            mVocalVolumeProgress.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                override fun onStartTrackingTouch(seekBar: SeekBar?) {
                }

                override fun onStopTrackingTouch(seekBar: SeekBar?) {
                }

                override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                    if (fromUser) {
                        // the vocal slider's 0..100 range covers 0 up to the record vocal scale
                        mTuningPanelViewModel.voiceVolume.setValue(progress * AudioEffectModel.getDefaultRecordVocalVolumeScale() / 100.0f)
                    }
                }
            })

            mSwitchEarEcho.setOnCheckedChangeListener { button, b ->
                val endMap = HashMap<String, Any>().apply {
                    this.putAll(recommendTrackProperties())
                    // The tracked state is inverted relative to the switch: 0 when ear echo is
                    // turned on and 1 when it is turned off.
                    this["state"] = if (!b) 1 else 0
                }
                UserTrack.trackEvent("唱歌页", "点击耳返", endMap)
                mRecordViewModel.setEarEchoEnabled(b)
            }

            observerRegister()
        }
    }

    /**
     * All values are strings; a null songDetail makes song_id the literal text "null", because
     * Kotlin's toString on a null receiver returns that.
     */
    private fun recommendTrackProperties() = run {
        val endMap = LinkedHashMap<String, String>()
        endMap["refer"] = getRefer()
        endMap["trace_id"] = mRecordViewModel.project.mTraceId
        endMap["bucket"] = mRecordViewModel.project.mBucket
        endMap["song_id"] = mRecordViewModel.project.songDetail?.id.toString()
        endMap["user_id"] = UserManager.getUser().userId
        endMap
    }

    private fun getRefer(): String {
        return mRecordViewModel.project.mRefer
    }

    private fun observerRegister() {
        mTuningPanelViewModel.audioEffect.observe(this, Observer {
            // accompanyVolume is a fraction scaled by the slider max and truncated, so 0.456 with
            // max 100 gives 45; a null effect or volume throws at the !!.
            mAccompanyVolumeProgress.progress = (it?.accompanyVolume!! * mAccompanyVolumeProgress.max).toInt()
            mAccompanyVolume.text = mAccompanyVolumeProgress.progress.toString()
            // Reverses the vocal slider's scaling with rounding, so progress 37 stored as 37 *
            // the record vocal scale / 100 maps back to 37.
            mVocalVolumeProgress.progress = (100 * it!!.vocalVolume / AudioEffectModel.getDefaultRecordVocalVolumeScale()).roundToInt()
            mVocalVolume.text = mVocalVolumeProgress.progress.toString()
        })
        // Shows the ear-echo row only while the record model reports ear echo as active; a null
        // value throws at the !!.
        mRecordViewModel.earEchoActiveData.observe(this, Observer {
            when (it!!) {
                true -> {
                    mLayoutEarEcho.visibility = View.VISIBLE
                }
                false -> {
                    mLayoutEarEcho.visibility = View.GONE
                }
            }
        })
        mRecordViewModel.mEarEchoModeData.observe(this, Observer {
            // When the state changes, setting isChecked here also runs the switch listener, which
            // tracks an event and calls setEarEchoEnabled.
            mSwitchEarEcho.isChecked = it!!
        })
    }
}
