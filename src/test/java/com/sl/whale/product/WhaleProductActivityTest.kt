package com.sl.whale.product

import android.app.Activity
import android.content.Intent
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.TextView
import com.sl.whale.R
import com.sl.whale.comment.model.WhaleRootCommentVO
import com.sl.whale.comment.ui.CommentBottomSheetDialogFragment
import com.sl.whale.feeds.event.FeedPlayEvent.FeedEventType
import com.sl.whale.feeds.ui.FeedTestSupport
import com.sl.whale.share.ShareDialog
import com.selvanix.music.navigator.NavigatorBuilder
import com.selvanix.music.uikit.lego.LegoRecyclerAdapter
import com.selvanix.music.uikit.statelayout.StateLayout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The work detail as expectopatronum://videoDetailPage opens it: the work plays, a bad id shows
 * the error state, a comment id opens the comment sheet at that comment, where a comment can be
 * posted; the share button opens the share dialog with its channels.
 */
@RunWith(RobolectricTestRunner::class)
class WhaleProductActivityTest {
    private val support = FeedTestSupport()

    @After
    fun tearDown() = support.release()

    private fun open(url: String): WhaleProductActivity {
        val from = Robolectric.buildActivity(Activity::class.java).setup().get()
        NavigatorBuilder.create(url).navigate()
        val intent: Intent = shadowOf(from).nextStartedActivity
        val activity = Robolectric.buildActivity(WhaleProductActivity::class.java, intent).setup().get()
        support.waitUntil { list(activity).findViewHolderForAdapterPosition(0) != null
                || activity.findViewById<StateLayout>(R.id.layout_state).currentState == StateLayout.State.Error }
        return activity
    }

    private fun list(activity: Activity): RecyclerView = activity.findViewById(R.id.feedsRefreshRecycler)

    @Test
    fun aWorkOpensAndPlaysAndABadIdShowsTheErrorState() {
        val activity = open("expectopatronum://videoDetailPage?article_id=5")
        assertEquals(1, list(activity).adapter!!.itemCount - 1)
        support.idle(2000)
        assertEquals(1, support.played(FeedEventType.REAL_START, "5").size)
        val bar = activity.findViewById<android.widget.ProgressBar>(R.id.progress_bar)
        val first = bar.progress
        support.idle(2000)
        assertTrue(first > 0 && bar.progress > first)

        val bad = open("expectopatronum://videoDetailPage?article_id=999")
        assertEquals(StateLayout.State.Error, bad.findViewById<StateLayout>(R.id.layout_state).currentState)
    }

    @Test
    fun aCommentIdOpensTheSheetThereAndACommentCanBePosted() {
        support.login("1001")
        val activity = open("expectopatronum://videoDetailPage?article_id=1&comment_id=2")
        val fragments = activity.supportFragmentManager.fragments[0].childFragmentManager
        support.waitUntil { fragments.findFragmentByTag(CommentBottomSheetDialogFragment::class.java.name)?.view != null }
        val sheet = fragments.findFragmentByTag(CommentBottomSheetDialogFragment::class.java.name)!!
        val comments = sheet.view!!.findViewById<RecyclerView>(R.id.whale_comment_list)
        support.waitUntil { (comments.adapter as LegoRecyclerAdapter).getDataList().any { it is WhaleRootCommentVO && it.id == 2L } }

        sheet.view!!.findViewById<TextView>(R.id.whale_comment_input).text = "再来一首"
        sheet.view!!.findViewById<View>(R.id.whale_comment_send).performClick()
        support.waitUntil { (comments.adapter as LegoRecyclerAdapter).getDataList().any { it is WhaleRootCommentVO && it.content == "再来一首" } }
        assertTrue(support.server.state.comments.any { it.get("content").asString == "再来一首" && it.get("workId").asLong == 1L })
        support.logout()
    }

    @Test
    fun theShareButtonOpensTheShareDialogWithItsChannels() {
        val activity = open("expectopatronum://videoDetailPage?article_id=1")
        val row = list(activity).findViewHolderForAdapterPosition(0)!!.itemView
        row.findViewById<View>(R.id.whale_feed_share).performClick()
        support.idle()
        val dialog = activity.supportFragmentManager.fragments.filterIsInstance<ShareDialog>().single()
        val channels = dialog.cardView.getChildAt(0) as android.view.ViewGroup
        assertEquals(listOf("微信", "朋友圈", "微博", "QQ空间", "复制链接", "取消"),
                (0 until channels.childCount).map { (channels.getChildAt(it) as TextView).text.toString() })
        val shared = support.server.state.works[0].get("sharedCount").asLong
        channels.getChildAt(4).performClick()
        support.waitUntil { shared + 1 == support.server.state.works[0].get("sharedCount").asLong }
    }
}
