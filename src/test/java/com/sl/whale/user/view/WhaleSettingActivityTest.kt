package com.sl.whale.user.view

import android.os.Looper
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.TextView
import com.sl.whale.R
import com.sl.whale.common.manager.WhaleFileManager
import com.selvanix.music.navigator.NavigatorBuilder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.io.File

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h2000dp")
class WhaleSettingActivityTest {

    private fun WhaleSettingActivity.row(title: String): View {
        val list = findViewById<RecyclerView>(R.id.menuList)
        return (0 until list.childCount).map { list.getChildAt(it) }
                .first { it.findViewById<TextView>(R.id.title).text.toString() == title }
    }

    @Test
    fun showsTheCacheSizeAndClearingItEmptiesTheCacheDirs() {
        val cached = File(WhaleFileManager.cacheDir, "cached.bin")
        cached.parentFile!!.mkdirs()
        cached.writeBytes(ByteArray(2 * 1024 * 1024))

        NavigatorBuilder.from("expectopatronum://setting").navigate()
        val intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        val screen = Robolectric.buildActivity(WhaleSettingActivity::class.java, intent).setup().get()
        val clear = screen.row("清理缓存")
        waitUntil { clear.findViewById<TextView>(R.id.subTitle).text.toString() == "2.0" }

        clear.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val dialog = screen.supportFragmentManager.findFragmentByTag("clearMemory") as WhaleConfirmDialog
        dialog.view!!.findViewById<View>(R.id.confirm).performClick()
        waitUntil { clear.findViewById<TextView>(R.id.subTitle).text.toString() == "0.0" }
        assertFalse(cached.exists())
    }
}
