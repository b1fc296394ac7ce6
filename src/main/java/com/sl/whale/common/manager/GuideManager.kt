/*
 * Tracks whether two duet guides have been shown, keeping each flag in WhaleSharePreference
 * through a lazily created singleton.
 */
package com.sl.whale.common.manager

import com.sl.whale.user.util.WhaleSharePreference

class GuideManager private constructor() {

    companion object {
        val instance by lazy (LazyThreadSafetyMode.SYNCHRONIZED) {
            GuideManager()
        }

        fun getInstanceLazy() = instance
    }

    /**
     * -2 means the stored value has not been read yet; after the first check this caches the
     * stored int, where 1 means shown.
     */
    private var duetGuideState = -2

    fun shouldShowFeedDuetGuide(): Boolean {
        if (duetGuideState == -2) {
            duetGuideState = WhaleSharePreference.instance
                .getIntForWhale("whale_guide_feed_duet", 0)
        }
        return duetGuideState != 1
    }

    fun markFeedDuetGuideShown() {
        if (duetGuideState == 1) {
            return
        }
        duetGuideState = 1
        WhaleSharePreference.instance
            .putIntForWhale("whale_guide_feed_duet", 1)
    }

    fun shouldShowRecordDuetGuide(): Boolean {
        // Unlike the feed guide, this reads the preference on every call and defaults to true.
        return WhaleSharePreference.instance
            .getBooleanForWhale("whale_guide_record_duet", true)
    }

    fun markRecordDuetGuideShown() {
        WhaleSharePreference.instance
            .putBooleanForWhale("whale_guide_record_duet", false)
    }

}
