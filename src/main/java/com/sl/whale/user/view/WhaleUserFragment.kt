/*
 * Shows a user's page as a list of cells, among them works and drafts, loaded by a
 * UserInfoViewModel keyed by the userId argument. On view creation it reads the id, wires the
 * header buttons and overflow menu, registers for events, creates the view model and starts a
 * load, then observes the data list and the error signal. Data fills the adapter and returns the
 * StateLayout to INIT. Errors switch it to Error or NoNetwork, where a tap retries. Login and
 * user-info-update events trigger reloads, and whether the id matches the signed-in user decides
 * which header buttons show.
 */
package com.sl.whale.user.view

import com.sl.whale.user.cell.viewholder.DraftCellViewHolder
import com.sl.whale.songchoose.db.persistence.WhaleDraft
import com.sl.whale.songchoose.util.WhaleDraftHelper
import android.app.Activity
import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModelProviders
import android.os.Bundle
import android.support.v7.widget.RecyclerView
import android.util.Pair
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout

import com.sl.whale.R
import com.sl.whale.WhaleViewIds.ViewIds
import com.sl.whale.base.WhaleUiFragment
import com.sl.whale.login.event.LoginEvent
import com.sl.whale.user.event.UpdateUserInfoEvent
import com.sl.whale.user.viewmodel.UserInfoViewModel
import com.sl.whale.user.cell.viewholder.WhaleUserWorksCellViewHolder
import com.sl.whale.user.util.UserManager
import com.sl.whale.usertrack.IWhalePageNameHolder
import com.sl.whale.usertrack.PageNameRegistry
import com.sl.whale.work.model.resp.UserWorkResp
import com.selvanix.music.component.viewbinder.OnCellItemTrackListener
import com.selvanix.music.eventcenter.EventBusHolder
import com.selvanix.music.navigator.NavigatorBuilder
import com.selvanix.music.uibase.framework.UiModelActionBarHelper
import com.selvanix.music.uikit.lego.ILegoViewHolder
import com.selvanix.music.uikit.lego.LegoRecyclerAdapter
import com.selvanix.music.uikit.lego.OnLegoViewHolderListener
import com.selvanix.music.uikit.statelayout.StateLayout
import com.selvanix.music.util.NetworkUtil
import com.selvanix.music.util.logtrack.LogTracker

import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * 我的页面，我的作品
 */
@Suppress("DEPRECATION")

class WhaleUserFragment : WhaleUiFragment(), IWhalePageNameHolder {
    /**
     * The same adapter serves every load. showLoading empties its list before a reload so old
     * cells do not stay on screen while loading.
     */
    private val mAdapter = LegoRecyclerAdapter()
    /**
     * Falls back to "0" when the argument lacks the key. It is compared with the signed-in user's
     * id to choose the header buttons.
     */
    private var userId = "0"
    private var mBack: ImageView? = null
    private var mUserHomeMore: ImageView? = null
    private var mPacket: ImageView? = null
    private var mMenuLayout: FrameLayout? = null
    private var mUserFeedbackLayout: LinearLayout? = null
    /**
     * Assigned in onContentViewCreated. The retry listener and both event handlers use it, so none
     * of them may run before that point.
     */
    private lateinit var mUserInfoViewModel: UserInfoViewModel

    override fun onContentViewInit(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflaterView(inflater, R.layout.whale_activity_user, container)
    }

    override fun initUiModel(): Int {
        return 0
    }

    override fun isApplySkinBg(): Boolean {
        return false
    }

    override fun onActionViewCreated(helper: UiModelActionBarHelper?) {
        super.onActionViewCreated(helper)
        // The action bar is made fully transparent and its back view hidden, since the page shows
        // its own mBack button.
        helper?.setActionBarAlpha(0F)
        mActionViewBack.view.visibility = View.GONE
    }

    private fun initUserId() {
        // Reads the bundle set by WhaleUserInfoActivity. A missing key yields "0".
        userId = arguments.getString("userId", "0")
    }

    override fun initActionBarTitle(): String {
        return ""
    }

    override fun initListener() {
        super.initListener()

        val settingLin = view!!.findViewById<LinearLayout>(ViewIds.setting)
        // Hides the overflow menu before navigating to settings, so it is closed on return.
        settingLin.setOnClickListener {
            mMenuLayout?.visibility = View.GONE
            NavigatorBuilder.from("expectopatronum://setting").build().navigate()
        }

        view!!.findViewById<StateLayout>(ViewIds.stateLayout).setOnClickStateLayoutListener(object : StateLayout.OnClickStateLayoutListener {
            override fun onClick(state: StateLayout.State?) {
                // Only the Error and NoNetwork states retry. A tap in any other state, such as
                // Loading, is ignored.
                when (state) {
                    StateLayout.State.Error, StateLayout.State.NoNetwork -> {
                        showLoading()
                        mUserInfoViewModel.loadUserInfo()
                    }
                    else -> {}
                }
            }
        })
    }


    private fun getViewModel(userId: String): UserInfoViewModel {
        // ViewModelProviders returns the existing model for this fragment if there is one, so the
        // factory's userId only matters on the first call.
        return ViewModelProviders.of(this, UserInfoViewModelFactory(userId)).get(UserInfoViewModel::class.java)
    }

    override fun onContentViewCreated(view: View?) {
        super.onContentViewCreated(view)

        // Must run before getViewModel and the owner check at the end, both of which read userId.
        initUserId()
        mBack = view?.findViewById(R.id.back)
        mUserHomeMore = view?.findViewById(R.id.user_home_more)
        mPacket = view?.findViewById(R.id.user_packet)
        mMenuLayout = view?.findViewById(R.id.user_menu_layout)
        mUserFeedbackLayout = view?.findViewById(R.id.user_menu_feedback_layout)
        mMenuLayout?.setOnClickListener {
            // A tap on the menu layout itself hides it.
            mMenuLayout?.run { visibility = View.GONE }
        }
        // Finishes the host only when the view's context is an Activity. Otherwise the tap does
        // nothing.
        mBack?.setOnClickListener { (it.context as? Activity)?.finish() }

        mPacket?.setOnClickListener { NavigatorBuilder.from("expectopatronum://packet").navigate() }

        mUserHomeMore?.setOnClickListener {
            mMenuLayout?.visibility = View.VISIBLE
        }
        mUserFeedbackLayout?.setOnClickListener {
            mMenuLayout?.visibility = View.GONE
            NavigatorBuilder.from("expectopatronum://feedback").navigate()
        }

        // Unregistered in onDestroyView.
        EventBusHolder.getInstance().register(this)
        mUserInfoViewModel = getViewModel(userId)

        // On first creation the adapter list is empty, so this only switches the StateLayout to
        // Loading.
        showLoading()
        mUserInfoViewModel.loadUserInfo()

        val recyclerView = this.view!!.findViewById<RecyclerView>(ViewIds.dataList)
        recyclerView.adapter = mAdapter
        // Null emissions are skipped. Each non-null list replaces the cells, sets the page
        // background and clears the loading state.
        mUserInfoViewModel.getUserDataList().observe(this, Observer { dataList ->
            dataList?.let {
                fillData(it)
                // Restores the background that showLoading removes during a reload.
                this.view!!.findViewById<RelativeLayout>(ViewIds.rootView).setBackgroundResource(R.drawable.whale_useractivity_bg)
                hideLoading()
            }
        })

        // Any emission, whatever its value, switches the page to an error state.
        mUserInfoViewModel.getLoadError().observe(this, Observer {
            showError()
        })

        // Listeners are attached once per holder at creation. They read the clicked data from each
        // call rather than capturing it.
        mAdapter.setOnLegoViewHolderListener(object : OnLegoViewHolderListener {
            override fun onCreate(it: ILegoViewHolder) {
                // Only these two holder types get click handling. Other cells receive no listener.
                if (it is WhaleUserWorksCellViewHolder) {
                    it.setCellItemClickListener(object : OnCellItemTrackListener {
                        override fun onItemImpress(view: View?, data: Any?, cellIndex: Int, groupIndex: Int, itemPosition: Int) {
                        }

                        override fun onItemClick(data: Any?, cellIndex: Int, groupIndex: Int, itemPosition: Int) {
                            // Clicks whose data is not a UserWorkResp are ignored. The player
                            // route gets the work id and this page's userId.
                            if (data is UserWorkResp) {
                                NavigatorBuilder.from("expectopatronum://production_play").putNumber("id", data.id).putString("userId", userId).build().navigate()
                            }
                        }
                    })
                } else if (it is DraftCellViewHolder) {
                    // A draft opens back in the edit page with the take it was saved from.
                    it.setCellItemClickListener(object : OnCellItemTrackListener {
                        override fun onItemImpress(view: View?, data: Any?, cellIndex: Int, groupIndex: Int, itemPosition: Int) {
                        }

                        override fun onItemClick(data: Any?, cellIndex: Int, groupIndex: Int, itemPosition: Int) {
                            // Data that is not a WhaleDraft is ignored. The draft is converted by
                            // WhaleDraftHelper into a project passed as a serializable extra.
                            if (data is WhaleDraft) {
                                NavigatorBuilder.from("expectopatronum://edit").putSerializable("data", WhaleDraftHelper.instance.toProject(data)).build().navigate()
                            }
                        }
                    })
                }
            }
        })

        // The owner sees the packet and more buttons but no back button. A visitor sees only back.
        // For example, a userId of "0" matches only if the signed-in id is also "0".
        if (userId == UserManager.getUser().getUserId()) {
            mBack?.run { visibility = View.GONE }
            mPacket?.run { visibility = View.VISIBLE }
            mUserHomeMore?.run { visibility = View.VISIBLE }
        } else {
            mBack?.run { visibility = View.VISIBLE }
            mPacket?.run { visibility = View.GONE }
            mUserHomeMore?.run { visibility = View.GONE }
        }
    }

    override fun onDestroyView() {
        // Pairs with the register in onContentViewCreated. The handlers reach the view through
        // showLoading, so events must stop before the view goes away.
        EventBusHolder.getInstance().unregister(this)
        super.onDestroyView()
    }

    private fun fillData(dataList: ArrayList<Any>) {
        // Replaces the adapter's cells with the list emitted by the view model.
        mAdapter.setDataList(dataList)
    }

    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        // Closes the overflow menu whenever the fragment stops being visible, so the menu is not
        // left open.
        if (!isVisibleToUser) {
            mMenuLayout?.run { visibility = View.GONE }
        }
    }

    private fun showError() {
        // The state is chosen by current connectivity, not by the kind of error the load produced.
        if (NetworkUtil.isNetworkAvailable()) {
            view!!.findViewById<StateLayout>(ViewIds.stateLayout).changeState(StateLayout.State.Error)
        } else {
            view!!.findViewById<StateLayout>(ViewIds.stateLayout).changeState(StateLayout.State.NoNetwork)
        }
    }

    private fun showLoading() {
        // getDataList may return null. Only a non-empty list is cleared and the background
        // removed, so a first load just shows Loading.
        if (mAdapter.getDataList()?.isNotEmpty() == true) {
            view!!.findViewById<RelativeLayout>(ViewIds.rootView).background = null
            mAdapter.getDataList().clear()
            mAdapter.notifyDataSetChanged()
        }

        view!!.findViewById<StateLayout>(ViewIds.stateLayout).changeState(StateLayout.State.Loading)
    }

    private fun hideLoading() {
        // INIT is the resting state used once data has arrived.
        view!!.findViewById<StateLayout>(ViewIds.stateLayout).changeState(StateLayout.State.INIT)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(loginEvent: LoginEvent) {
        // Clears the cells, shows Loading and reloads after a login.
        showLoading()
        mUserInfoViewModel.loadUserInfo()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(updateUserInfoEvent: UpdateUserInfoEvent) {
        LogTracker.log("zhangsan", "执行了")
        // Unlike the login handler, this reloads without showLoading, so the current cells stay
        // visible until the new list arrives.
        mUserInfoViewModel.loadUserInfo()
    }

    override fun getPageName(): Pair<String, String> {
        // Name this page reports to tracking through IWhalePageNameHolder.
        return PageNameRegistry.WhalePageNodes.WHALE_USER_CENTER
    }
}
