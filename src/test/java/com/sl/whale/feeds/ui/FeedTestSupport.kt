package com.sl.whale.feeds.ui

import android.os.Looper
import android.support.v4.app.FragmentActivity
import android.support.v7.widget.RecyclerView
import com.selvanix.music.common.service.paging.PagedListAdapter
import com.sl.whale.R
import com.sl.whale.feeds.model.FeedVO
import org.robolectric.Robolectric
import com.sl.whale.api.ApiClient
import com.sl.whale.feeds.event.FeedPlayEvent
import com.sl.whale.user.model.User
import com.sl.whale.user.util.TokenManager
import com.sl.whale.user.util.UserManager
import com.selvanix.music.eventcenter.EventBusHolder
import com.facebook.soloader.SoLoader
import org.greenrobot.eventbus.Subscribe
import org.junit.Assert.assertTrue
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import stubserver.StubServer
import java.time.Duration

/**
 * The app pointed at the stand-in server, whose works' media Robolectric's media player knows,
 * and the play events the feed's players post.
 */
class FeedTestSupport {
    val server: StubServer = StubServer.shared()
    val events = mutableListOf<FeedPlayEvent>()

    init {
        SoLoader.setInTestMode()
        ApiClient.setBaseUrl(server.url())
        for (work in server.state.works) {
            for (media in listOf("video_url", "audio_url")) {
                val path = work.get(media).asString
                if (path.isNotEmpty()) {
                    ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(server.url() + path.substring(1)),
                            ShadowMediaPlayer.MediaInfo(work.get("duration").asInt, 100))
                }
            }
        }
        EventBusHolder.getInstance().register(this)
    }

    @Subscribe
    fun onPlayEvent(event: FeedPlayEvent) {
        events.add(event)
    }

    fun release() = EventBusHolder.getInstance().unregister(this)

    fun idle(millis: Long = 500) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    /** Runs the main looper until the server's answer has come back and [condition] holds (5 s at most). */
    fun waitUntil(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 5000
        while (!condition() && System.currentTimeMillis() < end) {
            idle(20)
            Thread.sleep(10)
        }
        assertTrue(condition())
    }

    /** The feed fragment in an activity of its own, and its list once the first row is bound. */
    fun openFeed(fragment: WhaleFeedsFragment): Pair<FragmentActivity, RecyclerView> {
        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commitNow()
        val list: RecyclerView = fragment.view!!.findViewById(R.id.feedsRefreshRecycler)
        waitUntil { list.findViewHolderForAdapterPosition(0) != null }
        return Pair(activity, list)
    }

    fun rows(list: RecyclerView) = (list.adapter as PagedListAdapter).currentList.map { it as FeedVO }

    fun played(type: String, workId: String) = events.filter { it.type == type && it.feedId == workId }

    /** Logs the app in as a seed user, with a session the server knows. */
    fun login(userId: String) {
        TokenManager.getInstance().setToken(server.state.newToken(userId))
        UserManager.instance.setUser(User().apply { userid = userId })
    }

    fun logout() {
        TokenManager.getInstance().setToken("")
        UserManager.instance.logout()
    }
}
