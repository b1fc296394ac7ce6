/*
 * Trims image memory for certain screens: trimForActivity checks the activity's class name against
 * a fixed list and only then calls trimMemory, which callers can also invoke directly.
 */
package com.sl.whale.common.manager

import android.app.Activity
import com.facebook.common.memory.MemoryTrimType
import com.sl.whale.home.WhaleHomeActivity
import com.sl.whale.ktv.publish.PublishActivity
import com.sl.whale.product.WhaleProductActivity
import com.sl.whale.splash.SplashActivity
import com.sl.whale.topic.ui.WhaleTopicDetailActivity
import com.selvanix.music.image.ImageMemoryManager

object WhaleMemoryTrimmer {
    /**
     * Matched by simple name, so an activity class with the same simple name in another package
     * also triggers a trim.
     */
    private val restrictedActivityNames = listOf(
        WhaleHomeActivity::class.simpleName,
        WhaleTopicDetailActivity::class.simpleName,
        WhaleProductActivity::class.simpleName,
        PublishActivity::class.simpleName,
        SplashActivity::class.simpleName
    )

    fun trimForActivity(activity: Activity) {
        if (activity.javaClass.simpleName in restrictedActivityNames) {
            trimMemory()
        }
    }

    fun trimMemory() {
        ImageMemoryManager.trimMemory(MemoryTrimType.OnSystemLowMemoryWhileAppInBackground)
    }

}
