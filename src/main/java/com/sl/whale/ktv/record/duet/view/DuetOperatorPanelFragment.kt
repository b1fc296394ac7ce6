/*
 * Shows a three-button duet panel for choosing who sings: the other singer, the user, or both
 * together. Taps send the chosen DuetMode and a tracking event to a RecordDuetViewModel taken from
 * the host activity. The panel restyles only when the mode stream returned by tryStartRecording()
 * emits a value; it does not restyle directly on a tap. For each emitted mode, the matching icon
 * gets its active drawable, its text image is fully opaque and its Lottie animation plays. The
 * other two icons get their normal drawables, their text is dimmed to 0.3 and their animations are
 * hidden and paused.
 */
package com.sl.whale.ktv.record.duet.view

import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModelProviders
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import com.airbnb.lottie.LottieAnimationView
import com.sl.whale.R
import com.sl.whale.WhaleViewIds
import com.sl.whale.base.WhaleUiFragment
import com.sl.whale.ktv.record.duet.viewmodel.RecordDuetViewModel
import com.sl.whale.ktv.record.status.DuetMode
import com.sl.whale.ktv.record.status.DuetMode.AnotherSing
import com.sl.whale.ktv.record.status.DuetMode.MySelfSing
import com.sl.whale.ktv.record.status.DuetMode.TogetherSing

class DuetOperatorPanelFragment : WhaleUiFragment() {

    /**
     * The view model is scoped to the activity, so other fragments of the same activity get this
     * same instance. Being lazy, it must first be read after the fragment is attached, while
     * activity is non-null.
     */
    private val mDuetViewModel: RecordDuetViewModel by lazy {
        ViewModelProviders.of(activity)
            .get(RecordDuetViewModel::class.java)
    }

    /**
     * Each mode has three views: a clickable icon, a text image and an animation. All are lateinit
     * and set only in assignView, so reading any of them earlier throws.
     */
    private lateinit var mImageAnotherSing: ImageView
    private lateinit var mImageTextAnotherSing: ImageView
    private lateinit var mAnimationAnotherSing: LottieAnimationView

    private lateinit var mImageMyselfSing: ImageView
    private lateinit var mImageTextMyselfSing: ImageView
    private lateinit var mAnimationMyselfSing: LottieAnimationView

    private lateinit var mImageTogetherSing: ImageView
    private lateinit var mImageTextTogetherSing: ImageView
    private lateinit var mAnimationTogetherSing: LottieAnimationView

    override fun initUiModel(): Int = 0

    override fun onContentViewInit(
        inflater: LayoutInflater?,
        viewGroup: ViewGroup?,
        savedInstanceState: Bundle?
    ): View = inflater!!.inflate(R.layout.whale_fragment_duet_operator_panel, viewGroup, false)

    /**
     * The order matters: assignView must fill the lateinit fields before the observer callback or
     * the click listeners can touch them.
     */
    override fun onContentViewCreated(view: View?) {
        super.onContentViewCreated(view)
        assignView()
        // Sets the starting selection to the other singer before observing, so the first styling
        // reflects that default.
        changeDuetMode(AnotherSing)
        registerObserver()
    }

    private fun assignView() {
        //资源view
        mImageAnotherSing = view.findViewById(WhaleViewIds.id.image_another_sing)
        mImageTextAnotherSing = view.findViewById(WhaleViewIds.id.image_text_another_sing)
        mAnimationAnotherSing = view.findViewById(WhaleViewIds.id.lottie_another_sing_animation)
        mImageMyselfSing = view.findViewById(WhaleViewIds.id.image_myself_sing)
        mImageTextMyselfSing = view.findViewById(WhaleViewIds.id.image_text_myself_sing)
        mAnimationMyselfSing = view.findViewById(WhaleViewIds.id.lottie_myself_sing_animation)
        mImageTogetherSing = view.findViewById(WhaleViewIds.id.image_together_sing)
        mImageTextTogetherSing = view.findViewById(WhaleViewIds.id.image_text_together_sing)
        mAnimationTogetherSing = view.findViewById(WhaleViewIds.id.lottie_together_sing_animation)
    }

    /**
     * The listeners use the fields set in assignView, so this must run after onContentViewCreated
     * has assigned them.
     */
    override fun initListener() {
        mImageAnotherSing.setOnClickListener {
            mDuetViewModel.trackEvent("点击他唱")
            changeDuetMode(AnotherSing)
        }
        mImageMyselfSing.setOnClickListener {
            mDuetViewModel.trackEvent("点击我唱")
            changeDuetMode(MySelfSing)
        }
        mImageTogetherSing.setOnClickListener {
            mDuetViewModel.trackEvent("点击合唱")
            changeDuetMode(TogetherSing)
        }
    }

    /**
     * Only forwards the mode to the view model; the panel's look changes only in the observer in
     * registerObserver.
     */
    private fun changeDuetMode(duetMode: DuetMode) {
        mDuetViewModel.setDuetMode(duetMode)
    }

    private fun registerObserver() {
        // The observer is tied to this fragment's lifecycle. Each branch passes the selected
        // mode's text and animation views first, then the two unselected pairs, to
        // changeOperatorViewStatus.
        mDuetViewModel.tryStartRecording().observe(this, Observer {
            when (it) {
                AnotherSing -> {
                    mImageAnotherSing.setImageResource(R.drawable.whale_icon_another_sing)
                    mImageMyselfSing.setImageResource(R.drawable.whale_icon_i_sing_normal)
                    mImageTogetherSing.setImageResource(R.drawable.whale_icon_together_sing_normal)

                    changeOperatorViewStatus(
                        mImageTextAnotherSing, mAnimationAnotherSing,
                        mImageTextMyselfSing, mAnimationMyselfSing,
                        mImageTextTogetherSing, mAnimationTogetherSing
                    )
                }
                MySelfSing -> {
                    mImageMyselfSing.setImageResource(R.drawable.whale_icon_i_sing)
                    mImageAnotherSing.setImageResource(R.drawable.whale_icon_another_sing_normal)
                    mImageTogetherSing.setImageResource(R.drawable.whale_icon_together_sing_normal)

                    changeOperatorViewStatus(
                        mImageTextMyselfSing, mAnimationMyselfSing,
                        mImageTextAnotherSing, mAnimationAnotherSing,
                        mImageTextTogetherSing, mAnimationTogetherSing
                    )
                }
                TogetherSing -> {
                    mImageTogetherSing.setImageResource(R.drawable.whale_icon_together_sing)
                    mImageMyselfSing.setImageResource(R.drawable.whale_icon_i_sing_normal)
                    mImageAnotherSing.setImageResource(R.drawable.whale_icon_another_sing_normal)
                    changeOperatorViewStatus(
                        mImageTextTogetherSing, mAnimationTogetherSing,
                        mImageTextAnotherSing, mAnimationAnotherSing,
                        mImageTextMyselfSing, mAnimationMyselfSing
                    )
                }
                // A null mode leaves every view exactly as it was.
                null -> {}
            }
        })
    }

    /**
     * Applies one selection. For example, with MySelfSing the myself text has alpha 1.0 and its
     * animation resumes. The another-sing and together-sing text images drop to 0.3 and their
     * animations stop.
     */
    private fun changeOperatorViewStatus(
        selectTextView: View,
        selectAnimationView: LottieAnimationView,
        unSelectTextViewOne: View,
        unSelectAnimationViewOne: LottieAnimationView,
        unSelectTextViewTwo: View,
        unSelectAnimationViewTwo: LottieAnimationView
    ) {
        selectTextView.alpha = 1.0f
        selectAnimationView.visibility = View.VISIBLE
        // resumeAnimation continues from the paused frame instead of restarting.
        selectAnimationView.resumeAnimation()

        unSelectTextViewOne.alpha = 0.3f
        // INVISIBLE rather than GONE keeps each animation's layout space, so switching modes does
        // not shift the other views.
        unSelectAnimationViewOne.visibility = View.INVISIBLE
        unSelectAnimationViewOne.pauseAnimation()

        unSelectTextViewTwo.alpha = 0.3f
        unSelectAnimationViewTwo.visibility = View.INVISIBLE
        unSelectAnimationViewTwo.pauseAnimation()
    }
}
