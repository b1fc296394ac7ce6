package com.sl.whale.user.view

import android.app.Activity
import android.os.Looper
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.TextView
import com.facebook.soloader.SoLoader
import com.sl.whale.R
import com.sl.whale.api.ApiClient
import com.sl.whale.product.WhaleProductActivity
import com.sl.whale.songchoose.db.persistence.WhaleDatabase
import com.sl.whale.songchoose.db.persistence.WhaleDraft
import com.sl.whale.user.cell.model.WhaleDraftCellModel
import com.sl.whale.user.cell.model.WhaleUserWorksCellModel
import com.sl.whale.user.model.User
import com.sl.whale.user.model.UserHomePO
import com.sl.whale.user.util.TokenManager
import com.sl.whale.user.util.UserManager
import com.sl.whale.work.model.resp.UserWorkResp
import com.selvanix.music.navigator.NavigatorBuilder
import com.selvanix.music.uikit.lego.LegoRecyclerAdapter
import com.selvanix.music.uikit.statelayout.StateLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubserver.StubServer
import java.util.concurrent.Executors

@RunWith(RobolectricTestRunner::class)
class WhaleUserInfoActivityTest {
    private val server = StubServer.shared()
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        SoLoader.setInTestMode()
        ApiClient.setBaseUrl(server.url())
        TokenManager.getInstance().setToken(server.state.newToken("1001"))
        UserManager.instance.setUser(User().apply { userid = "1001" })
    }

    private fun open(targetId: String): WhaleUserInfoActivity {
        // the command starts its screen from the one on top
        Robolectric.buildActivity(Activity::class.java).setup()
        NavigatorBuilder.from("expectopatronum://userDetailPage?targetId=$targetId").navigate()
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(WhaleUserInfoActivity::class.java.name, intent.component!!.className)
        return Robolectric.buildActivity(WhaleUserInfoActivity::class.java, intent).setup().get()
    }

    private fun WhaleUserInfoActivity.rows(): List<Any> {
        val adapter = findViewById<RecyclerView>(R.id.dataList).adapter as LegoRecyclerAdapter
        return adapter.dataList
    }

    @Test
    fun ownProfileShowsWorksFromTheServerAndDraftsFromTheDatabase() {
        val draft = WhaleDraft(21, 3, "cover", "星星点灯", true, 2, 3000, 1000, 4000, "m", "a", "o", "l", "ap", "vp", "ve",
            44100, 6, 0.8f, 1.2f, 30, "trace", "bucket", "order_song")
        Executors.newSingleThreadExecutor().submit<Long> { WhaleDatabase.getInstance(app).whaleDraftDao().insert(draft) }.get()

        val screen = open("1001")
        waitUntil { screen.rows().isNotEmpty() }
        val rows = screen.rows()
        assertEquals("鲸鱼小明", (rows[0] as UserHomePO).name)
        val works = rows.filterIsInstance<WhaleUserWorksCellModel>().flatMap { it.rowList }.map { (it as UserWorkResp).id }
        assertEquals(listOf(4L, 6L), works)
        val drafts = rows.filterIsInstance<WhaleDraftCellModel>().flatMap { it.rowList }
        assertEquals(listOf(draft), drafts)
        assertEquals("鲸鱼小明", screen.findViewById<TextView>(R.id.user_name).text.toString())

        // a work opens the work detail on it
        val list = screen.findViewById<RecyclerView>(R.id.dataList)
        list.layoutManager!!.findViewByPosition(rows.indexOfFirst { it is WhaleUserWorksCellModel })!!.findViewById<View>(R.id.genre_left).performClick()
        val work = shadowOf(app).nextStartedActivity
        assertEquals(WhaleProductActivity::class.java.name, work.component!!.className)
        assertEquals("4", work.extras!!.getString(WhaleProductActivity.Extras.productKey()))

        screen.findViewById<View>(R.id.setting).performClick()
        val setting = shadowOf(screen).nextStartedActivity
        assertEquals(WhaleSettingActivity::class.java.name, app.packageManager.resolveActivity(setting, 0)!!.activityInfo.name)
    }

    @Test
    fun followingAnotherUserChangesTheButtonAndTheServer() {
        val screen = open("1003")
        waitUntil { screen.rows().isNotEmpty() }
        assertTrue(screen.rows().none { it is WhaleDraftCellModel })
        val follow = screen.findViewById<TextView>(R.id.user_follow)
        assertEquals("关注", follow.text.toString())

        follow.performClick()
        waitUntil { follow.text.toString() == "已关注" }
        assertTrue(server.state.isFollowing("1001", "1003"))

        follow.performClick()
        waitUntil { follow.text.toString() == "关注" }
        assertFalse(server.state.isFollowing("1001", "1003"))
    }

    @Test
    fun aUserTheServerDoesNotKnowShowsTheErrorState() {
        val screen = open("9999")
        val state = screen.findViewById<StateLayout>(R.id.stateLayout)
        waitUntil { state.currentState == StateLayout.State.Error }
        assertTrue(screen.rows().isEmpty())
    }
}
