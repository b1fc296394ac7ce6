/*
 * Reads and writes ValueAnimator's static duration scale by reflection, resetting it to 1 only
 * when it reads exactly 0.
 */
package com.sl.whale.view.funheadview

import android.animation.ValueAnimator
import java.lang.reflect.Field

/**
 * 当系统的动画时长缩放被设为 0 时，通过反射把它恢复为 1
 */
object ValueAnimatorScale {

    fun restoreDurationScale() {
        if (readDurationScale() == 0.0f) {
            resetDurationScale()
        }
    }

    fun resetDurationScale() {
        try {
            // A null receiver works because the field is static.
            getDurationField().setFloat(null, 1.0f)
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    private fun readDurationScale(): Float {
        try {
            return getDurationField().getFloat(null)
        } catch (e: Exception) {
            e.printStackTrace()
            // Any reflection failure yields -1, which restoreDurationScale treats as non-zero and
            // leaves alone.
            return -1.0f
        }
    }

    @Throws(NoSuchFieldException::class)
    private fun getDurationField(): Field {
        val field = ValueAnimator::class.java.getDeclaredField("sDurationScale")
        field.isAccessible = true
        return field
    }
}
