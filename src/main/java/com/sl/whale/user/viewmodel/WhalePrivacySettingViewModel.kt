package com.sl.whale.user.viewmodel

import com.sl.whale.user.util.VideoConfigUpdater
import com.selvanix.music.ktx.core.KtxCallback

/**
 * The user's duet limit for all works: 0 lets everyone sing with them, 1 lets nobody.
 */
class WhalePrivacySettingViewModel : KtxCallback() {

    fun enableDuet() {
        VideoConfigUpdater.updateDuetConfig(this, 0)
    }

    fun disableDuet() {
        VideoConfigUpdater.updateDuetConfig(this, 1)
    }
}
