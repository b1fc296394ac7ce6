package com.sl.whale.comment.ui

import android.os.Bundle
import android.support.design.widget.BottomSheetDialogFragment
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import com.sl.whale.R
import com.sl.whale.api.ApiClient
import com.sl.whale.api.ApiSubscriber
import com.sl.whale.api.BaseResp
import com.sl.whale.comment.event.CommentChangedEvent
import com.sl.whale.comment.model.WhaleChildCommentVo
import com.sl.whale.comment.model.WhaleExpandCommentVo
import com.sl.whale.comment.model.WhaleRootCommentVO
import com.sl.whale.comment.repository.ApiCommentService
import com.sl.whale.comment.viewholder.CommentViewHolderImpl
import com.sl.whale.comment.viewholder.WhaleChildCommentViewHolder
import com.sl.whale.comment.viewholder.WhaleExpandCommentViewHolder
import com.sl.whale.comment.viewholder.WhaleRootCommentViewHolder
import com.sl.whale.user.manager.UserManager2
import com.sl.whale.usertrack.UserTrack
import com.selvanix.music.common.service.business.rxapi.RxApi
import com.selvanix.music.eventcenter.EventBusHolder
import com.selvanix.music.navigator.NavigatorBuilder
import com.selvanix.music.uikit.lego.ILegoViewHolder
import com.selvanix.music.uikit.lego.LegoRecyclerAdapter
import com.selvanix.music.uikit.lego.OnLegoViewHolderListener
import com.selvanix.music.util.ToastUtil
import io.reactivex.Observable
import io.reactivex.disposables.CompositeDisposable

/**
 * 评论面板：作品的评论和回复，展开/收起回复，发评论或回复（需登录）；带评论 id 时滚到那条评论
 */
class CommentBottomSheetDialogFragment : BottomSheetDialogFragment() {

    companion object {
        fun keyVideoId() = "videoId"
        fun whaleIdKey() = "videoId"
        fun keyAuthorId() = "authorId"
        fun keyTrackProperties() = "trackProperties"
        fun jumpFlagKey() = "jumpFlag"
        fun jumpCommentIdKey() = "jumpCommentId"
        fun articleTypeKey() = "articleType"
    }

    private val mService by lazy { ApiClient.getInstance().create(ApiCommentService::class.java) }
    private val mDisposables = CompositeDisposable()
    private val mAdapter = LegoRecyclerAdapter()
    private val mRoots = ArrayList<WhaleRootCommentVO>()
    private val mExpanded = HashSet<Long>()
    private var mVideoId = ""
    private var mReplyTo: WhaleRootCommentVO? = null
    private var mJumpCommentId = 0L
    private var mList: RecyclerView? = null
    private var mTitle: TextView? = null
    private var mEmpty: View? = null
    private var mInput: EditText? = null

    private val mCommentClick = object : CommentViewHolderImpl.ICommentClickCallBack {
        override fun onClickComment(comment: WhaleRootCommentVO) {
            // a reply always goes to the root comment
            val root = (comment as? WhaleChildCommentVo)?.rootComment ?: comment
            mReplyTo = root
            mInput?.hint = getString(R.string.whale_comment_reply_hint, comment.userName)
            mInput?.requestFocus()
        }

        override fun onClickUser(comment: WhaleRootCommentVO) {
            NavigatorBuilder.create("expectopatronum://userDetailPage").withString("targetId", comment.userId).navigate()
        }
    }

    private val mExpandClick = object : WhaleExpandCommentViewHolder.ICommentExpandCallBack {
        override fun clickExpandCommentView(bean: WhaleRootCommentVO?, pos: Int) {
            val root = (bean as? WhaleChildCommentVo)?.rootComment ?: bean ?: return
            if (mExpanded.remove(root.id)) {
                root.replies = root.replies?.take(1)?.let { ArrayList(it) }
                showList()
                return
            }
            execute(mService.getReplyList(root.id)) { replies ->
                root.replies = replies
                mExpanded.add(root.id)
                showList()
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.whale_comment_bottom_sheet, container, false)
        val args = arguments ?: Bundle()
        mVideoId = args.getString(keyVideoId(), "")
        if (args.getBoolean(jumpFlagKey())) {
            mJumpCommentId = args.getLong(jumpCommentIdKey())
        }
        mTitle = view.findViewById(R.id.whale_comment_title)
        mEmpty = view.findViewById(R.id.whale_comment_empty)
        mInput = view.findViewById(R.id.whale_comment_input)
        mList = view.findViewById(R.id.whale_comment_list)
        mList?.layoutManager = LinearLayoutManager(view.context)
        mAdapter.setOnLegoViewHolderListener(object : OnLegoViewHolderListener {
            override fun onCreate(holder: ILegoViewHolder) {
                when (holder) {
                    is WhaleRootCommentViewHolder -> holder.setCommentClickCallBack(mCommentClick)
                    is WhaleChildCommentViewHolder -> holder.setCommentClickCallBack(mCommentClick)
                    is WhaleExpandCommentViewHolder -> holder.mICommentExpandCallBack = mExpandClick
                }
            }
        })
        mList?.adapter = mAdapter
        view.findViewById<View>(R.id.whale_comment_send).setOnClickListener { send() }
        load()
        return view
    }

    override fun onDestroyView() {
        mDisposables.clear()
        super.onDestroyView()
    }

    private fun load() {
        execute(mService.getCommentList(mVideoId, 0, 100)) { roots ->
            mRoots.clear()
            mRoots.addAll(roots)
            showList()
            if (mJumpCommentId > 0) {
                val index = mAdapter.getDataList().indexOfFirst { it is WhaleRootCommentVO && it.id == mJumpCommentId }
                if (index >= 0) {
                    mList?.scrollToPosition(index)
                }
                mJumpCommentId = 0
            }
        }
    }

    private fun showList() {
        val items = ArrayList<Any>()
        var count = 0L
        for (root in mRoots) {
            items.add(root)
            val replies = root.replies ?: arrayListOf<WhaleChildCommentVo>()
            replies.forEachIndexed { index, reply ->
                reply.rootComment = root
                reply.loadedCount = index + 1
                items.add(reply)
            }
            items.add(WhaleExpandCommentVo(replies.lastOrNull() ?: root, root.replyCount > 1, mExpanded.contains(root.id), true))
            count += 1 + root.replyCount
        }
        mAdapter.setDataList(items)
        mTitle?.text = getString(R.string.whale_comment_title, count)
        mEmpty?.visibility = if (mRoots.isEmpty()) View.VISIBLE else View.GONE
    }

    private fun send() {
        val content = mInput?.text?.toString()?.trim() ?: ""
        if (content.isEmpty()) {
            return
        }
        if (!UserManager2.getInstance().isLoggedIn()) {
            UserManager2.getInstance().login(activity!!)
            return
        }
        @Suppress("UNCHECKED_CAST")
        UserTrack.commitClick("视频播放页", "发布评论", arguments?.getSerializable(keyTrackProperties()) as? Map<String, Any?>)
        val root = mReplyTo
        execute(mService.addComment(mVideoId, content, root?.id ?: 0)) { comment ->
            if (root == null) {
                load()
            } else {
                root.replyCount++
                root.replies = ArrayList(root.replies ?: arrayListOf()).apply { add(comment) }
            }
            mReplyTo = null
            mInput?.setText("")
            mInput?.setHint(R.string.whale_comment_hint)
            showList()
            EventBusHolder.getInstance().post(CommentChangedEvent(mVideoId, CommentChangedEvent.addAction()))
        }
    }

    /**
     * Runs a request; a good answer goes to onResult, a bad one shows the server's message.
     */
    private fun <T> execute(request: Observable<BaseResp<T>>, onResult: (T) -> Unit) {
        val subscriber = object : ApiSubscriber<BaseResp<T>>() {
            override fun success(t: BaseResp<T>) {
                val result = t.result
                if (t.status == "0" && result != null) {
                    onResult(result)
                } else if (t.status != "2000") {
                    ToastUtil.show(t.msg)
                }
            }

            override fun onError(e: Throwable) {
                ToastUtil.show(getString(R.string.whale_error_tip))
            }
        }
        mDisposables.add(subscriber)
        RxApi.execute(request, subscriber)
    }
}
