package com.sl.whale.agoo

import android.app.ActivityManager
import android.app.Notification
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Looper
import com.google.gson.JsonSyntaxException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class WhaleAgooServiceTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private val notifications = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    /** The package whose activity is on top: the launcher's while the app is in the background. */
    private fun onTop(pkg: String) {
        val task = ActivityManager.RunningTaskInfo()
        task.topActivity = ComponentName(pkg, "$pkg.Main")
        shadowOf(context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager).setTasks(listOf(task))
    }

    /** Delivers a push the way the SDK does: starts the registered service with the message. */
    private fun deliver(body: String) {
        val intent = Intent(context, WhaleAgooService::class.java).putExtra("id", "m1").putExtra("body", body)
        Robolectric.buildService(WhaleAgooService::class.java, intent).create().startCommand(0, 1)
    }

    private val message = """{"title":"新评论","text":"阿星评论了你的作品","url":"expectopatronum://message?tab=0"}"""

    @Test
    fun backgroundMessageIsNotifiedOnceInItsQuietWindowAndNeverInForeground() {
        onTop("com.android.launcher")
        deliver(message)
        val posted = shadowOf(notifications).allNotifications
        assertEquals(1, posted.size)
        val n = posted[0]
        assertEquals("1", n.channelId)
        assertEquals("新评论", n.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("阿星评论了你的作品", n.extras.getString(Notification.EXTRA_TEXT))
        val tap = shadowOf(n.contentIntent).savedIntent
        assertEquals(WhaleSchemeActivity::class.java.name, tap.component!!.className)
        assertEquals("expectopatronum://message?tab=0", tap.getStringExtra("push_scheme_url"))

        deliver(message)
        onTop(context.packageName)
        deliver(message)
        assertEquals(1, shadowOf(notifications).allNotifications.size)

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        deliver(message)
        assertEquals(1, shadowOf(notifications).allNotifications.size)
        onTop("com.android.launcher")
        deliver(message)
        assertEquals(2, shadowOf(notifications).allNotifications.size)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
    }

    @Test
    fun bodyThatIsNotJsonFailsTheDeliveryAndPostsNothing() {
        onTop("com.android.launcher")
        try {
            deliver("not json")
            fail("a body that is not JSON is not caught")
        } catch (expected: JsonSyntaxException) {
        }
        assertTrue(shadowOf(notifications).allNotifications.isEmpty())
    }
}
