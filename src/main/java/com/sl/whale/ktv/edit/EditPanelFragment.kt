package com.sl.whale.ktv.edit

import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModelProviders
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.SeekBar
import android.widget.TextView
import com.sl.whale.R
import com.sl.whale.base.WhaleUiFragment
import com.sl.whale.ktv.data.AudioEffectModel
import com.sl.whale.ktv.edit.effect.EffectVO
import com.sl.whale.ktv.edit.effect.EffectViewHolder
import com.selvanix.music.uikit.lego.LegoRecyclerAdapter

/**
 * The edit panel: the voice effect, the vocal and accompaniment volumes and the vocal's offset
 * against the accompaniment, each applied to the preview as it is set.
 */
class EditPanelFragment : WhaleUiFragment() {

    private val mEditViewModel: KtvEditViewModel by lazy {
        ViewModelProviders.of(activity!!).get(KtvEditViewModel::class.java)
    }

    private val mEffectAdapter = LegoRecyclerAdapter()

    override fun initUiModel(): Int {
        return 4
    }

    override fun onContentViewInit(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater!!.inflate(R.layout.whale_fragment_edit_panel, container, false)
    }

    override fun onContentViewCreated(view: View?) {
        super.onContentViewCreated(view)
        view ?: return
        val vocalVolume = view.findViewById<SeekBar>(R.id.vocal_volume_progress)
        val accompanyVolume = view.findViewById<SeekBar>(R.id.accompany_volume_progress)
        val offset = view.findViewById<TextView>(R.id.vocal_offset)
        val effects = view.findViewById<RecyclerView>(R.id.effect_list)
        val vocalScale = AudioEffectModel.getDefaultEditVocalVolumeScale()

        effects.layoutManager = LinearLayoutManager(view.context, LinearLayoutManager.HORIZONTAL, false)
        mEffectAdapter.setOnLegoViewHolderListener { holder ->
            (holder as EffectViewHolder).onPick = { mEditViewModel.setEffectType2(it.type) }
        }
        effects.adapter = mEffectAdapter

        mEditViewModel.audioEffectData.observe(this, Observer { effect ->
            effect ?: return@Observer
            vocalVolume.progress = (effect.vocalVolume / vocalScale * 100).toInt()
            accompanyVolume.progress = (effect.accompanyVolume * 100).toInt()
            offset.text = getString(R.string.whale_edit_vocal_offset, effect.vocalOffset.toInt())
            val names = resources.getStringArray(R.array.whale_edit_effect_names)
            val types = resources.getIntArray(R.array.whale_edit_effect_types)
            mEffectAdapter.setDataList(types.mapIndexed { i, type -> EffectVO(type, names[i], type == effect.effectType) })
        })

        vocalVolume.setOnSeekBarChangeListener(OnUserSeek { mEditViewModel.setVocalVolume2(it / 100f * vocalScale) })
        accompanyVolume.setOnSeekBarChangeListener(OnUserSeek { mEditViewModel.setAccompanyVolume2(it / 100f) })
        view.findViewById<View>(R.id.offset_decrease).setOnClickListener { mEditViewModel.decreaseVocalOffset() }
        view.findViewById<View>(R.id.offset_increase).setOnClickListener { mEditViewModel.increaseVocalOffset() }
        view.findViewById<View>(R.id.offset_reset).setOnClickListener { mEditViewModel.resetVocalOffset() }
    }

    private class OnUserSeek(private val onSeek: (Int) -> Unit) : SeekBar.OnSeekBarChangeListener {
        override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
            if (fromUser) {
                onSeek(progress)
            }
        }

        override fun onStartTrackingTouch(seekBar: SeekBar) {}

        override fun onStopTrackingTouch(seekBar: SeekBar) {}
    }
}
