package com.sl.whale.home

import android.arch.lifecycle.Observer
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.os.Bundle
import android.support.annotation.DrawableRes
import android.support.constraint.ConstraintLayout
import android.support.design.widget.TabLayout
import android.support.v4.app.Fragment
import android.support.v4.view.ViewPager
import android.text.TextUtils
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import com.facebook.common.references.CloseableReference
import com.facebook.datasource.DataSource
import com.facebook.datasource.DataSubscriber
import com.facebook.imagepipeline.image.CloseableImage
import com.facebook.imagepipeline.image.CloseableBitmap
import com.sl.whale.R
import com.sl.whale.StatusFlags
import com.sl.whale.base.WhaleUiActivity
import com.sl.whale.clientconfig.ClientConfigHelper
import com.sl.whale.clientconfig.ClientConfigResp
import com.sl.whale.feeds.event.ClearEvent
import com.sl.whale.feeds.event.FeedPlayEvent
import com.sl.whale.feeds.ui.WhaleFeedsFragment
import com.sl.whale.home.ui.HomePagerAdapter
import com.sl.whale.home.viewmodel.VisiterViewModel
import com.sl.whale.login.event.LoginEvent
import com.sl.whale.login.event.ProfileUpdateEvent
import com.sl.whale.message.viewmodel.WhaleMessageViewModel
import com.sl.whale.user.manager.LoginManager
import com.sl.whale.user.model.Visiter
import com.sl.whale.user.util.UserManager
import com.sl.whale.user.util.WhaleSharePreference
import com.sl.whale.user.view.UserViewManager
import com.sl.whale.util.CompatUtil
import com.sl.whale.util.PermissionUtil
import com.sl.whale.widget.CircleImageView
import com.selvanix.music.eventcenter.EventBusHolder
import com.selvanix.music.image.ImageConfig
import com.selvanix.music.image.ImageLoader
import com.selvanix.music.ktx.core.lazyViewModelProvider
import com.selvanix.music.navigator.NavigatorBuilder
import com.selvanix.music.uibase.stack.back.BackEvent
import com.selvanix.music.util.logtrack.LogTracker

import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class WhaleHomeActivity : WhaleUiActivity(), View.OnClickListener {
    private lateinit var tabLayout: TabLayout
    private lateinit var viewPager: ViewPager
    private lateinit var homePagerAdapter: HomePagerAdapter
    private lateinit var topSearchBar: View
    private var progressBar: ProgressBar? = null
    private var selectedTab = 0
    private var thirdTab: TabLayout.Tab? = null

    private var avatarBitmap: Bitmap? = null

    private var lastBackPressTime = 0L

    private val backPressInterval = 3000

    private val messageViewModel by lazyViewModelProvider<WhaleMessageViewModel>()
    private val visiterViewModel by lazyViewModelProvider<VisiterViewModel>()


    companion object {}




    override fun onContentViewInit(inflater: android.view.LayoutInflater?, container: android.view.ViewGroup?, savedInstanceState: android.os.Bundle?): android.view.View {
        StatusFlags.homeAlive = true
        return inflaterView(inflater,R.layout.whale_activity_whale_home,container);
    }

    override fun onPostCreate(savedInstanceState: Bundle?) {
        LogTracker.log("clientconfig", "onPostCreate")
        super.onPostCreate(savedInstanceState)
        ClientConfigHelper.requestConfig(this, RecordingModeSaver())
    }


    override fun isApplySkinBg(): Boolean {
        return false;
    }

    override fun initBundle(bundle: Bundle) {
        super.initBundle(bundle)
        selectedTab = params.getInt("tab", 0)
    }

    override fun onContentViewCreated(view: View) {
        super.onContentViewCreated(view)
        EventBusHolder.get().register(this)
        tabLayout = view.findViewById(R.id.home_bottom_layout)
        viewPager = view.findViewById(R.id.home_viewPager)
        topSearchBar = view.findViewById(R.id.home_title)
        viewPager.offscreenPageLimit = 3
        homePagerAdapter = HomePagerAdapter(optimizedFragmentManager)
        viewPager.adapter = homePagerAdapter
        tabLayout.setupWithViewPager(viewPager)

        findViewById<ConstraintLayout>(R.id.navBarContainer).setBackgroundResource(R.drawable.whale_home_nav_bar_bg)
        setupTabs()
        viewPager.setCurrentItem(selectedTab, false)
        tabLayout.getTabAt(selectedTab)?.select()

        progressBar = view.findViewById<ProgressBar>(R.id.progress_bar)
        if (CompatUtil.isMiui() && CompatUtil.hasNotch()) {
            topSearchBar.setPadding(0, resources.getDimension(R.dimen.whale_xiaomi_notch_top_margin).toInt(), 0, 0)
        }

        PermissionUtil.requestAppPermissions(object : PermissionUtil.PermissionCallback {
            override fun onPermissionsDenied() {

            }

            override fun onPermissionsGranted() {
            }
        })

        loadAvatar()


        observeViewModels()

    }

    private fun observeViewModels() {
        messageViewModel.unreadCount().observe(this, Observer<Long> {
            val unread = it ?: 0L
            if (unread > 0) {
                findViewById<ImageView>(R.id.redHot).visibility = View.VISIBLE
            } else {
                findViewById<ImageView>(R.id.redHot).visibility = View.GONE
            }
        })


        visiterViewModel.liveData().observe(this, Observer<Visiter> { visiter ->
            if (visiter != null) {
                UserManager.getInstance().setVisiter(visiter)
            }
        })
    }


    override fun onBaseBackPressed(backEvent: BackEvent?): Boolean {
        val now = System.currentTimeMillis()
        if (now - lastBackPressTime > backPressInterval) {
            lastBackPressTime = now
            Toast.makeText(this@WhaleHomeActivity, resources.getString(R.string.whale_home_before_close_tip), Toast.LENGTH_SHORT).show()
        } else {
            StatusFlags.homeAlive = false
            finish()
        }

        return true
    }

    override fun onDestroy() {
        EventBusHolder.get().unregister(this)
        super.onDestroy()
    }


    private fun setupTab(tab: TabLayout.Tab, @DrawableRes drawable: Int?, title: String) {
        tab.setCustomView(R.layout.whale_tab_view)
        if (drawable != null) {
            tab.customView?.findViewById<ImageView>(R.id.icon)?.setImageResource(drawable)
        }
        if (!TextUtils.isEmpty(title)) {
            tab.customView?.findViewById<TextView>(R.id.title)?.text = title
        }
    }

    private fun setupTabs() {
        val firstTab = tabLayout.getTabAt(0)
        val secondTab = tabLayout.getTabAt(1)
        val lastTab = tabLayout.getTabAt(2)
        thirdTab = lastTab
        firstTab?.let { setupTab(it, null, homePagerAdapter.getPageTitle(0).toString()) }
        secondTab?.let { setupTab(it, R.drawable.whale_home_tab_songchoose_2, homePagerAdapter.getPageTitle(1).toString()) }
        lastTab?.let { setupTab(it, null, homePagerAdapter.getPageTitle(2).toString()) }

        tabLayout.addOnTabSelectedListener(TabSelectedListener())
    }

    private fun updateProgress(progress: Int) {
        if (progress > 0) {
            progressBar?.visibility = View.VISIBLE
            progressBar?.progress = progress
        } else {
            progressBar?.visibility = View.GONE
            progressBar?.progress = 0

        }
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        setIntent(intent)
        try {
            val tabStr = params.getString("tab", "-1")
            val tabIndex = tabStr.toInt()
            if (tabIndex in 0..2) {
                viewPager.setCurrentItem(tabIndex, false)
            }
        } catch (ignored: NumberFormatException) {
        }

    }

    class TabSelectedListener : TabLayout.OnTabSelectedListener {
        override fun onTabReselected(tab: TabLayout.Tab?) {
            updateTabStyle(true, tab)
        }

        override fun onTabUnselected(tab: TabLayout.Tab?) {
            updateTabStyle(false, tab)
        }

        private fun updateTabStyle(isSelected: Boolean, tab: TabLayout.Tab?) {
            if (tab != null) {
                val title = tab.customView?.findViewById<TextView>(R.id.title)
                val iconImageView = tab.customView?.findViewById<ImageView>(R.id.icon)
                var text = ""
                when (tab.position) {
                    0 -> {
                        text = "\u63a8\u8350"
                    }
                    1 -> {
                        text = ""
                        if (isSelected) {
                            iconImageView?.setImageResource(R.drawable.whale_home_tab_songchoose_1)
                        } else {
                            iconImageView?.setImageResource(R.drawable.whale_home_tab_songchoose_2)
                        }
                    }
                    2 -> {
                        text = "\u6d3b\u52a8"
                    }
                }
                title?.text = text
                if (isSelected) {
                    title?.setTextColor(Color.WHITE)
                } else {
                    title?.setTextColor(Color.parseColor("#66FFFFFF"))
                }
            }
        }

        override fun onTabSelected(tab: TabLayout.Tab?) {
            updateTabStyle(true, tab)

        }
    }

    override fun onResume() {
        super.onResume()
        UserViewManager.getInstance().refresh()

        if (intent?.getBooleanExtra("extra_from_scheme_activity", false) == true) {
            NavigatorBuilder.from(getIntent().getDataString()).navigate()
            setIntent(null)
        }

        messageViewModel.load()
        visiterViewModel.load()

    }

    override fun initUiModel(): Int {
        return 4;
    }

    override fun initStatusBarDark(): Boolean {
        return false
    }

    override fun needUpdateStatusBarWithinSkin(): Boolean {
        return false
    }


    override fun initListener() {
        super.initListener()
        findViewById<TextView>(R.id.whale_search_entrance).setOnClickListener(this)
        findViewById<CircleImageView>(R.id.whale_avatar).setOnClickListener(this)
        findViewById<ConstraintLayout>(R.id.messageLayout).setOnClickListener(this)

    }


    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.whale_search_entrance -> {
                val navigator = NavigatorBuilder.from("expectopatronum://search")
                if (viewPager.currentItem == 1) {
                    navigator.param("key_search_tab_index", 1)
                }
                navigator.navigate()
            }

            R.id.whale_avatar -> {

                NavigatorBuilder.from("expectopatronum://userDetailPage").param("targetId", UserManager.getInstance().getUserId()).navigate()
            }
            R.id.messageLayout -> {
                NavigatorBuilder.from("expectopatronum://message").navigate()
            }
        }
    }


    private fun loadAvatar() {

        val option = ImageConfig.ImageOptionsBuilder().resize(40, 40).build()
        if (LoginManager.getInstance().isLogin()) {
            ImageLoader.load(UserManager.getInstance().getUserHeadFile(), option, object : DataSubscriber<CloseableReference<CloseableImage>> {
                override fun onFailure(dataSource: DataSource<CloseableReference<CloseableImage>>?) {

                }

                override fun onCancellation(dataSource: DataSource<CloseableReference<CloseableImage>>?) {
                }

                override fun onProgressUpdate(dataSource: DataSource<CloseableReference<CloseableImage>>?) {
                }

                override fun onNewResult(dataSource: DataSource<CloseableReference<CloseableImage>>?) {
                    val result = dataSource?.result
                    val res = result?.get()
                    if (res is CloseableBitmap) {
                        avatarBitmap?.recycle()
                        avatarBitmap = Bitmap.createBitmap(res.underlyingBitmap)
                    }

                    if (avatarBitmap != null) {
                        findViewById<CircleImageView>(R.id.whale_avatar).setImageDrawable(BitmapDrawable(resources, avatarBitmap))
                    }
                }
            })

        } else {
            findViewById<CircleImageView>(R.id.whale_avatar).setImageResource(R.drawable.whale_default_avatar)
        }

    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(loginEvent: LoginEvent) {
        loadAvatar()
        visiterViewModel.load()
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(clearEvent: ClearEvent) {
        updateProgress(0)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(profileEvent: ProfileUpdateEvent) {
        loadAvatar()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(playFeedEvent: FeedPlayEvent) {
        if (homePagerAdapter.currentPosition() == 0) {
            try {
                val feedsFragment = homePagerAdapter.getItem(0) as WhaleFeedsFragment?
                if (feedsFragment != null && playFeedEvent.sessionId() == feedsFragment.mSessionId) {
                    val playFeedId = playFeedEvent.feedId()
                    val feedId = feedsFragment.mCurrentFeedVO?.feedId
                    if (playFeedId == feedId) {
                        if (playFeedEvent.eventType() == FeedPlayEvent.FeedEventType.play()) {
                            updateProgress(playFeedEvent.progress())
                        }
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        } else {
            updateProgress(0)
        }

    }


    fun getCurrentFragment(): Fragment? {
        return homePagerAdapter.getItem(viewPager.currentItem)
    }







    class RecordingModeSaver : ClientConfigHelper.ClientConfigListener {

        override fun onClientConfig(resp: ClientConfigResp?) {
            LogTracker.log("clientconfig", "success resp : $resp")

            val mode  = resp?.androidAdaptInfo?.audioCaptureMode
            mode?.let{
                WhaleSharePreference.instance.putIntForWhale("recording_mode_remote", it)
            }

        }

    }

}
