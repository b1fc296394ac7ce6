/*
 * Drives publishing of a recorded KTV project: the project and a publish type are read from the
 * launch params and handed to a PublishViewModel, which either starts or skips merging. Most of
 * the screen is driven by observers on the view model's LiveData, covering merge progress, upload
 * progress, upload fallbacks, failure dialogs with retry, and success navigation. Publishing is
 * gated by network and login checks. If merging has not reached 100, the request is parked in
 * publishPending until it has, and only then does the cover upload start. A topic chosen on
 * another screen is put at the front of the description as "#tag " and highlighted, and edits that
 * break that prefix dim the text again.
 */
package com.sl.whale.ktv.publish

import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModel
import android.arch.lifecycle.ViewModelProvider
import android.arch.lifecycle.ViewModelProviders
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.text.Editable
import android.text.SpannableString
import android.text.Spanned
import android.text.TextUtils
import android.text.TextWatcher
import android.text.style.ForegroundColorSpan
import android.util.Pair
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.sl.whale.R
import com.sl.whale.base.WhaleFixedConstrainLayout
import com.sl.whale.base.WhaleUiActivity
import com.sl.whale.ktv.data.KtvProject
import com.sl.whale.ktv.record.status.RecordMode
import com.sl.whale.ktv.repo.KTVSongDetailResp
import com.sl.whale.user.manager.UserManager2
import com.sl.whale.user.util.DialogUtil
import com.sl.whale.user.util.JumperManager
import com.sl.whale.user.util.UserManager
import com.sl.whale.user.view.WhaleConfirmDialog
import com.sl.whale.usertrack.IWhalePageNameHolder
import com.sl.whale.usertrack.PageNameRegistry
import com.sl.whale.usertrack.UserTrack
import com.sl.whale.widget.LiveRoomArcProgressBar
import com.selvanix.music.analytics.IPagePropertyHolder
import com.selvanix.music.image.ImageConfig
import com.selvanix.music.image.ImageLoader
import com.selvanix.music.image.view.RemoteImageView
import com.selvanix.music.navigator.NavigatorBuilder
import com.selvanix.music.uikit.statelayout.StateLayout
import com.selvanix.music.util.DensityUtil
import com.selvanix.music.util.KeyboardUtil
import com.selvanix.music.util.MainHandler
import com.selvanix.music.util.StreamConfig
import com.selvanix.music.util.ToastUtil
import com.selvanix.music.util.logtrack.LogTracker

class PublishActivity : WhaleUiActivity(), View.OnClickListener, IWhalePageNameHolder,
        IPagePropertyHolder {

    /**
     * Song id taken from the loaded song detail and passed to publish; it stays 0 until
     * showSongDetail runs.
     */
    private var songId: Long = 0

    companion object {
        /**
         * Request code passed to navigateForResult when opening topic selection.
         */
        const val REQUEST_CODE_TOPIC = 1

        /**
         * Both this and REQUEST_CODE_TOPIC equal 1, and onActivityResult compares resultCode
         * against both.
         */
        const val RESULT_CODE_TOPIC = 1
    }

    /**
     * Cover URL from the song detail, used for cover upload, its fallback, and the topic screen.
     */
    private var coverUrl: String? = null

    //待发布
    private var publishPending = false
    //是否正在上传
    private var uploading = false
    /**
     * Set when publish had to start a login, so onResume can tell the user that login is required.
     */
    private var waitingForLogin = false

    /**
     * Mirrors the view model's project once mPublishViewModel is first read; it is null before
     * that.
     */
    private var project: KtvProject? = null

    /**
     * Highest publish progress shown so far; lower values are dropped so the arc never moves
     * backwards.
     */
    private var lastProgress = 0

    /**
     * Cleared by the login callback so that onResume stops showing the login-required toast.
     */
    private var checkLoginOnResume = true

    // 话题相关参数
    private var topicTag = ""

    /**
     * Topic currently highlighted at the start of the description, or "" when none is.
     */
    private var appliedTopic = ""

    /**
     * Whether the highlight is still active; dimTopicText runs only while this is true.
     */
    private var topicApplied = true

    override fun onContentViewInit(inflater: LayoutInflater?, container: ViewGroup?,
            savedInstanceState: Bundle?): View {
        return inflaterView(inflater, R.layout.activity_publish, container)
    }

    override fun onContentViewCreated(content: View?) {
        super.onContentViewCreated(content)
        //初始化editText
        KeyboardUtil.showKeyboard(this@PublishActivity, findViewById(R.id.desc))

        // Must run before setupDuetView: it first touches mPublishViewModel, and the lazy init
        // fills in project, which setupDuetView reads for the record mode.
        observeViewModel()

        setupDuetView()
    }

    private fun setupDuetView() {
        // The type param selects the path; any value other than NORMAL's ordinal skips merging,
        // matching the isClose flag given to the view model.
        val type = params.getInt("type", PublishType.NORMAL.ordinal)
        //合唱打开
        findViewById<LinearLayout>(R.id.checkOpenDuetLayout).visibility = if (project?.recordMode
                == RecordMode.SOLO) View.VISIBLE else View.INVISIBLE
        // INVISIBLE rather than GONE keeps the duet row's space in the layout when the record mode
        // is not SOLO.
        if (type == PublishType.NORMAL.ordinal) {
            mPublishViewModel.startMerge()
        } else {
            //直接退出合并
            mPublishViewModel.skipMerge()
        }
    }

    /**
     * The factory only runs when no view model is kept for this activity; also() then copies the
     * view model's project back, so the field is correct after recreation too.
     */
    private val mPublishViewModel: PublishViewModel by lazy {
        ViewModelProviders.of(this@PublishActivity,
                object : ViewModelProvider.Factory {
                    override fun <T : ViewModel?> create(modelClass: Class<T>): T {
                        project = params.getSerializable("data") as KtvProject?
                        if (project == null) {
                            // With no serialized project in params, an empty KtvProject is used so
                            // the view model never receives null.
                            project = KtvProject()
                        }
                        val isClose = params.getInt("type", PublishType.NORMAL.ordinal) !=
                                PublishType.NORMAL.ordinal
                        return PublishViewModel(project as KtvProject, isClose,
                                params.getString("play_url", ""),
                                params.getString("wave_id", "")) as T
                    }
                }).get(PublishViewModel::class.java).also { project = it.project }
    }

    inner class MergeFailObserver : Observer<Boolean> {
        override fun onChanged(t: Boolean?) {
            // Any emission shows the dialog, whatever its value; confirming restarts the merge.
            showConfirmDialog("合成失败了,尴尬 (。·́︿·̀。)～", MergeFailRunnable())
        }

        inner class MergeFailRunnable : Runnable {
            override fun run() {
                //重新合并,即重走之前的一套流程
                mPublishViewModel.startMerge()
                // Cleared so that a later startCoverUpload is not treated as an upload already in
                // progress.
                uploading = false
            }
        }
    }

    private fun observeViewModel() {
        mPublishViewModel.projectData.observe(this@PublishActivity,
                Observer { value: KtvProject? ->
                    value?.songDetail?.let { showSongDetail(it) }
                            ?: kotlin.run {
                                // A missing song detail is reported both by toast and by an Error
                                // state, and the StateObserver then offers a retry.
                                ToastUtil.show("歌曲详情数据加载错误")
                                mPublishViewModel.updateState(StateLayout.State.Error)
                            }
                })

        mPublishViewModel.mergeCompleteData.observe(this@PublishActivity,
                Observer {
                    if (it == true) {
                        mPublishViewModel.finishMerge()
                    }
                })

        mPublishViewModel.progressData.observe(this@PublishActivity,
                Observer {
                    // Null counts as 0; values at or above 100 mean the merge is done.
                    val value = it ?: 0
                    //可以显示合成进度了
                    findViewById<LiveRoomArcProgressBar>(R.id.mergeProgress).setProgress(value)
                    if (value >= 100) {
                        //已经合成完成了
                        findViewById<LiveRoomArcProgressBar>(R.id.mergeProgress).visibility = View.GONE
                        findViewById<TextView>(R.id.mergeTip).visibility = View.GONE
                        if (publishPending) {
                            // Finishes a publish that was asked for before the merge ended;
                            // publish() runs its network and login checks again.
                            publish()
                            publishPending = false
                        }
                    }
                })

        mPublishViewModel.errorMessageData.observe(this@PublishActivity,
                Observer {
                    // Handles upload fallbacks keyed by the failing step: a failed "cover" upload
                    // is retried with the "first_frame" tag, and a failed "first_frame" goes
                    // straight to uploading the merged file.
                    val value = it ?: ""
                    when (value) {
                        "cover" -> mPublishViewModel.uploadCover(coverUrl ?: "", "first_frame")
                        "first_frame" -> {
                            // uploadAudio is chosen when uploadWorkTypeVideo() is true and
                            // uploadFile otherwise, both with the merged file path.
                            if (mPublishViewModel.project.recordDetail.uploadWorkTypeVideo()) {
                                mPublishViewModel.uploadAudio(
                                        project?.recordDetail?.mPaths?.mergedFilePath!!)
                            } else {
                                mPublishViewModel.uploadFile(
                                        project?.recordDetail?.mPaths?.mergedFilePath!!)
                            }
                        }
                    }
                })

        mPublishViewModel.publishPendingData().observe(this@PublishActivity,
                Observer<Boolean> { value ->
                    val result = value ?: false
                    if (result) {
                        // Splits the topic out of the description. For example, with topicTag
                        // "Summer" and text "#Summer hello", topic becomes "Summer" and content
                        // becomes "hello". replace removes every occurrence of "#Summer ".
                        findViewById<EditText>(R.id.desc).text.toString().let {
                            // 回填topicTag
                            val topic = if (it.contains("#$topicTag ")) topicTag else ""
                            // 去除话题tag
                            val content = if (it.contains("#$topicTag ")) it.replace(
                                    "#$topicTag ", "") else it
                            // The private and duet flags are read from the check boxes at this
                            // moment, not at the time the user tapped finish.
                            mPublishViewModel.publish(content.trim(), songId,
                                    findViewById<CheckBox>(R.id.checkPrivate).isChecked,
                                    findViewById<CheckBox>(R.id.checkOpenDuet).isChecked, topic)
                        }
                    }
                })

        mPublishViewModel.publishSuccessData.observe(this@PublishActivity,
                Observer<Boolean> { value: Boolean? ->
                    val result = value ?: false
                    // Reset on both outcomes so that a new publish attempt can start uploading.
                    uploading = false
                    if (result) {
                        // The progress observer caps at 98, so 100% is only ever shown here after
                        // success.
                        findViewById<TextView>(R.id.progress).text = "100%"
                        findViewById<LiveRoomArcProgressBar>(R.id.arcProgress).setProgress(100)
                        ToastUtil.show("上传成功，这个歌声很OK！")
                        UserTrack.pageClick("作品发布页", "点击发布", hashMapOf<String, Any>().apply {
                            putAll(buildTraceParams())
                            put("upload_time", mPublishViewModel.coverUploadDuration)
                            put("merge_time", mPublishViewModel.mergeDuration)
                        })
                        // 上传成功以后跳转到个人主页去
                        NavigatorBuilder.linkTo(
                                "expectopatronum://userDetailPage").withLong("targetId",
                                UserManager.getUser().userId.toLong()).navigate()
                        // After navigating to the current user's detail page this screen closes,
                        // so a second publish from it cannot happen.
                        finish()
                    }
                })
        mPublishViewModel.stateData.observe(this@PublishActivity,
                StateObserver())
        //公布进度
        mPublishViewModel.publishProgressData.observe(this@PublishActivity,
                Observer {
                    // Null counts as 0. Stale lower values are ignored, and anything from 98 up is
                    // clamped: 99 shows as 98.
                    var value = it ?: 0
                    if (value < lastProgress) {
                        return@Observer
                    }
                    if (value >= 98) {
                        value = 98
                    }
                    LogTracker.log("zhangsan", value.toString())
                    //仅显示进度
                    findViewById<LiveRoomArcProgressBar>(R.id.arcProgress).setProgress(value)
                    findViewById<TextView>(R.id.progress).text = value.toString() + "%"
                    // Only accepted values are saved, so later emissions are compared with the
                    // last value shown.
                    lastProgress = value
                })
        mPublishViewModel.mergeErrorData.observe(this@PublishActivity,
                MergeFailObserver())
    }

    /**
     * Fills the title, the song id and the cover state, and loads the same cover twice: once sized
     * to the screen and once at 72x106 dp for the small preview.
     */
    private fun showSongDetail(detail: KTVSongDetailResp) {
        findViewById<TextView>(R.id.songName).text = detail.title
        songId = detail.id
        coverUrl = detail.cover

        ImageConfig.ImageOptionsBuilder(DensityUtil.getScreenWidth(),
                DensityUtil.getScreenHeight()).build().also {
            ImageLoader.load(findViewById<RemoteImageView>(R.id.cover),
                    detail.cover, it)
        }

        ImageConfig.ImageOptionsBuilder(DensityUtil.dp2px(72F),
                DensityUtil.dp2px(106F)).build().also {
            ImageLoader.load(findViewById<RemoteImageView>(R.id.smallCover),
                    detail.cover, it)
        }
    }

    override fun isApplySkinBg(): Boolean {
        return false
    }

    override fun initUiModel(): Int {
        return 4
    }

    override fun initListener() {
        super.initListener()
        findViewById<TextView>(R.id.finish).setOnClickListener(this)
        findViewById<ImageView>(R.id.back).setOnClickListener(this)
        // A click on the root view hides the keyboard, and a click on the description shows it
        // again.
        findViewById<WhaleFixedConstrainLayout>(R.id.rootView).setOnClickListener(
                this)
        findViewById<EditText>(R.id.desc).setOnClickListener(this)
        //点击私密发布
        findViewById<LinearLayout>(R.id.checkPrivateLayout).setOnClickListener(this)
        //点击合唱
        findViewById<LinearLayout>(R.id.checkOpenDuetLayout).setOnClickListener(this)
        //点击话题
        findViewById<LinearLayout>(R.id.topicLayout).setOnClickListener(this)
        findViewById<EditText>(R.id.desc).addTextChangedListener(object : TextWatcher {
            // Each edit checks whether the "#topic " prefix is broken and, if so, dims the whole
            // text once.
            override fun afterTextChanged(s: Editable?) {
                val input = s?.toString() ?: ""
                if (shouldClearTopic(input)) {
                    dimTopicText()
                }
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int,
                    after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

        })
    }

    /**
     * True when the text is shorter than the applied topic, no longer contains "#topic ", or no
     * topic is applied. For example, with appliedTopic "Summer", the text "#Summe" fails the
     * contains check and returns true.
     */
    private fun shouldClearTopic(s: String): Boolean {
        return s.length < appliedTopic.length || !s.contains("#$appliedTopic ") || !topicApplied
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.finish -> {
                //开始发布
                mPublishViewModel.stateData.setValue(StateLayout.State.Loading)
                publish()
            }
            // Goes to the superclass's onBackPressed directly, skipping any override in this
            // class.
            R.id.back -> super.onBackPressed()
            R.id.rootView -> KeyboardUtil.hideKeyboard(this@PublishActivity,
                    findViewById(R.id.desc))
            R.id.desc -> KeyboardUtil.showKeyboard(this@PublishActivity,
                    findViewById(R.id.desc))
            R.id.checkPrivateLayout -> {
                // Toggles the private box; the tracking event records the new state.
                findViewById<CheckBox>(R.id.checkPrivate).isChecked =
                        !findViewById<CheckBox>(
                                R.id.checkPrivate).isChecked
                UserTrack.pageClick("作品发布页",
                        "点击私密发布",
                        hashMapOf<String, Any>().let {
                            it.putAll(buildTraceParams())
                            it.put("state",
                                    findViewById<CheckBox>(
                                            R.id.checkPrivate).isChecked)
                            it
                        })
                //一旦选中了私密，就应该把合唱关闭！
                if (findViewById<CheckBox>(
                                R.id.checkPrivate).isChecked) {
                    // Private and duet exclude each other, so turning private on also clears duet.
                    findViewById<CheckBox>(
                            R.id.checkOpenDuet).isChecked = false
                }
            }
            R.id.checkOpenDuetLayout -> {
                // While private is checked, taps on the duet row keep duet off and show a toast.
                if (findViewById<CheckBox>(R.id.checkPrivate).isChecked) {
                    findViewById<CheckBox>(R.id.checkOpenDuet).isChecked = false
                    ToastUtil.show("隐私发布不能合唱")
                } else {
                    //合唱打开点击
                    findViewById<CheckBox>(R.id.checkOpenDuet).isChecked = !findViewById<CheckBox>(
                            R.id.checkOpenDuet).isChecked
                    UserTrack.pageClick("作品发布页",
                            "点击合唱开关",
                            hashMapOf<String, String>().let {
                                it.put("isOpen",
                                        if (findViewById<CheckBox>(
                                                        R.id.checkOpenDuet).isChecked) "开启"
                                        else "关闭")
                                it
                            })
                }
            }
            R.id.topicLayout -> {
                // The current topic is passed to the picker only when the description still has
                // the "#tag " prefix and is longer than the tag; otherwise "" is passed.
                val content = findViewById<EditText>(R.id.desc).text.let {
                    if (topicTag.length < it.length && it.contains("#$topicTag ")) topicTag else ""
                }
                NavigatorBuilder.linkTo("expectopatronum://topic_select").withLong("song_id",
                        project?.songDetail?.id).withString("key_cover",
                        coverUrl).withString("key_content",
                        content).navigateForResult(REQUEST_CODE_TOPIC, this).navigate()
            }
        }
    }

    /**
     * Hides the keyboard, then either fails on no network, uploads directly when logged in, or
     * asks for login and uploads in its callback.
     */
    private fun publish() {
        KeyboardUtil.hideKeyboard(this@PublishActivity, findViewById(R.id.desc))
        if (StreamConfig.isNetworkUnavailable()) {
            ToastUtil.show("没有网络呃，发布失败了~")
            // Resetting to INIT clears the loading overlay set by the finish click.
            mPublishViewModel.stateData.setValue(StateLayout.State.INIT)
        } else if (UserManager2.getInstance().isLogined) {
            startCoverUpload()
        } else {
            waitingForLogin = true
            // The callback clears checkLoginOnResume before uploading, so onResume no longer shows
            // the login toast.
            UserManager2.getInstance().login(this) {
                MainHandler.handler.run {
                    checkLoginOnResume = false
                    startCoverUpload()
                }
            }
        }
    }

    private fun startCoverUpload() {
        KeyboardUtil.hideKeyboard(this, findViewById(R.id.desc))
        // 如果合成完成并且没有在上传,则开始上传
        val hasMerged = mPublishViewModel.progressData.value ?: 0 >= 100
        // Merged but an upload is already running: only mark pending and do not start a second
        // upload.
        if (hasMerged && uploading) {
            publishPending = true
            return
        }

        if (hasMerged) {
            uploading = true
            // With no cover URL, uploading is still set to true but no upload call is made.
            coverUrl?.let {
                mPublishViewModel.uploadCover(it, "cover")
            }
            publishPending = false
        } else {
            // 如果接下来要发布,那么需要标记发布等待
            publishPending = true
        }
    }

    override fun onResume() {
        super.onResume()
        // Shows the toast when the user comes back while a login was requested and its callback
        // has not yet run.
        if (checkLoginOnResume && waitingForLogin) {
            mPublishViewModel.stateData.postValue(StateLayout.State.INIT)
            ToastUtil.show("登录以后才能发布哦")
        }
    }

    inner class StateObserver : Observer<StateLayout.State> {
        inner class RestartUploadRunnable : Runnable {
            override fun run() {
                // Resets the progress floor so the new attempt's low values are shown, and marks
                // publish as pending so the finished merge publishes again.
                lastProgress = 0
                publishPending = true
                mPublishViewModel.stateData.setValue(StateLayout.State.Loading)
                //公布进度
                findViewById<TextView>(R.id.progress).text = "0%"
                //从头开始
                mPublishViewModel.startMerge()
            }
        }

        override fun onChanged(t: StateLayout.State?) {
            t?.apply {
                // Loading replaces the merge indicators with the full loading overlay.
                if (t == StateLayout.State.Loading) {
                    //loading合并进度条
                    findViewById<LiveRoomArcProgressBar>(R.id.mergeProgress).visibility = View.GONE
                    findViewById<TextView>(R.id.mergeTip).visibility = View.GONE
                    findViewById<FrameLayout>(R.id.loadingLayout).visibility = View.VISIBLE
                } else {
                    findViewById<FrameLayout>(R.id.loadingLayout).visibility = View.GONE
                    if (t == StateLayout.State.Error) {
                        // Clears uploading so the retry offered by the dialog can start a fresh
                        // upload.
                        uploading = false
                        showConfirmDialog("发布失败了，尴尬 (。·́︿·̀。)～",
                                RestartUploadRunnable())
                    }
                }
            }
        }
    }

    private fun showConfirmDialog(tip: String, runnable: Runnable) {
        WhaleConfirmDialog.newInstance(tip, null, false, "确认", "取消").apply {
            setOnDialogListener(DialogClickListener(this, runnable))
        }.also {
            // The dialog is shown on whatever activity is on top, as reported by JumperManager.
            DialogUtil.showDialog(it, JumperManager.getInstance().getTopActivity(), "clickPublish error", false)
        }
    }

    /**
     * Confirming runs the given runnable before dismissing the dialog; cancelling only dismisses
     * it.
     */
    class DialogClickListener constructor(private val dialog: WhaleConfirmDialog,
            private val positiveRunnable: Runnable?) : WhaleConfirmDialog.OnDialogClickListenr {

        override fun onCancel() {
            dialog.dismiss()
        }

        override fun onOtherClick(id: Int) {

        }

        override fun onOk() {
            positiveRunnable?.run()
            dialog.dismiss()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Because both constants are 1, this runs when resultCode is 1 and an intent is returned.
        if (resultCode == RESULT_CODE_TOPIC && resultCode == REQUEST_CODE_TOPIC && data != null) {
            data.extras?.let {
                topicTag = it.getString("key_content")
                // An empty tag, or the same tag as the one already applied, leaves the text
                // unchanged.
                if (!TextUtils.isEmpty(topicTag) && appliedTopic != topicTag) {
                    val input = findViewById<EditText>(R.id.desc).text.toString()
                    // Removes the old "#topic " and puts the new one in front. For example, "#Old
                    // hi" with new tag "New" becomes "#New hi".
                    val result = input.replace("#$appliedTopic ", "")
                    findViewById<EditText>(R.id.desc).setText("#$topicTag $result")
                    applyTopicSpan()
                }
            }
        }
    }

    private fun applyTopicSpan() {
        // Colours only the "#tag " prefix. For "New" the length is 5, so characters 0 to 4 are
        // spanned.
        val length = "#$topicTag ".length
        val span = SpannableString(findViewById<EditText>(R.id.desc).text.toString())
        span.setSpan(ForegroundColorSpan(Color.parseColor("#966EFF")),
                0, length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        findViewById<EditText>(R.id.desc).setText(span)
        // setText moves the cursor, so it is placed back at the end of the text.
        findViewById<EditText>(R.id.desc).setSelection(span.length)
        // These flags are set after setText, so the TextWatcher calls fired by setText still
        // compare against the previous topic.
        topicApplied = true
        appliedTopic = topicTag
    }

    /**
     * Guarded by topicApplied, so the setText inside it does not re-enter when the TextWatcher
     * fires again.
     */
    private fun dimTopicText() {
        if (topicApplied) {
            topicApplied = false
            val input = findViewById<EditText>(R.id.desc).text.toString()
            val span = SpannableString(input)
            span.setSpan(ForegroundColorSpan(Color.parseColor("#99FFFFFF")),
                    0, input.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            // The cursor is saved before setText and restored after it, so typing continues at the
            // same place.
            val selection = findViewById<EditText>(R.id.desc).selectionStart
            findViewById<EditText>(R.id.desc).setText(span)
            findViewById<EditText>(R.id.desc).setSelection(selection)
            findViewById<EditText>(R.id.desc).setTextColor(Color.parseColor("#99FFFFFF"))
            appliedTopic = ""
        }
    }

    private fun buildTraceParams(): MutableMap<String, String> {
        // Tracking fields from the project. A missing song detail gives the string "null" as the
        // song_id.
        return mutableMapOf<String, String>().apply {
            put("trace_id", mPublishViewModel.project.mTraceId)
            put("bucket", mPublishViewModel.project.mBucket)
            put("refer", mPublishViewModel.project.mRefer)
            put("song_id", mPublishViewModel.project.songDetail?.id.toString())
        }
    }

    override fun getPageName(): Pair<String, String> {
        return PageNameRegistry.NodeB.WHALE_PUBLISH
    }

    override fun getPageProperties(): MutableMap<String, String> {
        // Each call returns a new map built from the project's current values.
        return buildTraceParams()
    }

    override fun dispatchKeyEvent(event: KeyEvent?): Boolean {
        // For delete key events, the check runs after the default handling has edited the text. It
        // clears only appliedTopic and leaves topicApplied as it is.
        return if (event?.keyCode == KeyEvent.KEYCODE_DEL) {
            super.dispatchKeyEvent(event).apply {
                val input = findViewById<EditText>(R.id.desc).text.toString()
                if (shouldClearTopic(input)) {
                    appliedTopic = ""
                }
            }
        } else {
            super.dispatchKeyEvent(event)
        }
    }
}
