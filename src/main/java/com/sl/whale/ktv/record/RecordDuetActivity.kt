/*
 * Runs a duet recording screen. It first shows a loading fragment, then replaces it with lyric,
 * operator and tuning panel fragments. It also passes user actions and LiveData changes between
 * three view models scoped to this activity. The duet view model drives the flow through two
 * integer LiveData streams: stepData chooses between loading resources, showing the panels and
 * closing the screen, and statusData goes to RecordDuetStateObserver, which starts, toggles, stops
 * or resets recording and opens the edit page. Panel buttons and dialog listeners feed back into
 * this flow by posting new status values. Volume and audio effect values pass between the tuning
 * and duet view models.
 */
package com.sl.whale.ktv.record

import android.annotation.SuppressLint
import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModelProviders
import android.os.Bundle
import android.os.Handler
import android.support.constraint.ConstraintLayout
import android.util.Pair
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.airbnb.lottie.LottieAnimationView
import com.sl.whale.R
import com.sl.whale.base.WhaleUiActivity
import com.sl.whale.common.manager.GuideManager
import com.sl.whale.ktv.record.duet.view.DuetContentFragment
import com.sl.whale.ktv.record.duet.view.DuetOperatorPanelFragment
import com.sl.whale.ktv.record.duet.viewmodel.RecordDuetViewModel
import com.sl.whale.ktv.record.status.DuetMode
import com.sl.whale.ktv.record.status.RecordMode
import com.sl.whale.ktv.record.view.RecordLoadingFragment
import com.sl.whale.ktv.record.view.TuningPanelFragment
import com.sl.whale.ktv.record.viewmodel.RecordLoadingViewModel
import com.sl.whale.ktv.record.viewmodel.TuningPanelViewModel
import com.sl.whale.usertrack.IWhalePageNameHolder
import com.sl.whale.usertrack.PageNameRegistry
import com.sl.whale.util.PermissionUtil
import com.sl.whale.view.dialog.ConfirmDialog
import com.selvanix.music.ktx.core.lazyNone
import com.selvanix.music.navigator.NavigatorBuilder
import com.selvanix.music.uikit.statelayout.StateLayout
import com.selvanix.music.util.DensityUtil
import com.selvanix.music.util.TimeFormatter
import com.selvanix.music.util.ToastUtil

class RecordDuetActivity : WhaleUiActivity(), IWhalePageNameHolder {

    /**
     * Each view model comes from ViewModelProviders.of(this), so it lives as long as this activity
     * and is shared with anything that requests it through the same activity.
     */
    private val duetViewModel by lazyNone {
        ViewModelProviders.of(this)
                .get(RecordDuetViewModel::class.java)
    }
    private val recordLoadingViewModel by lazyNone {
        ViewModelProviders.of(this)
                .get(RecordLoadingViewModel::class.java)
    }
    private val tuningPanelViewModel by lazyNone {
        ViewModelProviders.of(this).get(TuningPanelViewModel::class.java)
    }

    override fun initUiModel(): Int {
        return 4
    }

    override fun isApplySkinBg(): Boolean {
        return false
    }

    override fun onContentViewInit(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflaterView(inflater, R.layout.activity_duet, container)
    }

    override fun onContentViewCreated(contentView: View?) {
        super.onContentViewCreated(contentView)
        if (contentView != null) {
            // Setup runs only when a content view exists. The headset receiver is registered last,
            // after observeViewModels has attached the observer on headsetConnectedData.
            setStatusBarPadding(viewContent)
            addLoadingFragment()
            observeViewModels()
            observeTuningPanel()
            duetViewModel.registerHeadsetReceiver()
        }
    }

    override fun initView() {
        super.initView()
        // The tuning panel starts hidden and opens only from layoutTuning. setPanelVisible(false)
        // below also hides the bar and buttons until step 20.
        layoutTuningPanel.visibility = View.GONE
        if (GuideManager.instance.shouldShowRecordDuetGuide()) {
            // The guide position depends on measured heights, so the listener runs on layout
            // passes. It re-places the guide when the lyric panel height changes or when the guide
            // has not yet been placed.
            layoutLyricPanel.addOnLayoutChangeListener { v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom ->
                if (lastContentHeight != layoutLyricPanel.height || !adjusted) {
                    // A zero height or an empty operator panel means the fragments are not laid
                    // out yet, so the margin math would use meaningless sizes.
                    if (layoutLyricPanel.height <= 0) return@addOnLayoutChangeListener
                    if (layoutOperatorPanel.height <= 0) return@addOnLayoutChangeListener
                    if (layoutOperatorPanel.childCount <= 0) return@addOnLayoutChangeListener

                    // The guide is placed only at step 20, once the panel fragments exist. The
                    // shouldShow check is repeated because the guide may have been marked shown
                    // since the listener was attached.
                    val step = duetViewModel.stepData.value
                    if (step != null && step == 20) {
                        if (GuideManager.instance.shouldShowRecordDuetGuide()) {
                            lastContentHeight = layoutLyricPanel.height
                            positionDuetGuide()
                        }
                    }
                }
            }
        }
        setPanelVisible(false)
    }

    /**
     * Shows or hides the title bar, the three action buttons and the lyric panel together. The
     * operator panel and the loading layout are not changed here.
     */
    private fun setPanelVisible(visible: Boolean) {
        viewTitleBar.visibility = if (visible) View.VISIBLE else View.GONE
        layoutSingAgain.visibility = if (visible) View.VISIBLE else View.GONE
        layoutTuning.visibility = if (visible) View.VISIBLE else View.GONE
        layoutDone.visibility = if (visible) View.VISIBLE else View.GONE
        layoutLyricPanel.visibility = if (visible) View.VISIBLE else View.GONE
    }

    /**
     * adjusted becomes true after the first placement. lastContentHeight keeps the lyric height
     * that was used, so the listener calls positionDuetGuide again only when that height changes.
     */
    private var adjusted = false
    private var lastContentHeight = 0
    private fun positionDuetGuide() {
        adjusted = true

        // The guide sits below the lyric panel, centred over the operator panel and raised by
        // 42dp. For example, an operator panel of 1000px, an icon of 800px, a lyric panel of 900px
        // and 42dp = 126px give 100 + 900 − 126 = 874px. The max keeps the centring offset at zero
        // or more when the icon is taller than the panel.
        val iconSize = DensityUtil.dp2px(319F)
        val params = imageDuetGuide.layoutParams as ConstraintLayout.LayoutParams
        val startTopMargin = Math.max((layoutOperatorPanel.height - iconSize) / 2, 0)
        params.topMargin = startTopMargin + layoutLyricPanel.height - DensityUtil.dp2px(42F)
        imageDuetGuide.layoutParams = params
        // Showing the guide and starting its animation are posted, so they run after the new
        // layout params are applied. onDestroy removes the callback if it is still pending.
        handler.post {
            imageDuetGuide.visibility = View.VISIBLE
            imageDuetGuide.resumeAnimation()
        }
    }

    override fun initData() {
        super.initData()
        duetViewModel.initFromParams(params, stateLayout)
    }

    override fun initListener() {
        super.initListener()
        imageClose.setOnClickListener { confirmExit() }
        layoutTuning.setOnClickListener {
            duetViewModel.trackEvent("点击调音")
            layoutTuningPanel.visibility = View.VISIBLE
        }
        layoutTuningPanel.setOnClickListener {
            layoutTuningPanel.visibility = View.GONE
        }
        layoutDone.setOnClickListener {
            // The same hasEnoughRecorded() check dims layoutDone to 0.3 alpha in the recording
            // status observer, so the button looks disabled until tapping it can succeed.
            if (duetViewModel.hasEnoughRecorded()) {
                showCompleteDialog()
            } else {
                ToastUtil.show(R.string.whale_record_more)
            }
        }
        layoutSingAgain.setOnClickListener { showSingAgainDialog() }
    }

    /**
     * Confirming posts status 260, which RecordDuetStateObserver turns into stopping the record
     * and opening the edit page. Cancel has an empty listener.
     */
    private fun showCompleteDialog() {
        ConfirmDialog.Builder(this)
                .setTitle(getString(R.string.whale_record_complete_hint))
                .setOkButton(getText(R.string.whale_confirm), Confirm())
                .setCancelButton(getText(R.string.whale_cancel), CompleteCancelListener())
                .create().show()
    }

    /**
     * Confirming posts status 200 and calls startRecord(). Status 200 also resets the mode to
     * AnotherSing and asks for permissions again before status moves to 240.
     */
    private fun showSingAgainDialog() {
        ConfirmDialog.Builder(this)
                .setTitle(getString(R.string.whale_sing_again_hint))
                .setOkButton(getText(R.string.whale_confirm), SingAgainConfirm())
                .setCancelButton(getText(R.string.whale_cancel), SingAgainCancelListener())
                .create().show()
    }

    /**
     * Back closes an open tuning panel first. Otherwise it takes the same exit path as the close
     * button.
     */
    override fun onBackPressed() {
        if (layoutTuningPanel.isShown) {
            layoutTuningPanel.visibility = View.GONE
        } else {
            confirmExit()
        }
    }

    /**
     * Only status 240 asks for confirmation. Any other status, including no value yet, closes the
     * screen at once.
     */
    private fun confirmExit() {
        val duetStatus = duetViewModel.statusData.value

        if (duetStatus == null || duetStatus != 240) {
            finish()
        } else {
            ConfirmDialog.Builder(this)
                    .setTitle(getString(R.string.whale_exit_duet_hint))
                    .setOkButton(getString(R.string.whale_confirm), ExitConfirm())
                    .setCancelButton(getString(R.string.whale_cancel), ExitCancelListener())
                    .create().show()
        }
    }

    /**
     * The record_mode argument holds RecordMode.DUET as a string, so the loading fragment knows it
     * serves a duet.
     */
    private fun addLoadingFragment() {
        val fragment = RecordLoadingFragment()
        val args = Bundle()
        args.putString("record_mode", RecordMode.DUET.toString())
        fragment.arguments = args
        addFragment(R.id.layout_loading, fragment)
    }

    /**
     * Called from the step 20 branch of the step observer. The tuning fragment gets the same
     * record_mode argument as the loading fragment.
     */
    private fun addPanelFragments() {
        addFragment(R.id.layout_lyric_panel, DuetContentFragment())
        addFragment(R.id.layout_operator_panel, DuetOperatorPanelFragment())
        val tuningFragment = TuningPanelFragment()
        val args = Bundle()
        args.putString("record_mode", RecordMode.DUET.toString())
        tuningFragment.arguments = args
        addFragment(R.id.layout_tuning_panel, tuningFragment)
    }

    /**
     * Views are looked up lazily on first access, so none may be touched before onContentViewInit
     * has inflated the layout.
     */
    private val viewContent by lazy<ConstraintLayout> {
        findViewById(R.id.layout_content)
    }
    private val imageClose by lazy<ImageView> {
        findViewById(R.id.image_close)
    }
    private val viewTitleBar by lazy<LinearLayout> {
        findViewById(R.id.top_title_bar)
    }
    private val stateLayout by lazy<StateLayout> {
        findViewById(R.id.state_layout)
    }
    private val loadingLayout by lazy<FrameLayout> {
        findViewById(R.id.layout_loading)
    }
    private val layoutTuningPanel by lazy<LinearLayout> {
        findViewById(R.id.layout_tuning_panel)
    }
    private val layoutSingAgain by lazy<LinearLayout> {
        findViewById(R.id.layout_sing_again)
    }
    private val layoutTuning by lazy<LinearLayout> {
        findViewById(R.id.layout_tuning)
    }
    private val layoutDone by lazy<LinearLayout> {
        findViewById(R.id.layout_done)
    }
    private val textCurrentTime by lazy<TextView> {
        findViewById(R.id.text_current_time)
    }
    private val textTotalTime by lazy<TextView> {
        findViewById(R.id.text_total_time)
    }
    private val imageDuetGuide by lazy<LottieAnimationView> {
        findViewById(R.id.lottie_duet_guide)
    }
    private val layoutLyricPanel by lazy<FrameLayout> {
        findViewById(R.id.layout_lyric_panel)
    }
    private val layoutOperatorPanel by lazy<LinearLayout> {
        findViewById(R.id.layout_operator_panel)
    }
    /**
     * Runs the guide animation post and the 200ms permission request. All of its pending work is
     * removed in onDestroy.
     */
    private val handler = Handler()

    @SuppressLint("SetTextI18n")
    private fun observeViewModels() {
        // The total-time label is set from positionData. The current-time label below reads
        // recordingPosition each time the recording status changes.
        duetViewModel.positionData.observe(this, Observer {
            textTotalTime.text = TimeFormatter.formatTime(it!!) + " "
        })
        // The current time and the done button alpha are updated only while status is 240.
        duetViewModel.recordingStatusData.observe(this, Observer {
            val currentRecordStatus = duetViewModel.statusData.value
            if (currentRecordStatus != null && currentRecordStatus == 240) {
                textCurrentTime.text = TimeFormatter.formatTime(duetViewModel.recordingPosition) + " "
                layoutDone.alpha = if (duetViewModel.hasEnoughRecorded()) 1F else 0.3F
            }
        })
        // tryStartRecording() returns a LiveData of DuetMode. Each value changes the background
        // and may dismiss the guide.
        duetViewModel.tryStartRecording().observe(this, Observer {
            applyDuetMode(it)
        })
        // A non-null headset state is copied into the loading view model's readyFlag.
        duetViewModel.headsetConnectedData.observe(this, Observer {
            if (it != null) {
                recordLoadingViewModel.readyFlag.value = it
            }
        })
        // The observer holds this activity and runs the recording side effects for each status
        // value.
        duetViewModel.statusData.observe(this, RecordDuetStateObserver(this))
        duetViewModel.audioEffectData.observe(this, Observer {
            tuningPanelViewModel.audioEffect.value = it
        })
        // Step 0 starts loading song resources. Step 20 swaps the loading layout for the panels
        // and posts status 200. Step 30 cancels downloads and closes the screen. Other steps are
        // ignored.
        duetViewModel.stepData.observe(this, Observer {
            if (it == 0) {
                val song = duetViewModel.songDetailData.value!!
                val selectedBkgMovie = duetViewModel.getSelectedBkgMovie()
                val materialDetail = duetViewModel.project.materialDetail
                recordLoadingViewModel.loadSongResources(song, selectedBkgMovie, materialDetail)
                // Both values are converted from milliseconds to seconds; for example, a clipStart
                // of 1500 gives 1.5F.
                recordLoadingViewModel.setPatchDurations(
                        duetViewModel.clipStart / 1000F,
                        duetViewModel.project.duetAlignDiffMillis / 1000.toFloat()
                )
                recordLoadingViewModel.extraPath.value = duetViewModel.project.songDetail?.uploaderName
            } else if (it == 20) {
                loadingLayout.visibility = View.GONE
                addPanelFragments()
                setPanelVisible(true)
                duetViewModel.postStatus(200)
            } else if (it == 30) {
                loadingLayout.visibility = View.GONE
                recordLoadingViewModel.cancelDownloads()
                finish()
            }
        })
    }

    /**
     * Any mode other than AnotherSing, including null, dismisses a visible guide and marks it
     * shown in GuideManager.
     */
    private fun applyDuetMode(data: DuetMode?) {
        setDuetBackground(data)
        if (data != DuetMode.AnotherSing) {
            if (imageDuetGuide.visibility == View.VISIBLE) {
                GuideManager.instance.markRecordDuetGuideShown()
                imageDuetGuide.pauseAnimation()
                imageDuetGuide.visibility = View.GONE
            }
        }
    }

    /**
     * Each mode has its own background drawable. null leaves the current background as it is.
     */
    private fun setDuetBackground(mode: DuetMode?) {
        when (mode) {
            DuetMode.AnotherSing -> viewContent.setBackgroundResource(R.drawable.whale_bg_duet_another_sing)
            DuetMode.MySelfSing -> viewContent.setBackgroundResource(R.drawable.whale_bg_duet_myself_sing)
            DuetMode.TogetherSing -> viewContent.setBackgroundResource(R.drawable.whale_bg_duet_together_sing)
            null -> {}
        }
    }

    /**
     * Volume changes from the tuning panel go to the duet view model. null values are skipped.
     */
    private fun observeTuningPanel() {
        tuningPanelViewModel.musicVolume.observe(this, Observer {
            if (it != null) {
                duetViewModel.setAccompanyVolume3(it)
            }
        })
        tuningPanelViewModel.voiceVolume.observe(this, Observer {
            if (it != null) {
                duetViewModel.setVocalVolume3(it)
            }
        })
    }

    /**
     * Pending handler work is removed before recording stops, so a queued permission request does
     * not run after destruction. A guide that is still visible is marked shown, as in
     * applyDuetMode.
     */
    override fun onDestroy() {
        super.onDestroy()
        handler.removeCallbacksAndMessages(null)
        duetViewModel.stopRecord()
        if (imageDuetGuide.visibility == View.VISIBLE) {
            GuideManager.instance.markRecordDuetGuideShown()
            imageDuetGuide.pauseAnimation()
            imageDuetGuide.visibility = View.GONE
        }
    }

    /**
     * Tracks the click and posts status 260, which RecordDuetStateObserver handles.
     */
    private inner class Confirm : View.OnClickListener {
        override fun onClick(v: View?) {
            duetViewModel.trackEvent("点击完成")
            duetViewModel.postStatus(260)
        }
    }

    /**
     * Empty listener; cancelling adds nothing to what ConfirmDialog does itself.
     */
    private inner class CompleteCancelListener : View.OnClickListener {
        override fun onClick(v: View?) {
        }
    }

    /**
     * postStatus(200) leads RecordDuetStateObserver to stop recording and request permissions
     * before setting 240. startRecord() is also called directly here.
     */
    private inner class SingAgainConfirm : View.OnClickListener {
        override fun onClick(v: View?) {
            duetViewModel.trackEvent("点击重唱")
            duetViewModel.postStatus(200)
            duetViewModel.startRecord()
        }
    }

    /**
     * Empty listener; declining to sing again leaves the recording state unchanged.
     */
    private inner class SingAgainCancelListener : View.OnClickListener {
        override fun onClick(v: View?) {
        }
    }

    /**
     * Stops recording before finishing. onDestroy calls stopRecord() again.
     */
    private inner class ExitConfirm : View.OnClickListener {
        override fun onClick(v: View?) {
            duetViewModel.trackEvent("退出录制")
            duetViewModel.stopRecord()
            finish()
        }
    }

    /**
     * Empty listener; declining to exit leaves the current status unchanged.
     */
    private inner class ExitCancelListener : View.OnClickListener {
        override fun onClick(v: View?) {
        }
    }

    /**
     * Nested class that is not inner, so it holds an explicit activity reference and uses the
     * activity's private view model and handler through it. Status 200 resets to AnotherSing and
     * stops recording; 240 toggles recording; 280 stops it; 300 resets the engine; 260 finalises
     * and navigates. null and other values are ignored.
     */
    private class RecordDuetStateObserver(private val activity: RecordDuetActivity) : Observer<Int> {
        override fun onChanged(status: Int?) {
            if (status != null && status == 200) {
                activity.duetViewModel.setDuetMode(DuetMode.AnotherSing)
                activity.duetViewModel.stopRecord()
                // The 200ms delay comes before the storage and audio permission request. Status
                // 240 is set only in the permission callback.
                activity.handler.postDelayed({
                    // statusData is assigned directly here instead of through postStatus, so the
                    // observer handles 240 straight away on this thread.
                    PermissionUtil.requestStorageAndAudio(activity) { activity.duetViewModel.statusData.value = 240 }
                }, 200)
            } else if (status != null && status == 240) {
                activity.duetViewModel.toggleRecord()
            } else if (status != null && status == 280) {
                activity.duetViewModel.stopRecord()
            } else if (status != null && status == 300) {
                activity.duetViewModel.resetEngine()
            } else if (status != null && status == 260) {
                activity.duetViewModel.onCompletionStateChanged(false)
                activity.duetViewModel.stopRecord()
                // The project returned by reportDeviceInfo() is sent to the edit page with the
                // cover, the selected background movie, its local path and its id.
                val project = activity.duetViewModel.reportDeviceInfo()
                // Navigation is skipped if the activity is already finishing, for example after
                // ExitConfirm.
                if (!activity.isFinishing) {
                    NavigatorBuilder.from("expectopatronum://edit")
                            .withSerializable("data", project)
                            .withString("cover", activity.duetViewModel.songDetailData.value?.cover)
                            .withSerializable("selecet_bkg_movie", activity.duetViewModel.getSelectedBkgMovie())
                            .withString("bkg_movie", activity.params.getString("bkg_movie", ""))
                            .withString("selecet_bkg_movie_local_path", activity.duetViewModel.project.recordDetail.mPaths.bkgMoviePath)
                            .withNumber("bkg_id", activity.duetViewModel.project.songDetail?.bkgID)
                            .navigate()
                    activity.finish()
                }
            }
        }
    }

    /**
     * The screen is kept on only while the activity is resumed.
     */
    override fun onResume() {
        super.onResume()
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }

    override fun onPause() {
        super.onPause()
        window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }

    /**
     * Reports this screen's page name for user tracking through IWhalePageNameHolder.
     */
    override fun getPageName(): Pair<String, String> {
        return PageNameRegistry.NodeB.WHALE_DUET
    }
}
