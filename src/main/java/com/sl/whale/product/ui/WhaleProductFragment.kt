/*
 * Shows the detail page of one work as a paged video list built on WhaleVideoListFragment. Setup
 * reads the fragment arguments into fields and hands the same bundle to the view model, then
 * observes scroll-position and jump events and registers on the event bus; onDestroyView
 * unregisters. Progress events for the current feed in this list's session drive a progress bar,
 * and ClearEvent hides it. getRefer turns the view model's page type into a page label. The user
 * click handlers skip opening the page of the user passed in as the target.
 */
package com.sl.whale.product.ui

import android.arch.lifecycle.Observer
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.widget.ProgressBar
import com.sl.whale.api.BaseResp
import com.sl.whale.comment.ui.CommentBottomSheetDialogFragment
import com.sl.whale.feeds.event.ClearEvent
import com.sl.whale.feeds.event.FeedPlayEvent
import com.sl.whale.feeds.model.FeedVO
import com.sl.whale.feeds.ui.WhaleVideoListFragment
import com.sl.whale.product.WhaleProductActivity
import com.sl.whale.product.viewmodel.WhaleProductViewModel
import com.sl.whale.user.util.UserManager
import com.sl.whale.util.RecyclerScrollHelper
import com.sl.whale.work.model.resp.UserWorkResp
import com.sl.whale.R
import com.selvanix.music.common.service.paging.PagedListViewModel
import com.selvanix.music.eventcenter.EventBusHolder
import com.selvanix.music.ktx.core.lazyViewModelProvider
import com.selvanix.music.navigator.NavigatorBuilder
import com.selvanix.music.uibase.stack.back.BackEvent
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * 作品详情
 */
class WhaleProductFragment : WhaleVideoListFragment() {

    /**
     * Created lazily on first access; onCreateViewModel returns this same instance to the base
     * list, so paging and this fragment share one view model.
     */
    private val mWhaleFeedsViewModelWhale by lazyViewModelProvider<WhaleProductViewModel>()
    /**
     * Zero means no comment to jump to; autoShowComment adds jump arguments only when this is
     * above zero.
     */
    private var mJumpCommentId = 0L
    /**
     * Empty means no target user, and then both click handlers always go on to open the clicked
     * user.
     */
    private var mTargetUserID = ""
    private var mFromType = ""
    private var mProgressBar: ProgressBar? = null

    override fun onCreateViewModel(): PagedListViewModel<Any, BaseResp<ArrayList<UserWorkResp>>, Any> =
        mWhaleFeedsViewModelWhale as PagedListViewModel<Any, BaseResp<ArrayList<UserWorkResp>>, Any>

    override fun getLayoutId(): Int = R.layout.whale_activity_product_detail

    /**
     * No swipe-refresh layout id is given, in line with swipe refresh being turned off below.
     */
    override fun getSwipeRefreshLayoutId(): Int = 0

    override fun onEnableSwipeRefresh(): Boolean = false

    override fun onContentViewCreated(rootView: View?) {
        // Throws if the fragment was created without arguments.
        val bundle = arguments!!
        // The view model gets the bundle before the base setup in super.onContentViewCreated runs.
        mWhaleFeedsViewModelWhale.initArguments(bundle)

        // Bundle.getLong returns 0 when the key is absent, which disables the comment jump.
        mJumpCommentId = bundle.getLong(WhaleProductActivity.Extras.jumpCommentIdKey())
        mTargetUserID = bundle.getString(
            WhaleProductActivity.Extras.whaleIdKey(),
            ""
        )
        mFromType = bundle.getString(
            WhaleProductActivity.Extras.articleTypeKey(),
            ""
        )

        // May stay null; updateProgress only touches it through safe calls.
        mProgressBar = rootView?.findViewById(R.id.progress_bar)

        super.onContentViewCreated(rootView)

        // Observed with this fragment as lifecycle owner, so updates stop when it is destroyed.
        mWhaleFeedsViewModelWhale
            .scrollPosition().observe(this, object : android.arch.lifecycle.Observer<Int?> {
                override fun onChanged(t: Int?) {
                    scrollToPosition(t)
                }
            })

        // open the comment sheet when the view model asks for it
        mWhaleFeedsViewModelWhale
            .jumpEvents().observe(this@WhaleProductFragment, Observer { _ -> autoShowComment() })

        // Paired with the unregister in onDestroyView, so each created view registers once.
        EventBusHolder.getBus().register(this)
    }

    override fun onDestroyView() {
        EventBusHolder.getBus().unregister(this)

        super.onDestroyView()
    }

    private fun scrollToPosition(pos: Int?) {
        // Does nothing while the list view is null.
        mRecyclerView?.let { RecyclerScrollHelper.scrollTo(it, pos!!) }
    }

    /**
     * The whale id is always passed. Jump flag, comment id and article type are added only for a
     * positive mJumpCommentId; with an id of 0 the sheet gets just the whale id.
     */
    internal fun autoShowComment() {
        val fragment = CommentBottomSheetDialogFragment()
        val args = Bundle()

        args.putString(
            CommentBottomSheetDialogFragment.whaleIdKey(),
            mWhaleFeedsViewModelWhale.getWhaleId()
        )
        if (mJumpCommentId > 0) {
            args.putBoolean(
                CommentBottomSheetDialogFragment.jumpFlagKey(),
                true
            )
            args.putLong(
                CommentBottomSheetDialogFragment.jumpCommentIdKey(),
                mJumpCommentId
            )

            args.putString(
                CommentBottomSheetDialogFragment.articleTypeKey(),
                mWhaleFeedsViewModelWhale.getArticleType()
            )

        }

        fragment.arguments = args
        // The class name serves as the fragment tag.
        fragment.show(optimizedFragmentManager, CommentBottomSheetDialogFragment::class.java.name)
    }

    override fun onBaseBackPressed(backEvent: BackEvent?): Boolean {
        // Back closes the whole host activity, and returning true marks the event as handled.
        activity!!.finish()
        return true
    }

    /**
     * Several page types share one label. The works and like types pick the owner or guest label
     * by whether the logged-in user id equals the whale id, and any unmatched type falls back to
     * the default label.
     */
    override fun getRefer(): String {
        return when (mWhaleFeedsViewModelWhale.getPageType()) {
            WhaleProductActivity.Extras.messageType(), WhaleProductActivity.Extras.messageType2() -> {
                "Page_消息页"
            }
            WhaleProductActivity.Extras.noticePageType() -> {//从消息页通知页跳转过来
                "Page_消息页通知页"
            }
            WhaleProductActivity.Extras.commentPageType() -> {
                "Page_消息页评论页"
            }
            WhaleProductActivity.Extras.discoverTopicType(), WhaleProductActivity.Extras.topicPageType() -> {
                "Page_发现页_话题页"
            }
            WhaleProductActivity.Extras.searchResultType() -> {
                "Page_搜索页结果页"
            }
            WhaleProductActivity.Extras.worksResultType() -> {//从作品页结果页跳转过来
                "Page_作品页结果页"
            }
            WhaleProductActivity.Extras.worksPageType() -> {
                // TextUtils.equals also compares null values without throwing.
                if (TextUtils.equals(UserManager.getUser().userId, mWhaleFeedsViewModelWhale.getWhaleId()))
                    "Page_主态个人页_作品页"
                else
                    "Page_客态个人页_作品页"
            }
            WhaleProductActivity.Extras.likePageType() -> {
                if (TextUtils.equals(UserManager.getUser().userId, mWhaleFeedsViewModelWhale.getWhaleId()))
                    "Page_主态个人页_喜欢页"
                else
                    "Page_客态个人页_喜欢页"
            }
            else -> {
                "Page_视频播放页"
            }
        }
    }

    /**
     * A positive value shows the bar at that value, while zero or below hides it and resets it to
     * 0, as ClearEvent does.
     */
    private fun updateProgress(progress: Int) {
        if (progress > 0) {
            mProgressBar?.let {
                it.visibility = View.VISIBLE
                it.progress = progress
            }
        } else {
            mProgressBar?.let {
                it.visibility = View.GONE
                it.progress = 0
            }
        }
    }

    override fun clickDuetHeadImage(bean: FeedVO, data: Any) {
        val targetId = getDuetUserID(data)
        // Navigation is skipped when the tapped user is the page's target user, or when the id
        // from getDuetUserID is null or empty.
        if (mTargetUserID.isEmpty() || targetId != mTargetUserID) {
            if (!targetId.isNullOrEmpty()) {
                NavigatorBuilder.open("expectopatronum://userDetailPage")
                    .put("targetId", targetId)
                    .go()
            }
        }
    }

    override fun clickUser(eventName: String, bean: FeedVO) {
        // The numeric userId is turned into a string so it can be compared with the string target
        // id.
        if (mTargetUserID.isEmpty() || bean.userId.toString() != mTargetUserID) {
            super.clickUser(eventName, bean)
        }
    }

    /**
     * MAIN delivery means the handler runs on the UI thread, so it may change views.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(event: ClearEvent) {
        updateProgress(0)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(event: FeedPlayEvent) {
        // Only progress-type events for this list's session and the feed now shown reach the bar,
        // so events for other lists or feeds are ignored.
        if (event.sessionId == mSessionId) {
            if (event.feedId == mCurrentFeedVO?.feedId) {
                if (event.type == FeedPlayEvent.FeedEventType.progressType()) {
                    updateProgress(event.progress)
                }
            }
        }
    }

}
