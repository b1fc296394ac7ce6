package com.sl.whale.feeds.ui

import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.TextView
import com.sl.whale.R
import com.sl.whale.feeds.event.FeedPlayEvent.FeedEventType
import com.sl.whale.feeds.ui.uikit.YoukuVideoView
import com.sl.whale.login.view.RegisterOrLoginActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import com.sl.whale.comment.model.WhaleChildCommentVo
import com.sl.whale.comment.model.WhaleRootCommentVO
import com.sl.whale.comment.ui.CommentBottomSheetDialogFragment
import com.selvanix.music.uikit.lego.LegoRecyclerAdapter
import org.robolectric.Shadows.shadowOf
import com.sl.whale.ktv.record.RecordDuetActivity
import com.sl.whale.ktv.record.RecordSoloActivity
import com.sl.whale.topic.ui.WhaleTopicDetailActivity
import com.sl.whale.user.view.WhaleUserInfoActivity

/**
 * The home feed: works from the server, the snapped row plays, scrolling moves playback to the
 * next row, and liking needs a login and then counts on the server.
 */
@RunWith(RobolectricTestRunner::class)
class WhaleFeedsFragmentTest {
    private val support = FeedTestSupport()

    @After
    fun tearDown() = support.release()

    private var fragment = WhaleFeedsFragment()

    private fun row(list: RecyclerView, position: Int): View = list.findViewHolderForAdapterPosition(position)!!.itemView

    @Test
    fun theFeedShowsTheServersWorksAndTheSnappedRowPlays() {
        val (_, list) = support.openFeed(fragment)
        val expected = support.server.state.works.filter { it.get("isPrivate").asInt == 0 }
                .sortedWith(compareBy({ it.get("playedCount").asLong != 0L }, { -it.get("playedCount").asLong }, { -it.get("time").asLong })).map { it.get("id").asString }
        val shown = support.rows(list)
        assertEquals(expected, shown.map { it.getArticleId() })
        assertEquals(shown[0].getSongName(), row(list, 0).findViewById<TextView>(R.id.whale_feed_song_name).text)

        val first = shown[0].getArticleId()
        support.idle(3000)
        assertEquals(1, support.played(FeedEventType.REAL_START, first).size)
        val positions = support.played(FeedEventType.PROGRESS, first).map { it.position }
        assertTrue(positions.size >= 2 && positions.last() > positions.first())
        val video = row(list, 0).findViewById<android.view.ViewGroup>(R.id.whale_video_container).getChildAt(0)
        assertTrue(video is YoukuVideoView)

        list.scrollToPosition(1)
        support.idle(3000)
        val second = shown[1].getArticleId()
        assertEquals(1, support.played(FeedEventType.REAL_START, second).size)
        assertTrue(support.played(FeedEventType.PROGRESS, second).size >= 2)
        assertEquals(row(list, 1).findViewById<android.view.ViewGroup>(R.id.whale_video_container), video.parent)
        val firstStopped = support.played(FeedEventType.PROGRESS, first).size
        support.idle(2000)
        assertEquals(firstStopped, support.played(FeedEventType.PROGRESS, first).size)
    }

    @Test
    fun likingNeedsALoginThenTheServerCountsIt() {
        support.logout()
        val (activity, list) = support.openFeed(fragment)
        val work = support.rows(list)[0]
        val favCount = row(list, 0).findViewById<TextView>(R.id.whale_feed_fav_count)
        val before = favCount.text.toString().toLong()

        row(list, 0).findViewById<View>(R.id.whale_feed_fav_layout).performClick()
        support.idle()
        val login = shadowOf(activity).nextStartedActivity
        assertNotNull(login)
        assertEquals(RegisterOrLoginActivity::class.java.name, login.component!!.className)
        assertFalse(support.server.state.isThumbup("1003", work.getArticleId()))

        support.login("1003")
        Thread.sleep(650) // the row drops a second tap within 600 ms of wall time
        row(list, 0).findViewById<View>(R.id.whale_feed_fav_layout).performClick()
        support.waitUntil { favCount.text.toString() == (before + 1).toString() }
        assertTrue(support.server.state.isThumbup("1003", work.getArticleId()))
        support.logout()
    }

    @Test
    fun aRowsUserTopicSingAndDuetOpenTheirScreensAndFollowIsRecorded() {
        support.login("1003")
        val (_, list) = support.openFeed(fragment)
        val work = support.rows(list)[0]
        val app = shadowOf(RuntimeEnvironment.getApplication())
        fun tap(id: Int): android.content.Intent {
            row(list, 0).findViewById<View>(id).performClick()
            support.idle()
            return app.nextStartedActivity
        }
        assertEquals(WhaleUserInfoActivity::class.java.name, tap(R.id.whale_feed_user_name).component!!.className)
        val topic = tap(R.id.whale_feed_topic_parent_layout)
        assertEquals(WhaleTopicDetailActivity::class.java.name, topic.component!!.className)
        val sing = tap(R.id.whale_feed_transcribe_layout)
        assertEquals(RecordSoloActivity::class.java.name, sing.component!!.className)
        assertEquals(work.getSongId().toString(), sing.extras!!.get("article_id").toString())
        // the work is open to duets and sung by one: the duet button shows
        assertEquals(View.VISIBLE, row(list, 0).findViewById<View>(R.id.whale_feed_duet_layout).visibility)
        val duet = tap(R.id.whale_feed_duet_layout)
        assertEquals(RecordDuetActivity::class.java.name, duet.component!!.className)
        assertEquals(work.getArticleId(), duet.extras!!.get("duet_material_id").toString())

        row(list, 0).findViewById<View>(R.id.whale_feed_user_view).performClick()
        support.waitUntil { row(list, 0).findViewById<View>(R.id.whale_feed_user_view).visibility == View.GONE }
        assertTrue(support.server.state.isFollowing("1003", work.getAuthorId().toString()))
        support.logout()
    }

    @Test
    fun pullToRefreshPlaysTheFirstRowAgain() {
        val (_, list) = support.openFeed(fragment)
        val first = support.rows(list)[0].getArticleId()
        support.idle(1000)
        list.scrollToPosition(1)
        support.idle(1000)
        val starts = support.played(FeedEventType.REAL_START, first).size
        fragment.onRefresh()
        support.waitUntil { support.played(FeedEventType.REAL_START, first).size > starts }
    }

    @Test
    fun theCommentSheetListsTheWorksCommentsAndAReplyGoesUnderItsRoot() {
        support.login("1001")
        val (_, list) = support.openFeed(fragment)
        val work = support.rows(list)[0]
        val count = row(list, 0).findViewById<TextView>(R.id.whale_feed_comment_count)
        val before = count.text.toString().toLong()
        row(list, 0).findViewById<View>(R.id.whale_feed_comment_layout).performClick()
        val tag = CommentBottomSheetDialogFragment::class.java.name
        support.waitUntil { fragment.childFragmentManager.findFragmentByTag(tag)?.view != null }
        val sheet = fragment.childFragmentManager.findFragmentByTag(tag)!!
        val comments = sheet.view!!.findViewById<RecyclerView>(R.id.whale_comment_list)
        fun shown() = (comments.adapter as LegoRecyclerAdapter).getDataList().filterIsInstance<WhaleRootCommentVO>()
        val roots = support.server.state.comments.filter { it.get("workId").asString == work.getArticleId() && it.get("replyTo").asLong == 0L }
        support.waitUntil { shown().map { it.id } == roots.map { it.get("id").asLong } }

        comments.layoutManager!!.findViewByPosition(0)!!.performClick()
        sheet.view!!.findViewById<TextView>(R.id.whale_comment_input).text = "好啊"
        sheet.view!!.findViewById<View>(R.id.whale_comment_send).performClick()
        support.waitUntil { shown().any { it is WhaleChildCommentVo && it.content == "好啊" && it.rootComment!!.id == roots[0].get("id").asLong } }
        assertTrue(support.server.state.comments.any { it.get("content").asString == "好啊" && it.get("replyTo").asLong == roots[0].get("id").asLong })
        assertEquals((before + 1).toString(), count.text.toString())
        support.logout()
    }

    @Test
    fun afterARefreshTheNextPageComesAsTheListNearsItsEnd() {
        val works = support.server.state.works
        val extra = works.last().deepCopy().apply { addProperty("id", 99); addProperty("playedCount", 1) }
        synchronized(support.server.state) { works.add(extra) }
        try {
            val (_, list) = support.openFeed(fragment)
            fragment.onRefresh() // pages of five from here on
            support.waitUntil { support.rows(list).size == 5 }
            list.scrollToPosition(4)
            support.waitUntil { support.rows(list).map { it.getArticleId() }.contains("99") }
            assertEquals(works.count { it.get("isPrivate").asInt == 0 }, support.rows(list).size)
        } finally {
            synchronized(support.server.state) { works.remove(extra) }
        }
    }
}
