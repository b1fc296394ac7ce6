/*
 * Shows the duet recording screen: a two-head list, a verbatim lyric view and a volume bar, all
 * driven by LiveData from the activity-scoped RecordDuetViewModel. Once the view exists, the
 * widgets are found, the head list is filled and four observers are registered. The duet mode
 * picks the highlighted head and the lyric colours; status 200 and new lyric data rebuild the
 * lyric view; and recording ticks advance the lyrics and the volume bar while the status is 240.
 * The head list is stopped when the fragment is destroyed.
 */
package com.sl.whale.ktv.record.duet.view

import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModelProviders
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.sl.whale.R
import com.sl.whale.audioengine.recording.CommonRecordingStudio
import com.sl.whale.base.WhaleUiFragment
import com.sl.whale.ktv.record.duet.viewmodel.RecordDuetViewModel
import com.sl.whale.ktv.record.status.DuetMode
import com.sl.whale.ktv.record.view.RecordVolumeEnergyBarView
import com.sl.whale.lyric.model.LyricInfo
import com.sl.whale.lyric.view.VerbatimLrcView
import com.sl.whale.user.util.UserManager
import com.sl.whale.view.funheadview.FunHeadListLayout

class DuetContentFragment : WhaleUiFragment() {

    private var mFunHeadListView : FunHeadListLayout? = null
    private var mLyricView : VerbatimLrcView? = null
    private var mVolumeBar : RecordVolumeEnergyBarView? = null

    /**
     * Scoped to the activity, so this fragment shares the model with anything else that fetches it
     * from that activity; it is created on first access, in initDuetHeadImage.
     */
    private val mDuetViewModel : RecordDuetViewModel by lazy {
        ViewModelProviders.of(activity).get(RecordDuetViewModel::class.java)
    }

    private val mHighlightColor = Color.argb(76,255,255,255)                         // 白色，约30%不透明度
    private val mAnotherSingUnHighlightColor = Color.argb(255,44,164,255)           // AnotherSing - 蓝色
    private val mMySelfSingUnHighlightColor = Color.argb(255,255,79,132)            // MySelfSing - 红色 #FF4F84
    private val mTogetherSingUnHighlightColor = Color.argb(255,221,103,255)         // TogetherSing - 紫色 #DD67FF

    // 歌词字体大小与行间距
    private val mLyricHighlightSize = 20
    private val mLyricUnHighLightSize = 20
    private val mLyricLineSpace = 16

    override fun onContentViewInit(
        inflater: LayoutInflater?,
        viewGroup: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater!!.inflate(R.layout.whale_fragment_duet_content, viewGroup, false)
    }

    override fun onContentViewCreated(view: View?) {
        super.onContentViewCreated(view)
        // Views and observers are set up only for a non-null view; otherwise every field stays
        // null and the safe calls below do nothing.
        if (view != null) {
            assignViews(view)
            registerObserver()
        }
    }

    /**
     * 分配并初始化界面控件 Assign & Init all views
     */
    private fun assignViews(view : View) {
        // 初始化头像滚轴
        mFunHeadListView = view.findViewById(R.id.fun_head_list)
        // 初始化歌词控件
        mLyricView = view.findViewById(R.id.lyric_view)
        // 初始化音量能量条
        mVolumeBar = view.findViewById(R.id.volume_bar)
        mVolumeBar?.config(2f, 0f, 3f, 3.5f, 3f, 2f)
        initDuetHeadImage()
    }

    private fun registerObserver() {
        // Each observer is bound to this fragment's lifecycle, so updates stop once it is
        // destroyed.
        mDuetViewModel.tryStartRecording().observe(this, Observer {
            onDuetModeChanged(it)
        })
        mDuetViewModel.statusData.observe(this, Observer {
            onStatusChanged(it)
        })
        mDuetViewModel.recordingStatusData.observe(this, Observer {
            onRecordingTick(it)
        })
        mDuetViewModel.lyricData.observe(this, Observer {
            onLyricChanged(it)
        })
    }

    private fun onDuetModeChanged(mode: DuetMode?) {
        when (mode) {
            // Head index 0 is the material's avatar and index 1 is the current user's, matching
            // the order of addItem in initDuetHeadImage.
            DuetMode.AnotherSing -> {
                mFunHeadListView?.playIndex(0)
                mLyricView?.setFontColor(mHighlightColor, mAnotherSingUnHighlightColor)
            }
            DuetMode.MySelfSing -> {
                mFunHeadListView?.playIndex(1)
                mLyricView?.setFontColor(mHighlightColor, mMySelfSingUnHighlightColor)
            }
            DuetMode.TogetherSing -> {
                mFunHeadListView?.playAll()
                mLyricView?.setFontColor(mHighlightColor, mTogetherSingUnHighlightColor)
            }
            null -> {}
        }
    }

    private fun onStatusChanged(status: Int?) {
        when (status) {
            -100 -> {

            }
            200 -> {
                // Rebuilds the lyric view from the current played position.
                resetLyricsView()
            }
            240 -> {

            }
            280 -> {

            }
            300 -> {

            }
            260 -> {

            }
        }
    }

    private fun onRecordingTick(data : CommonRecordingStudio.RecordingInfo?) {
        // Ticks are ignored unless the status is 240, so the lyrics and the volume bar hold still
        // in every other state.
        if (mDuetViewModel.statusData.value == 240 && data != null) {
            mLyricView?.updateCurrentTime(data.position)
            // While only the other singer sings, the bar shows a fixed level instead of the
            // measured volume; otherwise the volume level is scaled by 1/100, so 50 becomes 0.5.
            when (mDuetViewModel.tryStartRecording().value) {
                // 我在唱时,显示当前音量
                DuetMode.MySelfSing, DuetMode.TogetherSing -> mVolumeBar?.setCurrentLevel(data.volumeLevel.toFloat() / 100)
                else -> mVolumeBar?.setCurrentLevel(3f / 28)
            }
        }
    }

    /**
     * Any new lyric data, including null, triggers a full rebuild; the data itself is not read.
     */
    private fun onLyricChanged(data : LyricInfo?) {
        resetLyricsView()
    }

    private fun initDuetHeadImage() {
        // Clearing first keeps the list at exactly two heads even if this method runs again.
        mFunHeadListView?.cleanItem()
        mFunHeadListView?.addItem(mDuetViewModel.project.materialDetail.avatar)
        mFunHeadListView?.addItem(UserManager.getUser().getUserHeadFile())
        mFunHeadListView?.start()
    }

    private fun resetLyricsView() {
        mLyricView?.apply {
            stop()
            // The lyric window starts at the played position and spans the length returned by
            // seekToPreviewStart; for example, a start of 1000 and a length of 30000 parse the
            // lines from 1000 to 31000.
            val start = mDuetViewModel.getPlayedPosition().toInt()
            val end = start + mDuetViewModel.seekToPreviewStart().toInt()
            dataInit(
                mDuetViewModel.parseLyricLine(start, end).getLyricLines(),
                mDuetViewModel.getPlayedPosition().toInt()
            )
            setFontSizeAndLineSpaceInDp(mLyricHighlightSize, mLyricUnHighLightSize, mLyricLineSpace)
            setLineCount(1,3)
            showPaintedSentences(false)
            updateCurrentTime(0)
        }
    }

    override fun initUiModel(): Int {
        return 4
    }

    override fun onDestroy() {
        super.onDestroy()
        // Stops the head list started in initDuetHeadImage.
        mFunHeadListView?.stop()
    }
}
