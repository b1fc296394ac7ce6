package com.sl.whale.base

import android.content.Context
import android.support.constraint.ConstraintLayout
import android.util.AttributeSet

/**
 * The publish page's root: a ConstraintLayout that its page taps to close the keyboard.
 */
class WhaleFixedConstrainLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
    ConstraintLayout(context, attrs, defStyleAttr)
