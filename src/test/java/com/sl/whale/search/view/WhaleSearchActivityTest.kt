package com.sl.whale.search.view

import android.os.Looper
import android.support.v4.app.FragmentActivity
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import com.facebook.soloader.SoLoader
import com.sl.whale.R
import com.sl.whale.api.ApiClient
import com.sl.whale.ktv.record.RecordSoloActivity
import com.sl.whale.product.ProductDataCache
import com.sl.whale.product.WhaleProductActivity
import com.sl.whale.search.view.fragment.WhaleSearchResultBaseFragment
import com.sl.whale.search.view.fragment.WhaleSearchResultComplexFragment
import com.sl.whale.search.view.fragment.WhaleSearchResultSongFragment
import com.sl.whale.search.view.fragment.WhaleSearchResultTopicFragment
import com.sl.whale.search.view.fragment.WhaleSearchResultUserFragment
import com.sl.whale.search.view.fragment.WhaleSearchResultWorksFragment
import com.sl.whale.user.view.WhaleUserInfoActivity
import com.sl.whale.work.model.resp.UserWorkResp
import com.selvanix.music.navigator.NavigatorBuilder
import com.selvanix.music.uikit.statelayout.StateLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubserver.StubServer
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class WhaleSearchActivityTest {
    private val server = StubServer.shared()

    @Before
    fun setUp() {
        ApiClient.setBaseUrl(server.url())
        SoLoader.setInTestMode()
    }

    private fun waitUntil(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 5000
        while (!condition() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            Thread.sleep(10)
        }
        assertTrue(condition())
    }

    /** Opens search as home's search entry does, on the song-choosing tab, over a shown screen. */
    private fun openSearch(): WhaleSearchActivity {
        Robolectric.buildActivity(FragmentActivity::class.java).setup()
        NavigatorBuilder.from("expectopatronum://search").param("key_search_tab_index", 1).navigate()
        val app = RuntimeEnvironment.getApplication()
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(WhaleSearchActivity::class.java.name, app.packageManager.resolveActivity(intent, 0)!!.activityInfo.name)
        return Robolectric.buildActivity(WhaleSearchActivity::class.java, intent).setup().get()
    }

    private fun WhaleSearchActivity.submit(text: String) {
        val input = findViewById<EditText>(R.id.search_input)
        input.setText(text)
        input.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
    }

    private fun FragmentActivity.tab(type: Class<out WhaleSearchResultBaseFragment<*, *, *>>) =
            supportFragmentManager.fragments.first { type.isInstance(it) }.view!!

    private fun View.state() = findViewById<StateLayout>(R.id.layout_state).currentState

    /** The first line of each row the list shows. */
    private fun View.rows(): List<String> = findViewById<RecyclerView>(R.id.recycleView).rows()

    private fun RecyclerView.rows(): List<String> {
        val list = this
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 480, 4000)
        return (0 until list.childCount).mapNotNull { list.getChildAt(it).findViewById<TextView>(R.id.title1)?.text?.toString() }
    }

    @Test
    fun aQueryFillsTheTabsWithTheSongsUsersWorksAndTopicsFound() {
        val activity = openSearch()
        assertEquals(1, activity.findViewById<android.support.v4.view.ViewPager>(R.id.viewPager).currentItem)
        val input = activity.findViewById<EditText>(R.id.search_input)
        input.setText("星")
        val suggestions = activity.findViewById<RecyclerView>(R.id.associate_list)
        waitUntil { suggestions.adapter!!.itemCount == 3 }
        assertEquals(View.VISIBLE, suggestions.visibility)

        activity.submit("星")
        assertEquals(View.GONE, suggestions.visibility)
        val songs = activity.tab(WhaleSearchResultSongFragment::class.java)
        waitUntil { songs.rows().size == 2 }
        assertEquals(listOf("星星点灯", "星空"), songs.rows())
        val users = activity.tab(WhaleSearchResultUserFragment::class.java)
        waitUntil { users.rows().isNotEmpty() }
        assertEquals(listOf("用户结果", "阿星"), users.rows())
        val complex = activity.tab(WhaleSearchResultComplexFragment::class.java)
        waitUntil { complex.rows().isNotEmpty() }
        assertEquals(listOf("歌曲结果", "星星点灯", "星空", "用户结果", "阿星", "作品结果"), complex.rows())
        val works = activity.tab(WhaleSearchResultWorksFragment::class.java)
        val worksList = works.findViewById<RecyclerView>(R.id.recycleView)
        waitUntil { works.rows() == listOf("作品结果") && worksList.childCount > 1 }
        // a work opens the work detail, which pages through the works found
        worksList.getChildAt(1).findViewById<View>(R.id.genre_left).performClick()
        val detail = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(WhaleProductActivity::class.java.name, detail.component!!.className)
        val found = ProductDataCache.get("")!!.map { (it as UserWorkResp).id.toString() }
        assertEquals(listOf("1", "3", "6"), found)
        assertEquals("1", detail.getStringExtra("article_id"))
        assertEquals("search", detail.getStringExtra("type"))
        waitUntil { activity.tab(WhaleSearchResultTopicFragment::class.java).state() == StateLayout.State.Empty }

        // a song opens its recording, a user the profile
        songs.findViewById<RecyclerView>(R.id.recycleView).getChildAt(0).performClick()
        val sing = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(RecordSoloActivity::class.java.name, sing.component!!.className)
        assertEquals(3L, sing.getLongExtra("article_id", 0))
        assertEquals("search", sing.getStringExtra("refer_id"))
        users.findViewById<RecyclerView>(R.id.recycleView).getChildAt(1).performClick()
        val profile = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(WhaleUserInfoActivity::class.java.name, profile.component!!.className)
        assertEquals("1002", profile.getStringExtra("targetId"))

        // "show all" of the users opens the show-all screen with that kind alone
        val complexList = complex.findViewById<RecyclerView>(R.id.recycleView)
        (0 until complexList.childCount).map { complexList.getChildAt(it) }
                .first { it.findViewById<TextView>(R.id.title1)?.text == "用户结果" }.findViewById<View>(R.id.button).performClick()
        val intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(WhaleSearchShowAllBaseActivity::class.java.name, intent.component!!.className)
        val showAll = Robolectric.buildActivity(WhaleSearchShowAllBaseActivity::class.java, intent).setup().get()
        val all = showAll.tab(WhaleSearchResultUserFragment::class.java)
        waitUntil { all.rows().isNotEmpty() }
        assertEquals(listOf("阿星"), all.rows())
    }

    @Test
    fun aTappedSuggestionIsSearched() {
        val activity = openSearch()
        activity.findViewById<EditText>(R.id.search_input).setText("星")
        val suggestions = activity.findViewById<RecyclerView>(R.id.associate_list)
        waitUntil { suggestions.adapter!!.itemCount == 3 }
        assertEquals(listOf("星星点灯", "星空", "阿星"), suggestions.rows())
        suggestions.getChildAt(1).performClick()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        assertEquals("星空", activity.findViewById<EditText>(R.id.search_input).text.toString())
        assertEquals(View.GONE, suggestions.visibility)
        val songs = activity.tab(WhaleSearchResultSongFragment::class.java)
        waitUntil { songs.rows() == listOf("星空") }
    }

    @Test
    fun aQueryThatMatchesNothingShowsTheEmptyState() {
        val activity = openSearch()
        activity.submit("不存在的歌")
        for (tab in listOf(WhaleSearchResultComplexFragment::class.java, WhaleSearchResultSongFragment::class.java,
                WhaleSearchResultUserFragment::class.java, WhaleSearchResultWorksFragment::class.java)) {
            waitUntil { activity.tab(tab).state() == StateLayout.State.Empty }
        }
    }

    @Test
    fun anEmptyQuerySuggestsNothingAndSearchesForNothing() {
        val activity = openSearch()
        activity.findViewById<EditText>(R.id.search_input).setText("  ")
        assertEquals(View.GONE, activity.findViewById<View>(R.id.associate_list).visibility)
        activity.submit("  ")
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.result_layout).visibility)
        waitUntil { activity.tab(WhaleSearchResultSongFragment::class.java).state() == StateLayout.State.Empty }
        assertEquals("", activity.findViewById<EditText>(R.id.search_input).text.toString())
    }
}
