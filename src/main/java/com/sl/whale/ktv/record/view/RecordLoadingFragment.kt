/*
 * Runs the screen shown before recording. It restores the record mode from the fragment arguments,
 * plays a headphone hint animation, and mirrors loading progress, uploader and song title into
 * text views. Both view models are scoped to the hosting activity. The loading view model's
 * LiveData outputs (step status, lyric, origin, background, accompaniment and wav paths) are
 * copied into the shared record view model as they arrive. onContentViewCreated fixes the order:
 * mode restore, view binding, then observer registration.
 */
package com.sl.whale.ktv.record.view

import android.animation.Animator
import android.annotation.SuppressLint
import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModelProviders
import android.os.Bundle
import android.support.constraint.ConstraintLayout
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.airbnb.lottie.LottieAnimationView
import com.sl.whale.WhaleViewIds
import com.sl.whale.base.WhaleUiFragment
import com.sl.whale.ktv.record.base.RecordBaseViewModel
import com.sl.whale.ktv.record.duet.viewmodel.DuetRecordViewModel
import com.sl.whale.ktv.record.solo.viewmodel.SoloRecordViewModel
import com.sl.whale.ktv.record.status.RecordMode
import com.sl.whale.ktv.record.viewmodel.RecordLoadingViewModel
import com.sl.whale.R
import com.selvanix.music.util.AppStateUtil
import com.selvanix.music.util.ToastUtil

/**
 * 录制前的加载页面：显示耳机提示、伴奏加载进度，并把下载好的资源路径交给录制页
 */
class RecordLoadingFragment : WhaleUiFragment() {

    private lateinit var mCheckHeadPhonePluginAnimView: LottieAnimationView

    private lateinit var mProgressTextView: TextView

    private lateinit var mLoadingTipTextView: TextView

    private lateinit var mUploaderTextView: TextView

    private lateinit var mSongName: TextView

    /**
     * Activity-scoped, so it holds the same state as any other screen of the same activity that
     * asks for it.
     */
    private val mRecordLoadingViewModel by lazy {
        ViewModelProviders.of(activity).get(RecordLoadingViewModel::class.java)
    }

    /**
     * Chosen once, on first access, from recordMode: DUET gets the duet view model, while SOLO and
     * CHORUS both get the solo one. Its first access is in initObserver, after restoreRecordMode,
     * so the choice sees the restored mode.
     */
    private val mRecordViewModel: RecordBaseViewModel by lazy {
        when (mRecordLoadingViewModel.recordMode) {
            RecordMode.DUET -> ViewModelProviders.of(activity).get(DuetRecordViewModel::class.java)
            else -> ViewModelProviders.of(activity).get(SoloRecordViewModel::class.java)
        }
    }

    override fun initUiModel(): Int {
        return 4
    }

    override fun onContentViewInit(inflater: LayoutInflater?, viewGroup: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater!!.inflate(R.layout.whale_fragment_record_loading, viewGroup, false)
    }

    override fun onContentViewCreated(view: View?) {
        super.onContentViewCreated(view)
        view ?: return
        // Must run before initObserver, because the lazy mRecordViewModel reads the mode set here
        // and cannot change it afterwards.
        mRecordLoadingViewModel.restoreRecordMode(arguments)
        assignView(view)

        // 独唱模式下内容需避开状态栏
        if (mRecordLoadingViewModel.recordMode == RecordMode.SOLO) {
            // Only solo mode pads the content layout by the status bar height.
            val layoutContent = this.view!!.findViewById<ConstraintLayout>(WhaleViewIds.ViewIds.layout_content)
            setStatusBarPadding(layoutContent)
        }

        initObserver()
    }

    private fun assignView(view: View) {
        mCheckHeadPhonePluginAnimView = view.findViewById(R.id.check_earphone_anim_view)
        mProgressTextView = view.findViewById(R.id.loading_progress_text)
        mLoadingTipTextView = view.findViewById(R.id.loading_tip)
        mUploaderTextView = view.findViewById(R.id.uploader_name)
        mSongName = view.findViewById(R.id.song_name)

        // Shows the current headphone state at once. With no value yet it falls back to the
        // not-plugged-in animation, which the readyFlag observer replaces later.
        showHeadPhonePluginAnimView(mRecordLoadingViewModel.readyFlag.value ?: false)
    }

    /**
     * Picks a matching asset folder, animation config and tip text for plugged in or not, then
     * shows the view and restarts the animation.
     */
    private fun showHeadPhonePluginAnimView(headPhonePlugin: Boolean) {
        if (headPhonePlugin) {
            mCheckHeadPhonePluginAnimView.imageAssetsFolder = "anim/whale_loading_headphone_plugin/images/"
            mCheckHeadPhonePluginAnimView.setAnimation("anim/whale_loading_headphone_plugin/config.json")
            mLoadingTipTextView.text = getText(R.string.whale_loading_earphone_tip)
        } else {

            mCheckHeadPhonePluginAnimView.imageAssetsFolder = "anim/whale_loading_headphone_not_plugin/images/"
            mCheckHeadPhonePluginAnimView.setAnimation("anim/whale_loading_headphone_not_plugin/config.json")
            mLoadingTipTextView.text = getText(R.string.whale_loading_no_earphone_tip)
        }
        mCheckHeadPhonePluginAnimView.visibility = View.VISIBLE
        mCheckHeadPhonePluginAnimView.playAnimation()
        // Clearing before adding keeps repeated calls from stacking listeners, so only one no-op
        // listener stays attached.
        mCheckHeadPhonePluginAnimView.removeAllAnimatorListeners()
        mCheckHeadPhonePluginAnimView.addAnimatorListener(EmptyAnimatorListener())
    }


    @SuppressLint("SetTextI18n")
    private fun initObserver() {
        // LiveData delivers its latest value when the fragment becomes active, so this may repeat
        // the setup already done in assignView.
        mRecordLoadingViewModel.readyFlag.observe(this, Observer {
            it?.let {
                showHeadPhonePluginAnimView(it)
            }
        })
        mRecordLoadingViewModel.progress.observe(this, Observer {
            it?.let {
                mProgressTextView.text = getString(R.string.whale_accompany_loading, it)
            }
        })
        mRecordLoadingViewModel.extraPath.observe(this, Observer {
            it?.let {
                mUploaderTextView.text = getString(R.string.whale_accompany_material_from, it)
            }
        })

        // Forwards each loading step to the record view model, which drives the recording screen's
        // state.
        mRecordLoadingViewModel.status.observe(this, Observer {
            it?.let {
                mRecordViewModel.postStep(it)
            }
        })

        mRecordLoadingViewModel.lyricPath.observe(this, Observer {
            it?.let {
                // Uses songDetailData with !!, so song details must be loaded before a lyric path
                // is posted. The lyric start line is passed as an Int.
                mRecordViewModel.loadLyric(it, mRecordViewModel.songDetailData.value!!.lyricStartline.toInt())
            }
        })

        mRecordLoadingViewModel.originPath.observe(this, Observer {
            it?.let {
                // The wavPath observer writes the same field, so the project keeps whichever of
                // the two values arrives last.
                mRecordViewModel.project.recordDetail.mPaths.originPath = it
            }
        })

        mRecordLoadingViewModel.bkgPath.observe(this, Observer {
            it?.let {
                mRecordViewModel.project.recordDetail.mPaths.bkgMoviePath = it
                // An empty background path is still stored but is taken as a failed material
                // download. The toast appears only when AppStateUtil allows toasts.
                if (it.isEmpty() && AppStateUtil.canShowToast()) {
                    ToastUtil.show("素材下载失败")
                }
            }
        })

        mRecordLoadingViewModel.accompanyPath.observe(this, Observer {
            it?.let {
                mRecordViewModel.project.recordDetail.mPaths.accompanyPath = it
            }
        })

        // Unlike the other observers, a null value passes through here and clears the title.
        mRecordViewModel.songDetailData.observe(this, Observer {
            mSongName.text = it?.title
        })

        mRecordLoadingViewModel.wavPath.observe(this, Observer {
            it?.let {
                (mRecordViewModel).project.recordDetail.mPaths.originPath = it
            }
        })

    }

    /**
     * Does nothing on any animation event.
     */
    class EmptyAnimatorListener : Animator.AnimatorListener {
        override fun onAnimationRepeat(animation: Animator?) {

        }

        override fun onAnimationEnd(animation: Animator?) {
        }

        override fun onAnimationCancel(animation: Animator?) {
        }

        override fun onAnimationStart(animation: Animator?) {
        }

    }

}
