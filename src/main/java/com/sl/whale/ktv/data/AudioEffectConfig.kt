/*
 * Builds an audio effect setting from an AudioEffectModel and pitch level, turning the model's
 * effect type into a reverb index; the public constructor fixes version "1.0" and equalizer 5.
 */
package com.sl.whale.ktv.data

class AudioEffectConfig private constructor(
        private var version: String,
        private var pitchLevel: Int,
        reverbType: Int,
        private var equalizer: Int,
        private var vocalVolume: Float,
        private var accompanyVolume: Float,
        private var vocalOffset: Long
) {
    /**
     * Must stay above init: its 0 is assigned first, then replaced by the mapping.
     */
    private var reverbType: Int = 0

    init {
        // Map the effect type onto the reverb index
        when (reverbType) {
            0 ->
                this.reverbType = 5
            // Example: type 13 gives 1; unlisted types, such as 3, give 0.
            13 ->
                this.reverbType = 1
            8 ->
                this.reverbType = 2
            12 ->
                this.reverbType = 9
            10 ->
                this.reverbType = 8
            9 ->
                this.reverbType = 7
            7 ->
                this.reverbType = 6
            else ->
                this.reverbType = 0
        }
    }

    constructor(audioEffectModel: AudioEffectModel, pitchLevel: Int) : this(
            "1.0",
            pitchLevel,
            audioEffectModel.effectType,
            5,
            audioEffectModel.vocalRate.toFloat(),
            audioEffectModel.accompanyRate.toFloat(),
            audioEffectModel.vocalOffset
    ) {
    }
}
