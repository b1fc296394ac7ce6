/*
 * Runs the solo karaoke recording screen: it reads launch parameters into RecordSoloViewModel,
 * asks it for the song detail, then reacts to its LiveData streams by showing or hiding view
 * groups, refreshing the clipped lyrics and moving between status codes. The loading and tuning
 * view models are bridged both ways, so loading results, audio effects and volume changes pass
 * between them and the recording view model. Playback control goes through postStatus: 200
 * restarts the take and, once the permission callback runs, posts 240 to record, 280 stops for
 * free clipping, 300 shows the play button, and 260 stops and opens the editor. initViews must run
 * before observeViewModels, because the observers and the hide groups touch lateinit views.
 */
package com.sl.whale.ktv.record

import android.annotation.SuppressLint
import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModelProviders
import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.support.constraint.ConstraintLayout
import android.util.Pair
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.sl.whale.R
import com.sl.whale.base.WhaleUiActivity
import com.sl.whale.feeds.ui.uikit.YoukuVideoView
import com.sl.whale.ktv.data.AudioEffectModel
import com.sl.whale.ktv.record.report.ReportLauncher
import com.sl.whale.ktv.record.solo.view.CutLrcPanelFragment
import com.sl.whale.ktv.record.solo.viewmodel.RecordSoloViewModel
import com.sl.whale.ktv.record.status.RecordMode
import com.sl.whale.ktv.record.view.RecordLoadingFragment
import com.sl.whale.ktv.record.view.RecordVolumeEnergyBarView
import com.sl.whale.ktv.record.view.TuningPanelFragment
import com.sl.whale.ktv.record.viewmodel.RecordLoadingViewModel
import com.sl.whale.ktv.record.viewmodel.TuningPanelViewModel
import com.sl.whale.ktv.repo.KTVSongDetailResp
import com.sl.whale.lyric.view.VerbatimLrcView
import com.sl.whale.user.util.UserManager
import com.sl.whale.usertrack.FragmentTrackHelper
import com.sl.whale.usertrack.IWhalePageNameHolder
import com.sl.whale.usertrack.UserTrack
import com.sl.whale.usertrack.PageNameRegistry.NodeB
import com.sl.whale.util.CompatUtil
import com.sl.whale.util.DisplayUtil
import com.sl.whale.util.PermissionUtil
import com.sl.whale.view.dialog.ConfirmDialog
import com.selvanix.music.analytics.IPagePropertyHolder
import com.selvanix.music.image.ImageConfig
import com.selvanix.music.image.ImageLoader
import com.selvanix.music.image.view.RemoteImageView
import com.selvanix.music.ktx.core.LazyDelegates
import com.selvanix.music.navigator.Navigator
import com.selvanix.music.uikit.statelayout.StateLayout
import com.selvanix.music.util.DensityUtil
import com.selvanix.music.util.MainHandler
import com.selvanix.music.util.TimeFormatter
import com.selvanix.music.util.ToastUtil
import com.selvanix.music.util.logtrack.LogTracker
import java.lang.ref.WeakReference
import java.util.HashMap

class RecordSoloActivity : WhaleUiActivity(), IWhalePageNameHolder,
    IPagePropertyHolder {

    private val TAG = "RecordSoloActivity"

    /**
     * Built on first use from the activity-scoped ViewModelProviders, so any code asking this
     * activity's provider for the same class gets this instance, and it outlives configuration
     * changes.
     */
    private val mRecordViewModel: RecordSoloViewModel by LazyDelegates.create {
        ViewModelProviders.of(this).get(RecordSoloViewModel::class.java)
    }

    private val mRecordLoadingViewModel: RecordLoadingViewModel by LazyDelegates.create {
        ViewModelProviders.of(this).get(RecordLoadingViewModel::class.java)
    }

    private val mTuningPanelViewModel: TuningPanelViewModel by LazyDelegates.create {
        ViewModelProviders.of(this).get(TuningPanelViewModel::class.java)
    }

    private lateinit var mCutLrcConainterView: View
    private lateinit var mCutLyricBarLayout: ConstraintLayout
    private lateinit var mSwitchFullLayout: ConstraintLayout
    private lateinit var mSwitchFragmentLayout: ConstraintLayout
    private lateinit var mCutLyricFreeLayout: ConstraintLayout
    private lateinit var mTuningBar: LinearLayout
    private lateinit var mToolBar: LinearLayout
    private lateinit var mLoadingLayout: FrameLayout
    private var mVideoView: YoukuVideoView? = null
    /**
     * Time recorded so far in the current take, measured from clipStart and clamped at 0; it is
     * sent as "duration" when the re-record button is tapped.
     */
    private var mRecordedDuration: Long = 0

    private lateinit var mCover: RemoteImageView
    private lateinit var mSongName: TextView
    private lateinit var mHotFragmentModeTopTip: TextView
    private lateinit var mNotBeginTip: TextView
    private lateinit var mAccompanyModeIcon: ImageView
    private lateinit var mCurrentTime: TextView
    private lateinit var mTimeDivider: TextView
    private lateinit var mFullTime: TextView
    private lateinit var mFinishView: View
    private lateinit var mTuningView: View
    private lateinit var mAccompanyModeContainerView: View
    private lateinit var mReRecordView: View
    private lateinit var mPlayButton: ImageView
    private lateinit var mStateLayout: StateLayout
    private lateinit var mCutModeContainerView: View
    private lateinit var mRecordIndicatorView: View
    private lateinit var mReportView: View
    private lateinit var mTimeContainerView: View
    private lateinit var mTips: TextView
    private lateinit var mRecordingDBView: RecordVolumeEnergyBarView
    private lateinit var mLyricView: VerbatimLrcView
    private var mUiHandler: Handler = Handler()
    private var mDelayHandler = Handler()
    private var mCoverUrl: String = ""
    private var mBkgMovie: String = ""
    /**
     * The three hide groups are swapped in as a whole by showOnlyViews, and initHideViewGroups
     * fills them with weak references to the bound views. Until then they are empty.
     */
    private var mHideOnPlayViews: java.util.ArrayList<WeakReference<*>> = arrayListOf()
    private var mHideOnPauseViews: java.util.ArrayList<WeakReference<*>> = arrayListOf()
    private var mHideOnStopViews: java.util.ArrayList<WeakReference<*>> = arrayListOf()
    /**
     * Created eagerly so that the fragment placed in cut_lrc_view_layout is the same instance that
     * FragmentTrackHelper reports as shown or hidden.
     */
    private var cutLrcPanelFragment: CutLrcPanelFragment = CutLrcPanelFragment()
    private val mPlayDelayHandler = Handler()

    /**
     * Posted 200 after step 0 starts loading, so only the not-begin tip, the full time and the
     * tips stay visible while resources load; step 20 removes it if loading ends first.
     */
    private val mHideTipsRunnable = Runnable {
        showOnlyViews(mHideOnPlayViews)
    }

    /**
     * Must be called after initViews. Each observer either maps a view-model value onto views or
     * forwards it to another view model; status changes go to handleActionFlow and song details to
     * handleSongDetail.
     */
    @SuppressLint("SetTextI18n")
    fun observeViewModels() {
        // Despite its name, positionData carries the total length shown in fullTime, and it is
        // unwrapped with !!, so a null emission throws.
        mRecordViewModel.positionData.observe(this, Observer { duration ->
            mFullTime.text = TimeFormatter.format(duration!!)
        })

        // Picks which segment switches are offered: 1 hides the full-song switch and shows the
        // hot-fragment one, 2 does the reverse, and 3 shows both and logs a duration-switch event
        // with state 2. Every branch then re-parses the lyrics for the new clip range, and values
        // outside 1–3 do nothing.
        mRecordViewModel.progressData.observe(this, Observer { progress ->
            if (progress!! == 1) {
                setSwitchVisibility(mSwitchFullLayout, View.GONE)
                setSwitchVisibility(mSwitchFragmentLayout, View.VISIBLE)
                mHotFragmentModeTopTip.text = "整首"
                refreshLyric()
            } else if (progress == 2) {
                setSwitchVisibility(mSwitchFullLayout, View.VISIBLE)
                setSwitchVisibility(mSwitchFragmentLayout, View.GONE)
                mHotFragmentModeTopTip.text = "热门"
                refreshLyric()
            } else if (progress == 3) {
                setSwitchVisibility(mSwitchFullLayout, View.VISIBLE)
                setSwitchVisibility(mSwitchFragmentLayout, View.VISIBLE)
                UserTrack.track(
                    "唱歌页",
                    "点击切换录制时长",
                    HashMap<String, Any>().apply {
                        putAll(buildPageProperties())
                        put("state", 2)
                    }
                )
                mHotFragmentModeTopTip.text = "自由截取"
                refreshLyric()
            }
        })

        // 0 hides the cut-lyric panel with INVISIBLE, which keeps its layout space, and 1 shows
        // it; both report the visibility change to FragmentTrackHelper. Back presses also check
        // this value to tell whether the panel is open.
        mRecordViewModel.tryStartRecording().observe(this, Observer { visibility ->
            if (visibility == 0) {
                mCutLrcConainterView.visibility = View.INVISIBLE
                FragmentTrackHelper.onHide(cutLrcPanelFragment, true)
            } else if (visibility == 1) {
                mCutLrcConainterView.visibility = View.VISIBLE
                FragmentTrackHelper.onShow(cutLrcPanelFragment)
            }
        })

        // Only non-null headset values reach the loading view model's readyFlag.
        mRecordViewModel.headsetConnectedData.observe(this, Observer { visible ->
            if (visible != null) {
                mRecordLoadingViewModel.readyFlag.setValue(visible)
            }
        })

        mRecordViewModel.songDetailData.observe(this, Observer { songDetail ->
            handleSongDetail(songDetail)
        })

        // 0 and 1 pick the disabled and enabled original-vocal icon, and any other value leaves
        // the icon unchanged.
        mRecordViewModel.isHeadsetAndEarEchoOn().observe(this, Observer { icon ->
            if (icon!! == 0) {
                mAccompanyModeIcon.setImageResource(R.drawable.whale_icon_accompany_mode_origin_disable)
            } else if (icon == 1) {
                mAccompanyModeIcon.setImageResource(R.drawable.whale_icon_accompany_mode_origin_enable)
            }
        })

        // Progress is applied only while the status is 240. For example, with position 15000,
        // clipStart 12000 and volumeLevel 45, the current time shows 3000, the energy bar gets
        // 0.45 and the finish button is fully opaque only once hasEnoughRecorded is true,
        // otherwise 0.3. A position before clipStart clamps the duration to 0.
        mRecordViewModel.recordingStatusData.observe(this, Observer { statusInfo ->
            val status = mRecordViewModel.statusData.value
            if (status != null && status == 240) {
                val duration =
                    statusInfo!!.position.toLong() - mRecordViewModel.clipStart.toInt()
                mRecordedDuration = if (duration > 0) duration else 0
                mCurrentTime.text = TimeFormatter.format(mRecordedDuration)
                mLyricView.updateCurrentTime(statusInfo.position)
                mRecordingDBView.setCurrentLevel(statusInfo.volumeLevel.toFloat() / 100)
                mFinishView.alpha = if (mRecordViewModel.hasEnoughRecorded()) 1.0f else 0.3f
            }
        })

        mRecordViewModel.statusData.observe(this, Observer { action ->
            handleActionFlow(action)
        })

        // The loading steps. 0 starts downloading song resources and needs songDetailData to be
        // set already because of the !!; 30 cancels downloads and closes the screen; 20 reveals
        // the lyric, time and title and posts 200 to begin the first take.
        mRecordViewModel.stepData.observe(this, Observer { state ->
            if (state == 0) {
                mRecordLoadingViewModel.loadSongResources(
                    mRecordViewModel.songDetailData.value!!,
                    mRecordViewModel.getSelectedBkgMovie(),
                    null
                )
                // The uploader name is passed as the loading view model's extraPath; a null detail
                // passes null.
                mRecordLoadingViewModel.extraPath.setValue(mRecordViewModel.project.songDetail?.uploaderName)
                mPlayDelayHandler.postDelayed(mHideTipsRunnable, 200)
            } else if (state == 30) {
                mLoadingLayout.visibility = View.GONE
                mRecordLoadingViewModel.cancelDownloads()
                finish()
            } else if (state == 20) {
                mPlayDelayHandler.removeCallbacks(mHideTipsRunnable)
                mLoadingLayout.visibility = View.GONE
                applyLyricAndTimeVisibility(true)
                mRecordViewModel.postStatus(200)
            }
        })

        mRecordViewModel.lyricData.observe(this, Observer {
            refreshLyric()
        })

        // Hides the cover 50 after each hot-fragment emission. onResume makes the cover visible
        // again, so this hides it once more after the screen returns.
        mRecordViewModel.hotFragmentState().observe(this, Observer {
            MainHandler.handler.postDelayed({
                mCover.visibility = View.INVISIBLE
            }, 50)
        })

        // A non-empty local background path from the loader becomes the recording's chosen movie;
        // null or empty paths are ignored.
        mRecordLoadingViewModel.bkgPath.observe(this, Observer { path ->
            if (path != null && path.isNotEmpty()) {
                LogTracker.info(TAG, "bkg movie path: $path")
                mRecordViewModel.chooseLocalPath(path)
            }
        })

        // Audio effect settings flow to the tuning panel, and the panel's music and voice volumes
        // flow back below, so both view models stay in step; null volumes are skipped.
        mRecordViewModel.audioEffectData.observe(this, Observer { audioEffect ->
            mTuningPanelViewModel.audioEffect.setValue(audioEffect)
        })

        mTuningPanelViewModel.musicVolume.observe(this, Observer { musicVolume ->
            if (musicVolume != null) {
                mRecordViewModel.setAccompanyVolume3(musicVolume)
            }
        })

        mTuningPanelViewModel.voiceVolume.observe(this, Observer { voiceVolume ->
            if (voiceVolume != null) {
                mRecordViewModel.setVocalVolume3(voiceVolume)
            }
        })
    }

    /**
     * Shows or hides the lyric view, time container and song title together, using GONE so they
     * give up their layout space while hidden.
     */
    private fun applyLyricAndTimeVisibility(visible: Boolean) {
        mLyricView.visibility = if (visible) View.VISIBLE else View.GONE
        mTimeContainerView.visibility = if (visible) View.VISIBLE else View.GONE
        mSongName.visibility = if (visible) View.VISIBLE else View.GONE
    }

    private fun isCutLyricBarShown() = mCutLyricBarLayout.visibility == View.VISIBLE

    /**
     * Uses INVISIBLE, not GONE, so the bar keeps its size for the touch-outside test and for
     * re-showing.
     */
    private fun hideCutLyricBar() {
        if (isCutLyricBarShown()) {
            mCutLyricBarLayout.visibility = View.INVISIBLE
        }
    }

    /**
     * isShown also needs every ancestor to be visible, so a bar inside a hidden parent is still
     * set VISIBLE here.
     */
    private fun showTuningBar() {
        if (!mTuningBar.isShown) {
            mTuningBar.visibility = View.VISIBLE
        }
    }

    private fun hideTuningBar() {
        if (mTuningBar.isShown) {
            mTuningBar.visibility = View.GONE
        }
    }

    /**
     * Hides all three groups first and then shows the requested one, so a view listed in several
     * groups ends up VISIBLE whenever the requested group holds it.
     */
    private fun showOnlyViews(showViews: List<*>) {
        hideViews(mHideOnPlayViews)
        hideViews(mHideOnStopViews)
        hideViews(mHideOnPauseViews)
        showViews(showViews)
    }

    /**
     * Items must be WeakReference objects to Views; a cleared reference is skipped, and any other
     * item makes the cast throw.
     */
    private fun showViews(showViews: List<*>) {
        for (viewRef in showViews) {
            val view = (viewRef as WeakReference<*>).get()
            if (view != null) {
                (view as View).visibility = View.VISIBLE
            }
        }
    }

    private fun hideViews(hideViews: List<*>) {
        for (viewRef in hideViews) {
            val view = (viewRef as WeakReference<*>).get()
            if (view != null) {
                (view as View).visibility = View.GONE
            }
        }
    }

    /**
     * Any non-zero blocked value counts as blocked.
     */
    private fun isSongBlocked(songDetail: KTVSongDetailResp) = songDetail.blocked != 0

    /**
     * Applies visibility only to the three known switch layouts and ignores any other view. Any
     * step other than VISIBLE, INVISIBLE included, becomes GONE. The hot-fragment switch is shown
     * only once a loaded song detail has a hot fragment; otherwise its current visibility is left
     * unchanged.
     */
    private fun setSwitchVisibility(layout: View, step: Int) {
        if (layout == mSwitchFullLayout) {
            if (step == View.VISIBLE) {
                mSwitchFullLayout.visibility = View.VISIBLE
            } else {
                layout.visibility = View.GONE
            }
        } else if (layout == mSwitchFragmentLayout) {
            if (step == View.VISIBLE) {
                val songDetail =
                    mRecordViewModel.songDetailData.value
                if (songDetail != null && songDetail.hasHotFragment()) {
                    mSwitchFragmentLayout.visibility = View.VISIBLE
                }
            } else {
                layout.visibility = View.GONE
            }
        } else if (layout == mCutLyricFreeLayout) {
            if (step == View.VISIBLE) {
                mCutLyricFreeLayout.visibility = View.VISIBLE
            } else {
                mCutLyricFreeLayout.visibility = View.GONE
            }
        }
    }

    /**
     * Builds the layout's window rectangle from getLocationInWindow plus its width and height and
     * tests the event's x and y against it with strict bounds. For a bar at (0, 1200) sized
     * 1080×400, a touch at y 1200 or 1600 counts as outside, while y 1300 is inside.
     */
    private fun isTouchOutside(layout: View, event: MotionEvent): Boolean {
        val location = intArrayOf(0, 0)
        layout.getLocationInWindow(location)
        val size = IntArray(2)
        size[0] = location[0]
        size[1] = location[1] + layout.height
        size[0] += layout.width
        return !(event.x > location[0] && event.x < size[0] && event.y > location[1] && event.y < size[1])
    }

    /**
     * Stops the lyric view, then re-parses only the lines between clipStart and clipEnd, both
     * truncated to Int, and starts the view at that clip offset with time 0. Any change to the
     * clip range needs this call to keep the lyrics in step.
     */
    private fun refreshLyric() {
        mLyricView.stop()
        val segBegin = mRecordViewModel.clipStart.toInt()
        val segEnd = mRecordViewModel.clipEnd.toInt()
        val lineList = mRecordViewModel.parseLyricLine(segBegin, segEnd)
        mLyricView.dataInit(lineList.lines, mRecordViewModel.clipStart.toInt())
        mLyricView.updateCurrentTime(0)
    }

    /**
     * Confirming posts 200, which restarts the take through handleActionFlow, and then releases
     * the view model's resources; cancelling does nothing.
     */
    private fun showRerecordConfirm(dialog: Runnable?, msg: String) {
        ConfirmDialog.Builder(this)
            .setTitle(getString(R.string.whale_sing_again_hint))
            .setOkButton(getString(R.string.whale_confirm), View.OnClickListener {
                mRecordViewModel.postStatus(200)
                mRecordViewModel.releaseResources()
            })
            .setCancelButton(getString(R.string.whale_cancel), View.OnClickListener { })
            .create().show()
    }

    /**
     * Confirming posts 260, which stops recording and opens the editor in handleActionFlow.
     */
    private fun showFinishDialog() {
        ConfirmDialog.Builder(this)
            .setTitle(getString(R.string.whale_record_complete_hint))
            .setOkButton(getString(R.string.whale_confirm), View.OnClickListener {
                mRecordViewModel.postStatus(260)
            })
            .setCancelButton(getString(R.string.whale_cancel), View.OnClickListener { })
            .create().show()
    }

    /**
     * Outside status 240, including before any status exists, the screen closes at once. During
     * recording the user must confirm, and the recording is stopped before finishing.
     */
    private fun confirmExit() {
        val status = mRecordViewModel.statusData.value
        if (status == null || status != 240) {
            finish()
        } else {
            ConfirmDialog.Builder(this)
                .setTitle(getString(R.string.whale_exit_duet_hint))
                .setOkButton(getString(R.string.whale_confirm), View.OnClickListener {
                    mRecordViewModel.stopRecord()
                    finish()
                })
                .setCancelButton(getString(R.string.whale_cancel), View.OnClickListener { })
                .create().show()
        }
    }

    /**
     * Binds every lateinit view, places the cut-lyric, loading and tuning fragments, wires the
     * click handlers, sets up the hide groups and registers the headset receiver. The loading and
     * tuning fragments both get record_mode SOLO.
     */
    private fun initViews(contentView: View) {
        mSongName = contentView.findViewById(R.id.songName)
        mHotFragmentModeTopTip = contentView.findViewById(R.id.hotFragmentModeTopTip)
        mNotBeginTip = contentView.findViewById(R.id.notBeginTip)
        mRecordIndicatorView =
            contentView.findViewById(R.id.record_indicator)
        mCurrentTime =
            contentView.findViewById(R.id.currentTime)
        mTimeDivider =
            contentView.findViewById(R.id.timeDivider)
        mFullTime =
            contentView.findViewById(R.id.fullTime)
        mCover =
            contentView.findViewById(R.id.cover)
        mLyricView =
            contentView.findViewById(R.id.lyricView)
        mTips =
            contentView.findViewById(R.id.tips)
        mStateLayout =
            contentView.findViewById(R.id.state_layout)
        mAccompanyModeIcon =
            contentView.findViewById(R.id.accompanyModeIcon)
        mAccompanyModeContainerView =
            contentView.findViewById(R.id.accompanyModeContainer)
        mReportView =
            contentView.findViewById(R.id.report)
        mTimeContainerView =
            contentView.findViewById(R.id.timeContainer)
        mCutModeContainerView =
            contentView.findViewById(R.id.cutModeContainer)
        mReRecordView =
            contentView.findViewById(R.id.re_record)
        mPlayButton =
            contentView.findViewById(R.id.whale_play_button)
        mFinishView =
            contentView.findViewById(R.id.finish)
        mTuningView =
            contentView.findViewById(R.id.tuning)
        mToolBar =
            contentView.findViewById(R.id.tool_bar)
        mLoadingLayout =
            contentView.findViewById(R.id.layout_loading)
        mCutLrcConainterView =
            contentView.findViewById(R.id.cut_lrc_view_layout)
        mTuningBar =
            contentView.findViewById(R.id.tool_tuning_bar)
        mRecordingDBView =
            contentView.findViewById(R.id.recording_db)
        mRecordingDBView.config(2f, 0f, 3f, 3.5f, 3f, 2f);
        // Starts hidden; onContentViewCreated then sets it GONE, and step 20 reveals it.
        mLyricView.visibility = View.INVISIBLE
        val loadingFragment = RecordLoadingFragment()
        val loadingFragmentArgs = Bundle()
        loadingFragmentArgs.putString("record_mode", RecordMode.SOLO.toString())
        loadingFragment.arguments = loadingFragmentArgs
        replaceFragment(R.id.cut_lrc_view_layout, cutLrcPanelFragment)
        replaceFragment(R.id.layout_loading, loadingFragment)
        val tuningFragment = TuningPanelFragment()
        val tuningFragmentArgs = Bundle()
        tuningFragmentArgs.putString("record_mode", RecordMode.SOLO.toString())
        tuningFragment.arguments = tuningFragmentArgs
        replaceFragment(R.id.tool_tuning_bar, tuningFragment)
        initCutBarViews(contentView)
        mFinishView.setOnClickListener {
            // The finish button stays clickable while dimmed; below the minimum length it only
            // shows a toast.
            if (mRecordViewModel.hasEnoughRecorded()) {
                showFinishDialog()
            } else {
                ToastUtil.show("再多录制一段时间吧...")
            }
        }
        mTuningView.setOnClickListener {
            showTuningBar()
        }
        // Tapping the state layout in the Error or Empty state retries the load by re-parsing the
        // background movies and requesting the song detail again.
        mStateLayout.setOnClickStateLayoutListener(object :
            StateLayout.OnClickStateLayoutListener {
            override fun onClick(state: StateLayout.State?) {
                if (state != null) {
                    if (state == StateLayout.State.Error || state == StateLayout.State.Empty) {
                        mRecordViewModel.parseBkgMovies(mBkgMovie)
                        mRecordViewModel.loadSongDetail(mStateLayout)
                    }
                }
            }
        })
        contentView.findViewById<View>(R.id.close_guide).setOnClickListener { onBackPressed() }
        mReRecordView.setOnClickListener {
            val props = HashMap<String, Any>()
            props.putAll(buildPageProperties())
            props["duration"] = mRecordedDuration
            UserTrack.track("唱歌页", "点击重唱", props)
            showRerecordConfirm(null, "确认重唱吗？")
        }
        // Expects the song detail to be loaded, because of the !!. Without an original-vocal URL
        // it only shows a toast. Otherwise it logs the state the toggle will produce: with the
        // current icon value 0 it logs 1, with 1 it logs 0. Then it toggles.
        mAccompanyModeContainerView.setOnClickListener {
            val songDetail =
                mRecordViewModel.songDetailData.value
            if (songDetail!!.urlOrigin.isEmpty()) {
                ToastUtil.show(getString(R.string.whale_record_no_origin_tip))
            } else {
                val accompanyIconData =
                    mRecordViewModel.isHeadsetAndEarEchoOn().value!!
                val props = HashMap<String, Any>()
                props.putAll(buildPageProperties())
                props["state"] =
                    if (accompanyIconData != 1) 1 else 0
                UserTrack.track("唱歌页", "点击原唱", props)
                mRecordViewModel.toggleAccompanyMode()
            }
        }
        mCutModeContainerView.setOnClickListener {
            mCutLyricBarLayout.visibility = View.VISIBLE
        }
        mReportView.setOnClickListener {
            ReportLauncher.show(
                this,
                mRecordViewModel.songId.toString(),
                mRecordViewModel,
                "唱歌页"
            )
        }
        // Keeps taps on the tuning bar from falling through to the views behind it;
        // dispatchTouchEvent still sees them first.
        mTuningBar.setOnTouchListener(ConsumeTouchListener)
        adjustTimeContainerMargin(this, contentView.findViewById<View>(R.id.timeContainer))
        // Must come after all findViewById calls, since the groups wrap the bound views.
        initHideViewGroups()
        mRecordViewModel.registerHeadsetReceiver()
    }

    /**
     * The same timestamp goes to the player and to the view model. This runs on every accepted
     * song detail, so a retry initialises the player again.
     */
    private fun initVideoPlayer() {
        val playTime = System.currentTimeMillis()
        mVideoView = findViewById(R.id.youkuvideoview)
        mVideoView?.initPlayer(playTime)
        mRecordViewModel.initVideo(mVideoView!!, playTime)
    }

    /**
     * Each of the three items closes the cut bar first. Full song and hot fragment log the switch
     * with state 0 or 1, change the clip selection, post 200 to restart and release resources.
     * Free cut posts 280, which stops without restarting, and shows the pure-voice view.
     */
    private fun initCutBarViews(contentView: View) {
        mCutLyricBarLayout =
            contentView.findViewById(R.id.cutLyricBarLayout)
        mSwitchFullLayout =
            contentView.findViewById(R.id.full_item)
        mSwitchFragmentLayout =
            contentView.findViewById(R.id.fragment_item)
        mCutLyricFreeLayout =
            contentView.findViewById(R.id.cut_item)
        mSwitchFullLayout.setOnClickListener {
            hideCutLyricBar()
            UserTrack.track(
                "唱歌页",
                "点击切换录制时长",
                HashMap<String, Any>().apply {
                    putAll(buildPageProperties())
                    put("state", 0)
                }
            )
            mRecordViewModel.selectFullSong()
            mRecordViewModel.postStatus(200)
            mRecordViewModel.releaseResources()
        }
        mSwitchFragmentLayout.setOnClickListener {
            hideCutLyricBar()
            UserTrack.track(
                "唱歌页",
                "点击切换录制时长",
                HashMap<String, Any>().apply {
                    putAll(buildPageProperties())
                    put("state", 1)
                }
            )
            mRecordViewModel.selectHotFragment()
            mRecordViewModel.postStatus(200)
            mRecordViewModel.releaseResources()
        }
        mCutLyricFreeLayout.setOnClickListener {
            hideCutLyricBar()
            mRecordViewModel.postStatus(280)
            mRecordViewModel.releaseResources()
            mRecordViewModel.showPureVoice()
        }
    }

    /**
     * On notched devices whose real status bar is taller than the action-bar padding dimension,
     * the difference is added to the time container's top margin. For example, 60 px of padding
     * and an 80 px status bar add 20 px.
     */
    private fun adjustTimeContainerMargin(context: Context, timeContainerView: View) {
        if (CompatUtil.hasNotch(this)) {
            val statusBarHeight = context.resources
                .getDimensionPixelSize(R.dimen.xiami_action_bar_padding_top)
            val screenStatusBarHeight = DisplayUtil.getStatusBarHeight(context)
            if (screenStatusBarHeight > statusBarHeight) {
                val lp =
                    timeContainerView.layoutParams as ConstraintLayout.LayoutParams
                lp.topMargin += screenStatusBarHeight - statusBarHeight
                timeContainerView.layoutParams = lp
            }
        }
    }

    /**
     * Pause shows the full control set, stop shows the recording controls without the not-begin
     * tip or the top tip, and play shows only the pre-start tips and the full time.
     */
    private fun initHideViewGroups() {
        mHideOnPlayViews = java.util.ArrayList<WeakReference<*>>().apply {
            add(WeakReference(mNotBeginTip))
            add(WeakReference(mFullTime))
            add(WeakReference(mTips))
        }

        mHideOnPauseViews = java.util.ArrayList<WeakReference<*>>().apply {
            add(WeakReference(mFullTime))
            add(WeakReference(mNotBeginTip))
            add(WeakReference(mCurrentTime))
            add(WeakReference(mTimeDivider))
            add(WeakReference(mAccompanyModeContainerView))
            add(WeakReference(mCutModeContainerView))
            add(WeakReference(mHotFragmentModeTopTip))
            add(WeakReference(mFullTime))
            add(WeakReference(mReRecordView))
            add(WeakReference(mRecordIndicatorView))
            add(WeakReference(mReportView))
            add(WeakReference(mTimeContainerView))
            add(WeakReference(mFinishView))
            add(WeakReference(mTuningView))
            add(WeakReference(mToolBar))
        }

        mHideOnStopViews = java.util.ArrayList<WeakReference<*>>().apply {
            add(WeakReference(mCurrentTime))
            add(WeakReference(mTimeDivider))
            add(WeakReference(mAccompanyModeContainerView))
            add(WeakReference(mCutModeContainerView))
            add(WeakReference(mFullTime))
            add(WeakReference(mReRecordView))
            add(WeakReference(mRecordIndicatorView))
            add(WeakReference(mReportView))
            add(WeakReference(mTimeContainerView))
            add(WeakReference(mFinishView))
            add(WeakReference(mTuningView))
            add(WeakReference(mToolBar))
        }
    }

    /**
     * Status 240 is posted only from the callback passed to the storage and audio permission
     * request.
     */
    private fun tryRecording() {
        PermissionUtil.requestStorageAndAudio(this) {
            mRecordViewModel.postStatus(240)
        }
    }

    /**
     * Detaches the player from its parent and resets it only if it is still attached; otherwise
     * nothing happens.
     */
    private fun releaseVideoView() {
        if (mVideoView?.parent != null) {
            (mVideoView?.parent as ViewGroup).removeView(mVideoView)
            mVideoView?.reset()
        }
    }

    override fun onContentViewInit(inflater: LayoutInflater?, parent: ViewGroup?, args: Bundle?): View {
        return inflater!!.inflate(R.layout.activity_record, parent, false)
    }

    /**
     * Order matters here: the views are bound first, then the launch parameters are copied into
     * the view model, and the background movies are parsed before the song detail is requested.
     * The observers are attached after the request, and LiveData hands them the latest value when
     * they become active.
     */
    override fun onContentViewCreated(view: View?) {
        super.onContentViewCreated(view)
        if (view == null) return
        initViews(view)
        LogTracker.info(TAG, CompatUtil.isFullScreenDevice().toString())
        // A missing article_id gives song id 0, and the volumes fall back to the AudioEffectModel
        // defaults.
        val songId = params.getLong("article_id", 0L)
        mRecordViewModel.songId = songId
        mRecordViewModel.setVolumes(
            params.getFloat("accompany_volume", AudioEffectModel.defaultAccompanyVolume),
            params.getFloat("vocal_volume", AudioEffectModel.defaultVocalVolume)
        )
        mRecordViewModel.bkgId = params.getLong("bkg_id", 0L)
        // sing_mode, start_time and end_time go to onRecordStateChanged, which sets up the initial
        // clip state.
        val singMode = params.getInt("sing_mode", 0)
        val trapScoreLevel = params.getLong("start_time", 0L)
        val endScoreLevel = params.getLong("end_time", 0L)
        mCoverUrl = params.getString("cover", "")
        mBkgMovie = params.getString("bkg_movie", "")
        mRecordViewModel.parseBkgMovies(mBkgMovie)
        mRecordViewModel.onRecordStateChanged(
            singMode,
            trapScoreLevel,
            endScoreLevel
        )
        mRecordViewModel.project.mRefer = params.getString("refer_id", "")
        mRecordViewModel.project.mTraceId = params.getString("trace_id", "")
        mRecordViewModel.project.mBucket = params.getString("bucket", "")
        mRecordViewModel.startRecordIndex = params.getInt("trim_start_index", 0)
        mRecordViewModel.endRecordIndex = params.getInt("trim_last_index", 0)
        mRecordViewModel.loadSongDetail(mStateLayout)
        observeViewModels()
        applyLyricAndTimeVisibility(false)
    }

    /**
     * Clearing mUiHandler drops a pending tryRecording or blocked-song finish; recording is then
     * stopped.
     */
    override fun onDestroy() {
        super.onDestroy()
        releaseVideoView()
        mUiHandler.removeCallbacksAndMessages(null)
        mRecordViewModel.stopRecord()
    }

    /**
     * Closes the innermost layer first: the cut bar, then the tuning bar. With the cut-lyric panel
     * open (state 1), back toggles recording and hides pure voice instead of leaving; otherwise
     * confirmExit decides.
     */
    override fun onBackPressed() {
        if (isCutLyricBarShown()) {
            hideCutLyricBar();
        } else if (mTuningBar.isShown) {
            hideTuningBar();
        } else {
            val panelState = mRecordViewModel.tryStartRecording().value
            if (panelState == null || panelState != 1) {
                confirmExit()
            } else {
                mRecordViewModel.toggleRecord()
                mRecordViewModel.hidePureVoice()
            }
        }
    }

    /**
     * On ACTION_DOWN, an open cut bar or tuning bar closes when the touch lands outside it. The
     * event is still dispatched, so the same tap also reaches whatever was under it.
     */
    override fun dispatchTouchEvent(ev: MotionEvent?): Boolean {
        if (ev == null) return super.dispatchTouchEvent(ev)
        if (ev.action == MotionEvent.ACTION_DOWN) {
            if (isCutLyricBarShown()) {
                if (isTouchOutside(mCutLyricBarLayout, ev)) {
                    hideCutLyricBar()
                }
            }
            if (mTuningBar.isShown) {
                if (isTouchOutside(mTuningBar, ev)) {
                    hideTuningBar()
                }
            }
        }

        return super.dispatchTouchEvent(ev)
    }

    /**
     * The cover is shown again on each resume and the screen is kept on while visible.
     */
    override fun onResume() {
        super.onResume()
        mCover.visibility = View.VISIBLE
        mRecordViewModel.reportDeviceInfo()
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }

    /**
     * The keep-screen-on flag is cleared on pause, and the view model prepares its preview video.
     */
    override fun onPause() {
        super.onPause()
        mRecordViewModel.setupPreviewVideo()
        window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }

    /**
     * Shared by page tracking and every event here. With no song detail, song_id becomes the
     * string "null", because toString is called on the null result of the safe call.
     */
    private fun buildPageProperties(): Map<String, String> {
        return mapOf(
            "refer" to getRefer(),
            "trace_id" to mRecordViewModel.project.mTraceId,
            "bucket" to mRecordViewModel.project.mBucket,
            "song_id" to mRecordViewModel.project.songDetail?.id.toString(),
            "user_id" to UserManager.getInstance().getUserId()
        )
    }

    // Swallows touches so they do not reach the views behind the tuning bar
    private object ConsumeTouchListener : View.OnTouchListener {
        override fun onTouch(v: View, event: MotionEvent): Boolean {
            return true
        }
    }

    private fun getRefer() = mRecordViewModel.project.mRefer

    override fun getPageName(): Pair<String, String> {
        return NodeB.WHALE_SING
    }

    override fun getPageProperties(): Map<String, String> {
        return buildPageProperties()
    }

    override fun isApplySkinBg(): Boolean {
        return false
    }

    override fun initUiModel(): Int {
        return 4
    }

    /**
     * A null detail only shows a toast. A blocked song switches the state layout to Error and
     * finishes after 500. Otherwise the player starts, the title is set, the original-vocal
     * control is dimmed when there is no original URL, and the hot-fragment switch follows
     * hasHotFragment.
     */
    private fun handleSongDetail(songDetail: KTVSongDetailResp?) {
        if (songDetail == null) {
            ToastUtil.show("歌曲详情数据加载错误")
        } else if (isSongBlocked(songDetail)) {
            mStateLayout.changeState(StateLayout.State.Error)
            ToastUtil.show(getString(R.string.whale_song_blocked))
            mUiHandler.postDelayed({
                finishSelfActivity()
            }, 500)
        } else {
            initVideoPlayer()
            mSongName.text = songDetail.title
            if (songDetail.urlOrigin.isEmpty()) {
                mAccompanyModeContainerView.alpha = 0.4f
            }
            if (songDetail.hasHotFragment()) {
                setSwitchVisibility(mSwitchFragmentLayout, View.VISIBLE)
            } else {
                setSwitchVisibility(mSwitchFragmentLayout, View.GONE)
            }
            val config = ImageConfig.Builder(DensityUtil.getScreenWidth(), DensityUtil.getScreenHeight())
                .build()
            // The cover comes from the selected background movie's cover_url if there is one, then
            // from the launch cover if it is non-empty, and finally from the song's own cover.
            val url = mRecordViewModel.getSelectedBkgMovie()?.cover_url
                ?: if (mCoverUrl.isEmpty()) songDetail.cover else mCoverUrl
            ImageLoader.load(mCover, url, config)
        }
    }

    /**
     * Null and -100 change nothing. 200 shows the pause controls, stops, refreshes the lyrics,
     * toggles recording and asks to record 200 later. 280 does the same without restarting. 240
     * switches to the recording layout and hides the play button. 300 shows the play button and
     * reapplies the segment range.
     */
    private fun handleActionFlow(action: Int?) {
        if (action != null && action == -100) {

        } else if (action != null && action == 200) {
            showOnlyViews(mHideOnPauseViews)
            mRecordViewModel.stopRecord()
            refreshLyric()
            mRecordViewModel.toggleRecord()
            mUiHandler.postDelayed({
                tryRecording()
            }, 200)
        } else if (action != null && action == 280) {
            showOnlyViews(mHideOnPauseViews)
            mRecordViewModel.stopRecord()
            refreshLyric()
        } else if (action != null && action == 240) {
            showOnlyViews(mHideOnStopViews)
            refreshLyric()
            mPlayButton.visibility = View.GONE
            mRecordViewModel.hidePureVoice()
        } else if (action != null && action == 300) {
            mPlayButton.visibility = View.VISIBLE
            mRecordViewModel.reapplySegmentRange()
        } else if (action != null && action == 260) {
            mRecordViewModel.stopRecord()
            if (!isFinishing) {
                Navigator.from("expectopatronum://edit")
                    .putSerializable("data", mRecordViewModel.buildProject())
                    .putNumber("singMode", mRecordViewModel.progressData.value)
                    .putString("trace_id", mRecordViewModel.project.mTraceId)
                    .putString("bucket", mRecordViewModel.project.mBucket)
                    .putNumber("trim_start_index", mRecordViewModel.startRecordIndex)
                    .putNumber("trim_last_index", mRecordViewModel.endRecordIndex)
                    .putNumber("sing_mode", mRecordViewModel.progressData.value)
                    .putString("cover", mRecordViewModel.songDetailData.value?.cover)
                    .putSerializable("selecet_bkg_movie", mRecordViewModel.getSelectedBkgMovie())
                    .putString(
                        "selecet_bkg_movie_local_path",
                        mRecordViewModel.project.recordDetail.mPaths.bkgMoviePath
                    )
                    .putString("bkg_movie", params.getString("bkg_movie", ""))
                    .putNumber("bkg_id", mRecordViewModel.project.songDetail?.bkgID)
                    .navigate()
                finish()
            }
        }
    }
}
