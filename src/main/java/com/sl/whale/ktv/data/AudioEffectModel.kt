/*
 * Holds one recording's mix settings and keeps two linear volume sliders in step with the gain
 * factors derived from them. Setting accompanyVolume or vocalVolume runs escapeLinearToDB and
 * stores the result in accompanyRate or vocalRate. escapeRateToLinear maps a gain back onto a
 * 0–100 scale.
 */
package com.sl.whale.ktv.data

import java.io.Serializable
import kotlin.math.log10
import kotlin.math.pow

class AudioEffectModel : Serializable {

    var vocalOffset: Long = 0

    var effectType: Int = 6

    var accompanyVolume: Float = DEFAULT_ACCOMPANY_VOLUME
        set(value) {
            field = value
            accompanyRate = escapeLinearToDB(value, ACCOMPANT_VOLUME_DB_MIN)
        }

    var vocalGain: Float = DEFAULT_VOCAL_GAIN

    var vocalVolume: Float = DEFAULT_VOCAL_VOLUME
        set(value) {
            field = value
            vocalRate = escapeLinearToDB(
                (value / DEFAULT_RECORD_VOCAL_VOLUME_SCALE),
                VOCAL_VOLUME_DB_MIN
            )
        }

    /**
     * Property initializers don't run the setters, so the default gains are computed here the same
     * way: 30*0.85-30 = -4.5, which truncates to -4 dB, a gain of about 0.631.
     */
    var accompanyRate: Double = escapeLinearToDB(
        DEFAULT_ACCOMPANY_VOLUME,
        ACCOMPANT_VOLUME_DB_MIN
    )

    /**
     * The default vocal works out as 1/1.4*30-24 ≈ -2.57, which truncates to -2 dB, a gain of
     * about 0.794.
     */
    var vocalRate: Double = escapeLinearToDB(
        (DEFAULT_VOCAL_VOLUME / DEFAULT_RECORD_VOCAL_VOLUME_SCALE),
        VOCAL_VOLUME_DB_MIN
    )

    fun escapeLinearToDB(position: Float, minDBValue: Float): Double {
        var db: Int = (DB_SCALE * position + minDBValue).toInt()
        // A result at or within half a dB of the floor mutes to 0.0; for accompaniment, position 0
        // gives -30, which is not above -29.5.
        if (db > minDBValue + 0.5) {
            return 10.0.pow(db / 20.0)
        }
        return 0.0
    }

    fun escapeRateToLinear(db: Double, minDBValue: Float): Double {
        if (db != 0.0) {
            // A gain of 0.631 with floor -30 gives 20*log10 = -4, plus 30 is 26, and 26/30*100 is
            // about 86.7.
            return (20 * log10(db) - minDBValue.toDouble()) / DB_SCALE * 100
        }
        return 0.0
    }

    companion object {
        private val ACCOMPANT_VOLUME_DB_MIN: Float = -30f
        private val VOCAL_VOLUME_DB_MIN: Float = -24f
        private val DB_SCALE: Float = 30f

        const val DEFAULT_ACCOMPANY_VOLUME: Float = 0.85f
        const val DEFAULT_VOCAL_VOLUME: Float = 1f
        private val DEFAULT_VOCAL_GAIN: Float = 1f

        fun getDefaultRecordVocalVolumeScale() = DEFAULT_RECORD_VOCAL_VOLUME_SCALE

        fun getDefaultEditVocalVolumeScale() = DEFAULT_EDIT_VOCAL_VOLUME_SCALE

        private val DEFAULT_RECORD_VOCAL_VOLUME_SCALE: Float = 1.4f

        private val DEFAULT_EDIT_VOCAL_VOLUME_SCALE: Float = 1.2f

        val defaultVocalVolume: Float
            get() = DEFAULT_VOCAL_VOLUME

        val defaultAccompanyVolume: Float
            get() = DEFAULT_ACCOMPANY_VOLUME

        fun createDefault(): AudioEffectModel {
            return AudioEffectModel()
        }
    }
}
