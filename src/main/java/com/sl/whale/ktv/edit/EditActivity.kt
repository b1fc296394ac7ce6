/*
 * Hosts the screen shown after recording: it builds a KtvEditViewModel from the KtvProject in the
 * launch params and mirrors that view model's live data onto the views. Those views show play
 * time, seek bar range, the current lyric line, duet head images, the vocal repair upload state
 * and the play/pause icon. Setup runs through the base class hooks: initView binds views and the
 * video player, onContentViewCreated registers observers and reads the other params, and
 * initListener wires the clicks. User actions go back either as view model calls (seek, toggle,
 * upload vocal) or as navigator routes to the publish, background pick, draft list and re-record
 * pages. Lifecycle callbacks pause and resume playback, and onDestroy releases the player and the
 * video view.
 */
package com.sl.whale.ktv.edit

import android.annotation.SuppressLint
import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModel
import android.arch.lifecycle.ViewModelProvider
import android.arch.lifecycle.ViewModelProviders
import android.os.Bundle
import android.os.Handler
import android.support.constraint.ConstraintLayout
import android.support.v4.app.DialogFragment
import android.support.v4.app.FragmentActivity
import android.text.TextUtils
import android.util.Pair
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView
import com.sl.whale.R
import com.sl.whale.WhaleViewIds
import com.sl.whale.base.WhaleUiActivity
import com.sl.whale.feeds.ui.uikit.YoukuVideoView
import com.sl.whale.ktv.data.KtvProject
import com.sl.whale.ktv.data.MaterialDetail
import com.sl.whale.ktv.data.RecordDetail
import com.sl.whale.ktv.publish.pickbg.BkgMovieResp
import com.sl.whale.ktv.publish.pickbg.SelectBgEvent
import com.sl.whale.ktv.record.duet.DuetPartHeadImagePlayer
import com.sl.whale.ktv.record.duet.TwoItemPlayComponent
import com.sl.whale.ktv.record.report.ReportLauncher
import com.sl.whale.ktv.record.status.RecordMode
import com.sl.whale.lyric.model.LyricInfo
import com.sl.whale.lyric.model.LyricLine
import com.sl.whale.lyric.search.SentenceIndexFinder
import com.sl.whale.songchoose.util.WhaleDraftHelper
import com.sl.whale.user.manager.LoginManager
import com.sl.whale.user.util.DialogUtil
import com.sl.whale.user.util.JumperManager
import com.sl.whale.user.util.UserManager
import com.sl.whale.user.view.WhaleConfirmDialog
import com.sl.whale.usertrack.IWhalePageNameHolder
import com.sl.whale.usertrack.PageNameRegistry
import com.sl.whale.usertrack.UserTrack
import com.sl.whale.view.funheadview.FunHeadListLayout
import com.sl.whale.view.setDelayedClickListener
import com.sl.whale.widget.LiveRoomArcProgressBar
import com.selvanix.music.analytics.IPagePropertyHolder
import com.selvanix.music.common.service.business.rxapi.RxSchedulers
import com.selvanix.music.eventcenter.EventBusHolder
import com.selvanix.music.image.ImageConfig
import com.selvanix.music.image.ImageLoader
import com.selvanix.music.image.view.RemoteImageView
import com.selvanix.music.ktx.core.KtxCallback
import com.selvanix.music.navigator.NavigatorBuilder
import com.selvanix.music.util.DebugUtil
import com.selvanix.music.util.DensityUtil
import com.selvanix.music.util.MainHandler
import com.selvanix.music.util.TimeFormatter
import com.selvanix.music.util.ToastUtil
import io.reactivex.functions.Consumer
import java.io.Serializable

/**
 * Acts as the click listener for most of its own buttons, and supplies the page name and page
 * properties used by user tracking.
 */
class EditActivity : WhaleUiActivity(), View.OnClickListener, IWhalePageNameHolder, IPagePropertyHolder  {

    private lateinit var songNameView : TextView
    private lateinit var currentTimeView : TextView
    private lateinit var fullTimeView : TextView

    private lateinit var playPauseView : ImageView

    private lateinit var beautifyView : View


    private lateinit var saveDraftView : View

    private lateinit var reRecordView : View
    private lateinit var editPanelIconView : View
    private lateinit var editPanelContainerView : View


    private lateinit var progressSeek : SeekBar


    private lateinit var reportView : LinearLayout

    private lateinit var coverView : RemoteImageView
    private lateinit var lyricView : TextView
    /**
     * Nullable and reached through safe calls; applyProject fills it with the two duet head
     * images, and only for duet projects.
     */
    private var funHeadList : FunHeadListLayout? = null


    /**
     * Created only for duet projects in applyProject and replaced each time a project is applied;
     * on every playback tick it receives the time on the lyric timeline.
     */
    private var duetPartPlayer : DuetPartHeadImagePlayer? = null

    /**
     * Holds the exit confirm dialog while it is shown, so a second back press dismisses it instead
     * of opening another one; it is reset to null on confirm, on cancel and on that dismiss.
     */
    private var confirmDialog : WhaleConfirmDialog? = null

    /**
     * Lazily created map from view id to view, used by getCachedView so that repeated lookups of
     * the same id skip findViewById.
     */
    private var idViewCache : HashMap<Int, View>? = null



    private lateinit var youkuVideoView : YoukuVideoView

    private var songId : Long = 0
    /**
     * True while the user drags the seek bar; playback ticks then leave the bar's progress alone,
     * so the thumb is not moved under the finger.
     */
    private var seeking = false
    /**
     * Begin time of the pure voice, taken from the record detail; it is added to the playback time
     * to get the time on the lyric and duet timelines. For example, an offset of 12000 and a
     * playback time of 3000 look up the lyric at 15000.
     */
    private var pureVoiceOffset : Long = 0
    /**
     * Mirrors repairRequested; when true, pressing ok in the repair dialog can show the success
     * tip instead of uploading again.
     */
    private var xiuYinEnabled : Boolean = false
    /**
     * readParams fills trimStartIndex, trimLastIndex, singMode and cover from the launch params;
     * the trim indexes and the cover are passed on to the re-record page for solo projects.
     */
    private var trimStartIndex : Int = 0
    private var trimLastIndex : Int = 0
    private var singMode : Int = 0
    private var cover : String = ""


    /**
     * Built on first access through a custom factory, because the view model needs the project
     * from the launch params. ViewModelProviders keeps one instance per activity scope, so the
     * factory runs only when no instance exists yet. The params must hold a KtvProject under data
     * before anything reads this property.
     */
    private val editViewModel : KtvEditViewModel by lazy {
        ViewModelProviders
                .of(this, object : ViewModelProvider.Factory {
                    override fun <T : ViewModel> create(modelClass: Class<T>): T {
                        val project = params!!.getSerializable("data") as KtvProject
                        return KtvEditViewModel(project) as T
                    }
                }).get(KtvEditViewModel::class.java)
    }

    /**
     * Inflates the screen layout without attaching it to the container.
     */
    override fun onContentViewInit(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater!!.inflate(R.layout.activity_edit, container, false)
    }

    /**
     * Registers every view model observer and then reads the other launch params. In debug builds
     * it also shows the vocal gain 1.5 seconds later, which reads audioEffectData and expects it
     * to hold a value by then.
     */
    override fun onContentViewCreated(contentView: View?) {
        super.onContentViewCreated(contentView)

        observeViewModel()
        readParams()

        if (DebugUtil.isDebug()) {
            Handler().postDelayed({
                ToastUtil.show("增益：${editViewModel.audioEffectData.value!!.vocalGain}")
            }, 1500)
        }
    }

    override fun initView() {
        super.initView()
        bindViews()
    }

    /**
     * Stops the duet head player and releases the playback player. It then detaches the video view
     * from its parent and resets it; the reset runs only while the view still has a parent.
     */
    override fun onDestroy() {
        super.onDestroy()
        duetPartPlayer?.stop()
        editViewModel.releasePlayer()

        youkuVideoView.run {
            parent?.let { p ->
                (p as ViewGroup).removeView(this)
                reset()
            }
        }
    }

    /**
     * Reads the trim indexes, sing mode and cover, defaulting to 0 and empty, then posts any
     * chosen background movie as a SelectBgEvent with its local path. When no BkgMovieResp was
     * passed, the let yields null and null is what gets posted.
     */
    private fun readParams() {

        trimStartIndex = params!!.getInt("trim_start_index", 0)
        trimLastIndex = params!!.getInt("trim_last_index", 0)
        singMode = params!!.getInt("sing_mode", 0)
        cover = params!!.getString("cover", "")

        val bkgMovieResp = params!!.getSerializable("selecet_bkg_movie") as BkgMovieResp?
        val filePath = params!!.getString("selecet_bkg_movie_local_path", "")

        EventBusHolder.getInstance().post(bkgMovieResp?.let { SelectBgEvent(it, filePath) })

        // The repair check runs only for logged-in users; otherwise canRepair never turns true and
        // the beautify entry keeps its layout state.
        if (LoginManager.instance.isLogin) {
            editViewModel.checkCanRepair()
        }

    }

    /**
     * Links each LiveData to the views. Going by the code, durationData carries the current
     * playback time in milliseconds and positionData the total length.
     */
    @SuppressLint("SetTextI18n")
    private fun observeViewModel() {
        editViewModel.durationData.observe(this, Observer<Long> { currentTime ->
            currentTime!!.let {
                currentTimeView.text = TimeFormatter.formatDuration(currentTime)
                if (!seeking) {
                    progressSeek.progress = currentTime.toInt()
                }

                // Playback time counts from the start of the cut audio, while the lyric and duet
                // timelines count from the pure voice begin time, so the offset is added before
                // either lookup.
                val relativeTime = pureVoiceOffset + currentTime.toInt()

                (lyricView.tag as? LyricInfo)?.let {
                    // The lyric comes from the view's tag, which refreshLyricView sets; until a
                    // lyric is loaded, ticks show no line.
                    showLyricLine(it, relativeTime)
                }

                duetPartPlayer?.play(relativeTime)
            }
        })


        editViewModel.positionData.observe(this, Observer<Long> { duration ->
            duration!!.let {
                fullTimeView.text = TimeFormatter.formatDuration(it)
                // The seek bar works in milliseconds: max is the total length and progress is the
                // current time, both narrowed from Long to Int.
                progressSeek.max = it.toInt()
            }
        })

        // Any value on sceneState closes the screen; the value itself is ignored.
        editViewModel.sceneState.observe(this, Observer<Int> {
            finish()
        })


        // For a project with a song, it shows the title, the cover and the report entry. It then
        // prepares the video mix from the song cover and the background movie path, sets up duet
        // heads, and toggles the draft-related buttons.
        editViewModel.projectData.observe(this, Observer<KtvProject> { project ->

            pureVoiceOffset = project?.recordDetail?.mPureVoiceBeginTime!!
            val song = project?.songDetail
            if (song == null) {
                ToastUtil.show("歌曲详情数据加载错误")
            } else {
                val project = project as KtvProject
                songNameView.text = song.title
                songId = song.id

                reportView.visibility = View.VISIBLE
                coverView.visibility = View.VISIBLE

                val loadImageConfig = ImageConfig.ImageOptionsBuilder(DensityUtil.getScreenWidth(), DensityUtil.getScreenHeight())
                        .build()

                ImageLoader.load(coverView, song.cover, loadImageConfig)

                val coverImgUrl = project?.songDetail?.cover ?: ""
                editViewModel.prepareMixVideo(coverImgUrl, (project.recordDetail as RecordDetail).mPaths.bkgMoviePath, songId.toString())

                applyProject(project)

                // Projects opened from a draft hide both save draft and re-record; other projects
                // show both.
                saveDraftView.visibility = if (project.fromDraft()) View.GONE else View.VISIBLE
                reRecordView.visibility = if (project.fromDraft()) View.GONE else View.VISIBLE
            }

        })

        // When the video reports any state, the static cover is hidden; onPause shows it again.
        editViewModel.videoState.observe(this, Observer<Int> { state ->
            coverView.setVisibility(View.INVISIBLE)
        })

        // A new lyric and a finished upload both re-read lyricData and redraw the line at the
        // lyric start time.
        editViewModel.lyricData.observe(this, Observer<LyricInfo> { lyricInfo ->
            refreshLyricView()
        })

        editViewModel.uploadFinished.observe(this, Observer<Boolean> { success ->
            refreshLyricView()
        })

        // Playing shows the pause icon and stopped shows the play icon; the value must not be
        // null.
        editViewModel.playingData.observe(this, Observer<Boolean> { playing ->
            if (playing!!) {
                playPauseView.setImageResource(R.drawable.whale_icon_edit_pause)
            } else {
                playPauseView.setImageResource(R.drawable.whale_icon_edit_play)
            }
        })

        // This is the only place where the beautify button and its message badge are made visible;
        // a false or null value leaves them as they are.
        editViewModel.canRepair.observe(this, Observer<Boolean> { canRepair ->
            val canRepair = canRepair ?: false
            if (canRepair) {
                beautifyView.setVisibility(View.VISIBLE)
                val beautifyMessageContainer = getCachedView(WhaleViewIds.ViewIds.xiuyinMessageIcon) as ConstraintLayout
                beautifyMessageContainer.setVisibility(View.VISIBLE)
            }
        })

        // Below 100 the arc and the percent text follow the upload; at exactly 100 the text is not
        // updated and the loading overlay is hidden instead. A null value counts as 0.
        editViewModel.uploadProgress.observe(this, Observer<Int> { progress ->
            val progress = progress ?: 0
            if (progress != 100) {
                val progressView = getCachedView(WhaleViewIds.ViewIds.arcProgress) as LiveRoomArcProgressBar
                progressView.setProgress(progress)

                val progressTxt = getCachedView(WhaleViewIds.ViewIds.progress)as TextView
                progressTxt.setText(progress.toString()+"%")
            }else{
                val loadingInfo = getCachedView(WhaleViewIds.ViewIds.loadingLayout)
                loadingInfo.setVisibility(View.GONE)
            }
        })

        // A null value counts as not uploading and hides the overlay.
        editViewModel.uploading.observe(this, Observer<Boolean> { isUploading ->
            val isUploading = isUploading ?: false
            if (isUploading) {
                val loadingInfo = getCachedView(WhaleViewIds.ViewIds.loadingLayout) as FrameLayout
                loadingInfo.setVisibility(View.VISIBLE)
            }else{
                val loadingInfo = getCachedView(WhaleViewIds.ViewIds.loadingLayout) as FrameLayout
                loadingInfo.setVisibility(View.GONE)
            }
        })

        // Null counts as false; the success tip is shown only when the value is true.
        editViewModel.repairRequested.observe(this, Observer<Boolean> { repair ->
            xiuYinEnabled = repair ?: false
            if (repair == true){
                showSuccessTipView()
            }
        })
    }

    /**
     * Shows the repair success tip and hides it again 3000 ms later through the view's own message
     * queue.
     */
    private fun showSuccessTipView() {
        (getCachedView(WhaleViewIds.ViewIds.xiuYinSuccessTip) as LinearLayout).setVisibility(View.VISIBLE)
        (getCachedView(WhaleViewIds.ViewIds.xiuYinSuccessTip) as LinearLayout).postDelayed({
            (getCachedView(WhaleViewIds.ViewIds.xiuYinSuccessTip) as LinearLayout).setVisibility(View.GONE)
        }, 3000)
    }


    /**
     * Playback resumes and the screen is kept on only while the activity is in the foreground.
     */
    override fun onResume() {
        super.onResume()
        editViewModel.resumePlayback()
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }

    /**
     * Pauses playback, shows the cover again and lets the screen turn off; the videoState observer
     * hides the cover once the video reports a state.
     */
    override fun onPause() {
        super.onPause()
        editViewModel.pausePlayback()
        coverView.setVisibility(View.VISIBLE)
        window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }

    /**
     * Looks up the fixed views, starts the video player and puts the edit panel fragment into its
     * container; commitAllowingStateLoss lets the commit go through even after the state has been
     * saved.
     */
    private fun bindViews() {
        songNameView = findViewById(R.id.songName)

        currentTimeView = findViewById(R.id.currentTime)
        fullTimeView = findViewById(R.id.fullTime)
        progressSeek = findViewById(R.id.play_progress)

        coverView = findViewById(R.id.cover)
        lyricView = findViewById(R.id.lyricView)

        editPanelIconView = findViewById(R.id.editPanel)
        editPanelContainerView = findViewById(R.id.editPanelContainer)

        playPauseView = findViewById(R.id.playPause)

        beautifyView = findViewById(R.id.beautify)

        reportView = findViewById(R.id.report)

        saveDraftView = findViewById(R.id.saveDraft)
        reRecordView = findViewById(R.id.re_record)

        funHeadList = findViewById(R.id.fun_head_list)

        initYoukuPlayer()

        supportFragmentManager.beginTransaction()
                .replace(R.id.editPanelFragmentContainer, EditPanelFragment(), "editPanelFragmentContainer")
                .commitAllowingStateLoss()
    }


    /**
     * Passes one timestamp both to the video view's init and to the view model's binding of that
     * view.
     */
    private fun initYoukuPlayer() {
        val playTime = System.currentTimeMillis();
        youkuVideoView = findViewById(R.id.youkuvideoview)

        youkuVideoView.initPlayer(playTime)

        editViewModel.bindVideoView(youkuVideoView, playTime)
    }

    /**
     * Does nothing when no lyric is loaded. Otherwise it stores the lyric in the lyric view's tag
     * for the playback observer and queues the duet head player to start at the lyric start on the
     * main handler. It then shows the line at that start time at once.
     */
    private fun refreshLyricView() {
        (editViewModel.lyricData.value)?.let { lyricInfo ->
            lyricView.tag = lyricInfo
            MainHandler.handler.post(Runnable {
                duetPartPlayer?.setStartTime(lyricInfo.startTime)

                duetPartPlayer?.startPlaying()
            })
            showLyricLine(lyricInfo, lyricInfo.startTime)
        }
    }

    /**
     * Shows the sentence that the finder returns for the given time. An index outside the list,
     * such as a negative one, leaves the text unchanged, and so does an empty line, so the
     * previous line stays visible.
     */
    private fun showLyricLine(lyricInfo: LyricInfo, currentTime: Long) {
        val index = SentenceIndexFinder.findSentenceIndex(lyricInfo.sentences, currentTime)

        if (index < 0 || index >= lyricInfo.sentences.size) {
            return
        }

        val line = lyricInfo.sentences[index] as LyricLine
        val lineStr = line.content
        if (!TextUtils.isEmpty(lineStr)) {
            lyricView.text = lineStr
        }

    }

    /**
     * Clears old head items and stops any previous duet player before building a new one, so
     * applying a project twice still leaves at most one player. For duets it adds the user's head
     * and then the partner's avatar, and builds the player over them from the material's duet
     * parts.
     */
    private fun applyProject(project: KtvProject) {
        funHeadList?.cleanItem()
        duetPartPlayer?.stop()
        duetPartPlayer = null

        // === compares enum constants by identity, which gives the same result as == for enums.
        if (project.recordMode === RecordMode.DUET) {

            val material = project.materialDetail as MaterialDetail

            funHeadList?.addItem(UserManager.instance.userHeadFile)
            funHeadList?.addItem(material.avatar)

            duetPartPlayer = DuetPartHeadImagePlayer(funHeadList!!, material.duetPart)
            duetPartPlayer?.setPlayComponent(TwoItemPlayComponent())
        }
    }

    override fun isApplySkinBg(): Boolean {
        return false
    }

    override fun initUiModel(): Int {
        return 4
    }

    /**
     * Wires the buttons handled in onClick, the seek bar, and two routed actions that use delayed
     * click listeners.
     */
    override fun initListener() {
        super.initListener()

        playPauseView.setOnClickListener(this)

        // Taps on any of the four areas around the edit panel close it.
        findViewById<View>(R.id.containerBottom).setOnClickListener(this)
        findViewById<View>(R.id.containerTop).setOnClickListener(this)
        findViewById<View>(R.id.containerLeft).setOnClickListener(this)
        findViewById<View>(R.id.containerRight).setOnClickListener(this)

        findViewById<View>(R.id.saveDraft).setOnClickListener(this)
        findViewById<View>(R.id.re_record).setOnClickListener(this)
        (getCachedView(WhaleViewIds.ViewIds.close_guide) as ImageView).setOnClickListener(this)

        editPanelIconView.setOnClickListener(this)

        // Only the end of a drag seeks; progress changes during the drag are ignored.
        progressSeek.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {

            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {
                seeking = true
            }

            // Seeks to the bar's value in milliseconds; seeking is cleared afterwards so that the
            // next tick can move the thumb again.
            override fun onStopTrackingTouch(seekBar: SeekBar) {
                editViewModel.seekTo(seekBar.progress.toLong())
                seeking = false
            }
        })

        (getCachedView(WhaleViewIds.ViewIds.finish) as TextView).setDelayedClickListener {
            // Passes the current project as data to the publish route; this activity is not
            // finished here.
            NavigatorBuilder.fromUrl("expectopatronum://publish")
                    .putSerializable("data", editViewModel.projectData.value as Serializable?)
                    .nav()
        }

        beautifyView.setOnClickListener(this)
        reportView.setOnClickListener(this)
        (getCachedView(WhaleViewIds.ViewIds.xiuyinMessageIcon) as ConstraintLayout).setOnClickListener(this)
        (getCachedView(WhaleViewIds.ViewIds.quit) as TextView).setOnClickListener(this)
        (getCachedView(WhaleViewIds.ViewIds.ok) as TextView).setOnClickListener(this)
        // Opens the background picker with request code 123, passing the song's background fields
        // and the local background movie path. It needs projectData to hold a project with both
        // song and record details.
        findViewById<View>(R.id.bg_pick).setDelayedClickListener {
            NavigatorBuilder
                    .fromUrl("expectopatronum://pick_bg")
                    .putString("bkg_movie", params!!.getString("bkg_movie", ""))
                    .putNumber("song_id", (editViewModel.projectData.value as KtvProject).songDetail!!.id)
                    .putNumber("bkg_id", (editViewModel.projectData.value as KtvProject).songDetail!!.bkgID)
                    .putString("bkg_url", (editViewModel.projectData.value as KtvProject).songDetail!!.cover)
                    .putString("bkg_artist", (editViewModel.projectData.value as KtvProject).songDetail!!.uploaderName)
                    .putString("video_id_url", (editViewModel.projectData.value as KtvProject).songDetail!!.urlBgMovie)
                    .putString("video_local_path", (editViewModel.projectData.value as KtvProject).recordDetail!!.mPaths.bkgMoviePath)
                    .requestCode(123)
                    .nav()
        }


    }

    /**
     * Handles by view id the clicks registered in initListener.
     */
    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.editPanel -> editPanelContainerView.visibility = View.VISIBLE
            R.id.close_guide-> onBackPressed()
            // Tracks the panel close and hides the panel; INVISIBLE keeps the panel's space in the
            // layout.
            R.id.containerLeft, R.id.containerRight, R.id.containerTop, R.id.containerBottom -> {
                UserTrack.trackNodeClick(PageNameRegistry.WhalePageNodes.WHALE_SING_COMPLETE_PANEL_CLOSE, null, "\u5531\u6b4c\u5b8c\u6210\u9875")
                editPanelContainerView.visibility = View.INVISIBLE
            }
            R.id.playPause -> {
                editViewModel.togglePlayback()

            }
            R.id.beautify,R.id.xiuyinMessageIcon-> showXiuYinDialog()
            R.id.re_record -> showRedoConfirm()

            // The button is disabled at once so repeated taps cannot start a second save; each
            // failure path below enables it again.
            R.id.saveDraft -> {
                v!!.isEnabled = false

                val trackParams = HashMap<String, String>()
                trackParams.putAll(buildTrackParams())
                UserTrack.trackClick("\u5531\u6b4c\u5b8c\u6210\u9875", "\u70b9\u51fb\u4fdd\u5b58\u8349\u7a3f", trackParams)

                val project = editViewModel.projectData.value

                // A null project counts as not savable. The current audio effect is copied into
                // the record detail before the draft is built, so the saved draft carries it.
                if (project?.checkDraftCanSave() ?: false) {
                    project!!.recordDetail!!.mAudioEffect = editViewModel.audioEffectData.value!!


                    // The save runs through ioThenMain, so the result and any error are handled by
                    // the consumers below.
                    val draft = WhaleDraftHelper.instance.fromProject(project)
                    WhaleDraftHelper.instance.saveDraft(draft)
                            .compose(RxSchedulers.ioThenMain())
                            .subscribe(object : Consumer<Long?> {
                                override fun accept(draftId: Long?) {
                                    // an id equal to the helper's invalid id means the draft was not stored
                                    val failedDraftId = WhaleDraftHelper.invalidDraftId
                                    // Success means a null id or any id other than the invalid
                                    // one; on success the screen closes, a toast is shown and the
                                    // user's draft tab opens.
                                    if (draftId == null || failedDraftId != draftId) {
                                        finish()
                                        ToastUtil.show("保存草稿成功")
                                        NavigatorBuilder.fromUrl("expectopatronum://userDetailPage")
                                                .putString("targetId", UserManager.instance.userId)
                                                .putString("tab", "草稿")
                                                .nav()
                                    } else {
                                        ToastUtil.show("\u4fdd\u5b58\u51fa\u9519\u4e86\u54e6\uff0c\u91cd\u8bd5\u4e00\u4e0b\u5427 (\u3002\u00b7\u0301\ufe3f\u00b7\u0300\u3002)\uff5e")
                                        v!!.isEnabled = true
                                    }
                                }
                            }, Consumer<Throwable> {
                                ToastUtil.show("\u4fdd\u5b58\u51fa\u9519\u4e86\u54e6\uff0c\u91cd\u8bd5\u4e00\u4e0b\u5427 (\u3002\u00b7\u0301\ufe3f\u00b7\u0300\u3002)\uff5e")
                                v!!.isEnabled = true
                            })
                } else {
                    ToastUtil.show("\u4fdd\u5b58\u51fa\u9519\u4e86\u54e6\uff0c\u91cd\u8bd5\u4e00\u4e0b\u5427 (\u3002\u00b7\u0301\ufe3f\u00b7\u0300\u3002)\uff5e")
                    v!!.isEnabled = true
                }
            }
            // The view model itself is passed as the callback for the report flow.
            R.id.report -> ReportLauncher.show(this as FragmentActivity, songId.toString(), editViewModel as KtxCallback, "\u5531\u6b4c\u5b8c\u6210\u9875")
            // Hides the repair dialog and tracks the choice. If repair was already requested and
            // the tip is not showing, it only shows the tip and returns. In every other case,
            // including while the tip is already visible, it calls uploadVocal.
            R.id.ok->{
                (getCachedView(WhaleViewIds.ViewIds.xiuyinDialog) as LinearLayout).setVisibility(View.GONE)
                var trackParams = HashMap<String, Any>()
                trackParams.putAll(buildTrackParams())
                trackParams.put("state", "true")
                UserTrack.trackClick("\u5531\u6b4c\u5b8c\u6210\u9875","\u70b9\u51fb\u4fee\u97f3",trackParams)
                if ((getCachedView(WhaleViewIds.ViewIds.xiuYinSuccessTip) as LinearLayout).getVisibility() != View.VISIBLE) {
                if (xiuYinEnabled){
                showSuccessTipView()
                return
                }}
                editViewModel.uploadVocal()
            }
            // Hides the repair dialog and tracks the decline; nothing is uploaded.
            R.id.quit->{
                (getCachedView(WhaleViewIds.ViewIds.xiuyinDialog) as LinearLayout).setVisibility(View.GONE)
                var trackParams = HashMap<String, Any>()
                trackParams.putAll(buildTrackParams())
                trackParams.put("state", "false")
                UserTrack.trackClick("\u5531\u6b4c\u5b8c\u6210\u9875","\u70b9\u51fb\u4fee\u97f3",trackParams)
            }
        }
    }

    /**
     * Clears the project's resources and opens the duet or solo record page with the song, cut
     * range, sing mode and volumes. Duets add the partner material and the pitch and alignment
     * values; solo projects add the trim indexes, the cover and the background movie. This screen
     * then finishes.
     */
    private fun navigateToViewPage() {
        val project = editViewModel.projectData.value!!

        project.clearResource()

        val dist = if (project.recordMode == RecordMode.DUET) "expectopatronum://duetViewPage" else "expectopatronum://singViewPage"

        NavigatorBuilder.fromUrl(dist)
                .putNumber("article_id", project.songDetail!!.id)
                .putString("refer_id", "\u5531\u6b4c\u5b8c\u6210\u9875")
                .putNumber("bkg_id", project.songDetail!!.bkgID)
                .putNumber("start_time", editViewModel?.project?.recordDetail?.mCutStartTime)
                .putNumber("end_time", editViewModel?.project?.recordDetail?.mCutEndTime)
                .putNumber("sing_mode", project.recordDetail!!.mSingMode)
                .putNumber("accompany_volume", editViewModel?.project?.recordDetail!!.mAudioEffect.accompanyVolume)
                .putNumber("vocal_volume", editViewModel?.project?.recordDetail!!.mAudioEffect.vocalVolume)
                .apply {
                    if (project.recordMode == RecordMode.DUET) {
                        putString("trace_id", project.mTraceId)
                                .putString("bucket", project.mBucket)
                                .putString("audio_url", project.materialDetail!!.audioUrl)
                                .putString("duet_user_head_url", project.materialDetail!!.avatar)
                                .putNumber("duet_user_id", project.materialDetail!!.userId)
                                .putString("duet_user_name", project.materialDetail!!.userName)
                                .putString("duet_material_id", project.materialDetail!!.id)
                                .putNumber("duetPitchLevel", project.duetPitchLevel)
                                .putNumber("duetAlignTimeDiff", project.duetAlignDiffMillis)
                    } else {
                        this.putNumber("trim_start_index", trimStartIndex)
                                .putNumber("trim_last_index", trimLastIndex)
                                .putString("cover", cover)
                                .putString("bkg_movie", params!!.getString("bkg_movie", ""))
                    }
                }
                .nav()
        finish()
    }


    /**
     * Confirm dismisses the dialog, starts a re-record through navigateToViewPage and tracks state
     * true; cancel dismisses it and tracks state false; back does nothing.
     */
    private fun showRedoConfirm() {
        val dialog = WhaleConfirmDialog.newInstance("\u786e\u8ba4\u91cd\u5531\u5417\uff1f", null, false, "\u786e\u8ba4", "\u53d6\u6d88")
        dialog.setOnDialogListener(object : WhaleConfirmDialog.OnDialogClickListenr {

            override fun onConfirm() {
                dialog.dismiss()

                navigateToViewPage()

               var trackParams = HashMap<String, Any>()
                trackParams.putAll(buildTrackParams())
                trackParams.put("state", true)
                UserTrack.trackClick("\u5531\u6b4c\u5b8c\u6210\u9875","\u70b9\u51fb\u91cd\u5531",trackParams)
            }

            override fun onCancel() {
                dialog.dismiss()

               var trackParams = HashMap<String, Any>()
                trackParams.putAll(buildTrackParams())
                trackParams.put("state", false)
                UserTrack.trackClick("\u5531\u6b4c\u5b8c\u6210\u9875","\u70b9\u51fb\u91cd\u5531",trackParams)
            }

            override fun onBack() {}
        })
        // The dialog is shown on the current top activity from JumperManager, not necessarily this
        // one.
        DialogUtil.showDialog(dialog as DialogFragment, JumperManager.getInstance().topActivity as FragmentActivity, "showConfirmFinishRecord", false)
    }



    /**
     * Hides the message badge and opens the repair dialog.
     */
    private fun showXiuYinDialog() {
        (getCachedView(WhaleViewIds.ViewIds.xiuyinMessageIcon) as ConstraintLayout).setVisibility(View.GONE)
        (getCachedView(WhaleViewIds.ViewIds.xiuyinDialog) as LinearLayout).setVisibility(View.VISIBLE)
    }

    /**
     * Ignored while finishing. Draft projects close straight away; for other projects a back press
     * dismisses a tracked confirm dialog if there is one and otherwise opens the exit confirm.
     */
    override fun onBackPressed() {
        if (!isFinishing) {
            val project = editViewModel.projectData.value!!

            if (project.fromDraft()) {
                finishSelfActivity()
            } else {
                if (confirmDialog != null) {
                    confirmDialog!!.dismiss()
                    confirmDialog = null
                } else {
                    showExitConfirm()
                }
            }
        }
    }

    /**
     * Confirm clears project resources only for projects not opened from a draft and then
     * finishes; cancel only closes the dialog. Both set confirmDialog to null so that the next
     * back press opens a new dialog.
     */
    private fun showExitConfirm() {
        confirmDialog = WhaleConfirmDialog.newInstance("作品还没有发布哦，退出将无法保存演唱内容，确认退出吗？", null, false, "确认", "取消")

        confirmDialog!!.setCancelable(true)

        confirmDialog!!.setOnDialogListener(object : WhaleConfirmDialog.OnDialogClickListenr {

            override fun onConfirm() {
                confirmDialog!!.dismiss()
                confirmDialog = null
                val project = editViewModel.projectData.value
                if (!project!!.fromDraft()) {
                    editViewModel.clearProjectResource()
                }
                finish()
            }

            override fun onCancel() {
                confirmDialog!!.dismiss()
                confirmDialog = null
            }

            override fun onBack() {
            }
        })
        DialogUtil.showDialog(confirmDialog as DialogFragment, JumperManager.getInstance().topActivity as FragmentActivity, "showConfirmExitRecord", false)
    }

    /**
     * Builds the trace, bucket, refer and song id map shared by click tracking and page
     * properties; LinkedHashMap keeps that order. A missing song detail makes song_id the string
     * "null".
     */
    private fun buildTrackParams(): Map<String, String> {
        val trackParams = LinkedHashMap<String, String>()
        trackParams.put("trace_id", editViewModel.project.mTraceId)
        trackParams.put("bucket", editViewModel.project.mBucket)
        trackParams.put("refer", editViewModel.project.mRefer)
        var songDetail = editViewModel.project.songDetail
        trackParams.put("song_id", songDetail?.id.toString())
        return trackParams
    }

    override fun getPageName(): Pair<String, String> {
        return PageNameRegistry.WhalePageNodes.WHALE_SING_COMPLETE
    }

    /**
     * Adds user and song id first, then the tracking params; putAll replaces song_id with the
     * value from the project's song detail.
     */
    override fun getPageProperties(): MutableMap<String, String> {
        val pageProperties = HashMap<String, String>()
        pageProperties.put("user_id", UserManager.instance.userId)
        pageProperties.put("song_id", songId.toString())
        pageProperties.putAll(buildTrackParams())
        return pageProperties
    }

    /**
     * Returns the cached view for the id, or looks it up once and caches it for the activity's
     * lifetime; a missing cache entry leads to a fresh findViewById call.
     */
    override fun getCachedView(id: Int): View {
        if (idViewCache == null) {
            idViewCache = HashMap()
        }
        var view: View? = idViewCache!![id]
        if (view == null) {
            view = findViewById(id)
            idViewCache!![id] = view
        }
        return view
    }
}
