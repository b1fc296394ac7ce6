package com.sl.whale.ktv.record.solo.view

import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModelProviders
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ListView
import android.widget.TextView
import com.sl.whale.R
import com.sl.whale.base.WhaleUiFragment
import com.sl.whale.ktv.record.solo.viewmodel.RecordSoloViewModel

/**
 * Free cut: the song's lyric lines, of which a tap picks the first line of the clip and the next
 * tap its last; "确定" records that clip (sing mode 3).
 */
class CutLrcPanelFragment : WhaleUiFragment() {

    private val mRecordViewModel: RecordSoloViewModel by lazy {
        ViewModelProviders.of(activity).get(RecordSoloViewModel::class.java)
    }

    private var mStartIndex = 0
    private var mEndIndex = 0
    private var mPickingStart = true

    override fun initUiModel(): Int {
        return 4
    }

    override fun onContentViewInit(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater!!.inflate(R.layout.whale_fragment_cut_lrc_panel, container, false)
    }

    override fun onContentViewCreated(view: View?) {
        super.onContentViewCreated(view)
        view ?: return
        val list = view.findViewById<ListView>(R.id.cut_lrc_list)
        val duration = view.findViewById<TextView>(R.id.cut_lrc_duration)
        list.choiceMode = ListView.CHOICE_MODE_MULTIPLE
        mRecordViewModel.lyricData.observe(this, Observer {
            val lines = it?.lines ?: return@Observer
            list.adapter = ArrayAdapter(view.context, android.R.layout.simple_list_item_multiple_choice, lines.map { line -> line.text })
            // The hot fragment's lines are picked at first
            mStartIndex = mRecordViewModel.countSegmentsBeforeHotStart().coerceIn(mRecordViewModel.getStartOffset(), lines.size - 1)
            mEndIndex = (mRecordViewModel.countSegmentsBeforeHotEnd() - 1).coerceIn(mStartIndex, mRecordViewModel.getProcessDuration() - 1)
            showRange(list, duration)
        })
        list.setOnItemClickListener { _, _, position, _ ->
            if (mPickingStart || position < mStartIndex) {
                mStartIndex = position
                mEndIndex = position
            } else {
                mEndIndex = position
            }
            mPickingStart = !mPickingStart
            showRange(list, duration)
        }
        view.findViewById<View>(R.id.cut_lrc_confirm).setOnClickListener {
            mRecordViewModel.applySegmentRange(mStartIndex, mEndIndex)
            mRecordViewModel.hidePureVoice()
            mRecordViewModel.postStatus(200)
        }
    }

    private fun showRange(list: ListView, duration: TextView) {
        for (i in 0 until list.count) {
            list.setItemChecked(i, i in mStartIndex..mEndIndex)
        }
        duration.text = getString(R.string.whale_cut_lrc_duration, mRecordViewModel.getSegmentRangeDuration(mStartIndex, mEndIndex) / 1000)
    }
}
