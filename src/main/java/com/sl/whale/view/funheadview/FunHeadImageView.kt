/*
 * Draws an avatar frame: a remote head image over a frame-animated background. play() starts the
 * background frames and an endlessly looping swing of the whole view, and stop() cancels them.
 * playIn() grows the view toward the 60dp size and playOut() shrinks it to the 45dp size. On every
 * frame of that size animation, resetItemHeight resizes the view and both children and scales the
 * image padding. The shared AnimatorStateListener shows the background when a play-in starts and
 * hides it when a play-out ends.
 */
package com.sl.whale.view.funheadview

import android.animation.Animator
import android.animation.Keyframe
import android.animation.ObjectAnimator
import android.animation.PropertyValuesHolder
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.drawable.AnimationDrawable
import android.net.Uri
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.LinearInterpolator
import android.widget.FrameLayout
import android.widget.ImageView
import com.sl.whale.R
import com.selvanix.music.image.view.RemoteImageView
import com.selvanix.music.util.DensityUtil

class FunHeadImageView : FrameLayout {

    companion object {
        /**
         * 单位是DP
         */
        private val ITEM_MIN_WIDE_HIGH = DensityUtil.dp(45f)
        private val ITEM_MAX_WIDE_HIGH = DensityUtil.dp(60f)

        private val ITEM_IMAGE_PADDING = DensityUtil.dp(10f)

        /**
         * 动画方式
         */
        const val PLAYTYPE_PLAY_IN = 0x01
        const val PLAYTYPE_PLAY_OUT = 0x02

        /**
         * 动画时间
         */
        const val DURATION_SWITCH = 300L

        const val DURATION_FULL = 2500L

        /**
         * 摇摆角度
         */
        const val ITEM_MAX_ANGLE = 10f
        const val ITEM_MIN_ANGLE = -10f


        /**
         * Returns the collapsed side length, the same size that playOut shrinks the view to.
         */
        fun getItemMinWideHigh(): Float {
            return ITEM_MIN_WIDE_HIGH
        }
    }

    /**
     * Inflates the layout into this frame and takes the background AnimationDrawable, so image_bg
     * must have one or the cast throws. It then builds the swing animator. The other two
     * constructors repeat these same steps.
     */
    constructor(context: Context) : super(context) {
        LayoutInflater.from(getContext()).inflate(R.layout.whale_view_fun_head_image, this).apply {
            mBgImageView = findViewById(R.id.image_bg)
            mHeadImageView = findViewById(R.id.image_head)
            mBgAnimator = mBgImageView.background as AnimationDrawable

            mHeadImageView.setPadding(ITEM_IMAGE_PADDING.toInt(), ITEM_IMAGE_PADDING.toInt(), ITEM_IMAGE_PADDING.toInt(), ITEM_IMAGE_PADDING.toInt())

            // 摇摆
            val frame1 = Keyframe.ofFloat(0f, 0f)                 // 原型
            val frame2 = Keyframe.ofFloat(0.25f, ITEM_MAX_ANGLE)   // 右边
            val frame3 = Keyframe.ofFloat(0.5f, 0f)               // 原型
            val frame4 = Keyframe.ofFloat(0.75f, ITEM_MIN_ANGLE)   // 左边
            val frame5 = Keyframe.ofFloat(1f, 0f)           // 原型

            // The background stays hidden until a play-in animation starts.
            mBgImageView.visibility = View.INVISIBLE
            // The view returned by inflate is this frame itself, so "Rotation" drives setRotation
            // on the whole FunHeadImageView, background and head together.
            mFullAnimator = ObjectAnimator.ofPropertyValuesHolder(
                    this,
                    PropertyValuesHolder.ofKeyframe(
                            "Rotation",
                            frame1,
                            frame2,
                            frame3,
                            frame4,
                            frame5))
            mFullAnimator.duration = DURATION_FULL
            mFullAnimator.interpolator = LinearInterpolator()
            // Because it repeats forever, only stop() ends the swing.
            mFullAnimator.repeatCount = ValueAnimator.INFINITE
        }
    }

    constructor(context: Context, attributeSet: AttributeSet) : super(context, attributeSet) {
        LayoutInflater.from(getContext()).inflate(R.layout.whale_view_fun_head_image, this).apply {
            mBgImageView = findViewById(R.id.image_bg)
            mHeadImageView = findViewById(R.id.image_head)
            mBgAnimator = mBgImageView.background as AnimationDrawable


            mHeadImageView.setPadding(ITEM_IMAGE_PADDING.toInt(), ITEM_IMAGE_PADDING.toInt(), ITEM_IMAGE_PADDING.toInt(), ITEM_IMAGE_PADDING.toInt())
            // 摇摆
            val frame1 = Keyframe.ofFloat(0f, 0f)                 // 原型
            val frame2 = Keyframe.ofFloat(0.25f, ITEM_MAX_ANGLE)   // 右边
            val frame3 = Keyframe.ofFloat(0.5f, 0f)               // 原型
            val frame4 = Keyframe.ofFloat(0.75f, ITEM_MIN_ANGLE)   // 左边
            val frame5 = Keyframe.ofFloat(1f, 0f)           // 原型

            mBgImageView.visibility = View.INVISIBLE
            mFullAnimator = ObjectAnimator.ofPropertyValuesHolder(
                    this,
                    PropertyValuesHolder.ofKeyframe(
                            "Rotation",
                            frame1,
                            frame2,
                            frame3,
                            frame4,
                            frame5))
            mFullAnimator.duration = DURATION_FULL
            mFullAnimator.interpolator = LinearInterpolator()
            mFullAnimator.repeatCount = ValueAnimator.INFINITE
        }

    }

    constructor(context: Context, attributeSet: AttributeSet, defStyleAttr: Int) : super(context, attributeSet, defStyleAttr) {
        LayoutInflater.from(getContext()).inflate(R.layout.whale_view_fun_head_image, this).apply {
            mBgImageView = findViewById(R.id.image_bg)
            mHeadImageView = findViewById(R.id.image_head)
            mBgAnimator = mBgImageView.background as AnimationDrawable

            mHeadImageView.setPadding(ITEM_IMAGE_PADDING.toInt(), ITEM_IMAGE_PADDING.toInt(), ITEM_IMAGE_PADDING.toInt(), ITEM_IMAGE_PADDING.toInt())
            // 摇摆
            val frame1 = Keyframe.ofFloat(0f, 0f)                 // 原型
            val frame2 = Keyframe.ofFloat(0.25f, ITEM_MAX_ANGLE)   // 右边
            val frame3 = Keyframe.ofFloat(0.5f, 0f)               // 原型
            val frame4 = Keyframe.ofFloat(0.75f, ITEM_MIN_ANGLE)   // 左边
            val frame5 = Keyframe.ofFloat(1f, 0f)           // 原型

            mBgImageView.visibility = View.INVISIBLE
            mFullAnimator = ObjectAnimator.ofPropertyValuesHolder(
                    this,
                    PropertyValuesHolder.ofKeyframe(
                            "Rotation",
                            frame1,
                            frame2,
                            frame3,
                            frame4,
                            frame5))
            mFullAnimator.duration = DURATION_FULL
            mFullAnimator.interpolator = LinearInterpolator()
            mFullAnimator.repeatCount = ValueAnimator.INFINITE
        }
    }


    private var mFloatAnimatorMaxValue = ITEM_MAX_WIDE_HIGH
    private var mFloatAnimatorMinValue = ITEM_MIN_WIDE_HIGH
    /**
     * Holds the last animated size, so a playIn or playOut that interrupts the other starts from
     * the current size instead of jumping.
     */
    private var mStartValue = mFloatAnimatorMinValue

    /**
     * Stays -1 until the first playIn or playOut, so the state listener does nothing before then.
     */
    private var playType = -1
    private var mSwitchAnimator: ValueAnimator? = null

    private var mSwitchAnimatorUpdateListener: ValueAnimator.AnimatorUpdateListener = SizeUpdateListener()
    private var mSwitchAnimatorListener: Animator.AnimatorListener = AnimatorStateListener()

    private lateinit var mBgImageView: ImageView
    private lateinit var mHeadImageView: RemoteImageView

    private lateinit var mBgAnimator: AnimationDrawable
    private lateinit var mFullAnimator: ObjectAnimator


    /**
     * Needs layoutParams to be set already, that is, the view must be in a parent. The outer view
     * is kept square from newWidth, and newHeight only sizes the two children. Padding grows in
     * proportion to size: at 45dp the extra is 0 and padding is 10dp; at 60dp, wideHigh is 15dp,
     * the extra is 10/45·15 ≈ 3.33dp and padding is about 13.33dp.
     */
    fun resetItemHeight(newWidth: Int, newHeight: Int) {
        val params = layoutParams

        val wideHigh = newWidth - ITEM_MIN_WIDE_HIGH
        val paddingWideHigh = ITEM_IMAGE_PADDING / ITEM_MIN_WIDE_HIGH * wideHigh

        params.width = newWidth
        params.height = newWidth
        if (params is ViewGroup.MarginLayoutParams) {
            // Sets the bottom margin to minus the extra padding, for example about -3.33dp at
            // 60dp. This is applied only when the parent's params support margins.
            params.bottomMargin = -paddingWideHigh.toInt()
        }
        layoutParams = params

        // This cast holds because image_bg is inflated directly into this FrameLayout.
        mBgImageView.layoutParams = (mBgImageView.layoutParams as FrameLayout.LayoutParams).apply {
            width = newWidth
            height = newHeight
        }
        mHeadImageView.layoutParams = mHeadImageView.layoutParams.apply {
            width = newWidth
            height = newHeight
        }

        (ITEM_IMAGE_PADDING + paddingWideHigh).toInt().also {
            mHeadImageView.setPadding(it, it, it, it)
        }

        // 可以发现 mHeadImageView mBgImageView 与FunHeadImageView 是一样大的
    }

    fun showBgAnimator() {
        if (mBgImageView.visibility != View.VISIBLE) {
            mBgImageView.visibility = View.VISIBLE
        }
    }

    fun hideBgAnimator() {
        if (mBgImageView.visibility != View.INVISIBLE) {
            mBgImageView.visibility = View.INVISIBLE
        }
    }

    /**
     * Puts the swing pivot at the bottom-center of the minimum size, 22.5dp across and 45dp down,
     * so the view rocks about its base. SizeUpdateListener moves the pivot again once the size
     * animates.
     */
    fun play() {
        mBgAnimator.start()
        ValueAnimatorScale.restoreDurationScale()
        pivotX = mFloatAnimatorMinValue / 2
        pivotY = mFloatAnimatorMinValue
        mFullAnimator.start()
    }

    fun stop() {
        mBgAnimator.stop()
        // Cancelling a running switch animator still calls onAnimationEnd, so an unfinished
        // playOut hides the background here.
        mSwitchAnimator?.cancel()
        mFullAnimator.cancel()
    }

    /**
     * playType is set before the old animator is cancelled. That cancel triggers an end callback,
     * which then sees PLAY_IN and does not hide the background. The grow always takes 300 ms, even
     * when it starts partway, for example from 50dp to 60dp.
     */
    fun playIn() {
        playType = PLAYTYPE_PLAY_IN
        mSwitchAnimator?.cancel()
        mSwitchAnimator = ValueAnimator.ofFloat(mStartValue, mFloatAnimatorMaxValue)
        mSwitchAnimator?.duration = DURATION_SWITCH
        mSwitchAnimator?.addUpdateListener(mSwitchAnimatorUpdateListener)
        mSwitchAnimator?.addListener(mSwitchAnimatorListener)
        ValueAnimatorScale.restoreDurationScale()
        mSwitchAnimator?.start()
    }

    fun playOut() {
        playType = PLAYTYPE_PLAY_OUT
        mSwitchAnimator?.cancel()
        // Shrinks from the current size to the 45dp minimum in a fixed 300 ms. The end callback
        // then hides the background.
        mSwitchAnimator = ValueAnimator.ofFloat(mStartValue, mFloatAnimatorMinValue)
        mSwitchAnimator?.duration = DURATION_SWITCH
        mSwitchAnimator?.addListener(mSwitchAnimatorListener)
        mSwitchAnimator?.addUpdateListener(mSwitchAnimatorUpdateListener)
        ValueAnimatorScale.restoreDurationScale()
        mSwitchAnimator?.start()
    }

    fun loadImage(url: String) {
        mHeadImageView.setImageURI(Uri.parse(url), null)
    }

    /**
     * On each frame it stores the size for the next interruption and resizes the item. It then
     * moves the pivot to the bottom-center of the measured size, which reflects the last layout
     * pass rather than the size just requested.
     */
    private inner class SizeUpdateListener : ValueAnimator.AnimatorUpdateListener {
        override fun onAnimationUpdate(animator: ValueAnimator) {
            if (animator.animatedValue is Float) {
                val f = animator.animatedValue as Float
                mStartValue = f
                resetItemHeight(f.toInt(), f.toInt())

                pivotX = measuredWidth / 2f
                pivotY = measuredHeight.toFloat()
            }
        }
    }

    /**
     * Both directions share this one listener, and the stored playType decides whether the
     * background is shown at start or hidden at end.
     */
    private inner class AnimatorStateListener : Animator.AnimatorListener {
        override fun onAnimationRepeat(animation: Animator?) {

        }

        override fun onAnimationEnd(animation: Animator?) {
            if (playType == PLAYTYPE_PLAY_OUT) {
                hideBgAnimator()
            }
        }

        override fun onAnimationCancel(animation: Animator?) {

        }

        override fun onAnimationStart(animation: Animator?) {
            if (playType == PLAYTYPE_PLAY_IN) {
                showBgAnimator()
            }
        }
    }

}
