/*
 * Builds the settings menu from a fixed JSON list, optional developer rows and a final exit row,
 * shows it through a LegoRecyclerAdapter, and passes ear-monitor switch toggles to
 * WhaleSettingViewModel. The menu is built once in onContentViewCreated, and every
 * SettingItemViewHolder the adapter creates afterwards gets a switch callback. Between
 * onContentViewCreated and onDestroy the activity listens on the event bus. A LoginEvent2 closes
 * the screen. An EnvChooseEvent that is not hidden opens a single-choice dialog that sets the
 * environment code through AppEnvironmentManager.
 */
package com.sl.whale.user.view

import android.app.AlertDialog
import android.arch.lifecycle.ViewModelProviders
import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.sl.whale.R
import com.sl.whale.base.WhaleUiActivity
import com.sl.whale.login.event.LoginEvent2
import com.sl.whale.user.event.EnvChooseEvent
import com.sl.whale.user.viewmodel.WhaleSettingViewModel
import com.sl.whale.user.cell.model.SettingExitModel
import com.sl.whale.user.cell.model.SettingItemModel
import com.sl.whale.user.cell.viewholder.SettingItemViewHolder
import com.sl.whale.usertrack.UserTrack
import com.sl.whale.util.AppEnvironmentManager
import com.selvanix.music.eventcenter.EventBusHolder
import com.selvanix.music.uibase.framework.UiModelActionBarHelper
import com.selvanix.music.uikit.lego.ILegoViewHolder
import com.selvanix.music.uikit.lego.LegoRecyclerAdapter
import com.selvanix.music.uikit.lego.OnLegoViewHolderListener
import com.selvanix.music.util.DebugUtil
import com.selvanix.music.util.ToastUtil
import java.util.ArrayList
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class WhaleSettingActivity : WhaleUiActivity() {

    private val mWhaleSettingViewModel by lazy {
        ViewModelProviders.of(this).get(WhaleSettingViewModel::class.java)
    }

    /**
     * Created together with the activity, so the adapter already exists when onContentViewCreated
     * gives it data and a listener.
     */
    private val adapter = LegoRecyclerAdapter()

    override fun onContentViewInit(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflaterView(inflater, R.layout.whale_activity_setting, container)
    }

    override fun onContentViewCreated(view: View?) {
        super.onContentViewCreated(view)
        val menuList = findViewById<RecyclerView>(R.id.menuList)
        menuList.adapter = adapter
        adapter.setDataList(buildMenuItems())
        adapter.bindLifecycle(lifecycle)
        // Each time the adapter creates a holder that is a SettingItemViewHolder, the switch
        // callback is attached to it.
        adapter.setOnLegoViewHolderListener(object : OnLegoViewHolderListener {
            override fun onCreate(it: ILegoViewHolder) {
                if (it is SettingItemViewHolder) {
                    bindSwitchCallback(it)
                }
            }
        })
        EventBusHolder.getInstance().register(this)
    }

    override fun initStatusBarDark(): Boolean {
        return false
    }

    override fun needUpdateStatusBarWithinSkin(): Boolean {
        return false
    }

    /**
     * Returns the rows in display order: the parsed JSON entries, then the developer rows when
     * they are enabled, then a SettingExitModel as the last row. initMenuItems receives the same
     * list object that the developer and exit rows are appended to afterwards.
     */
    private fun buildMenuItems(): List<Any> {
        val list = ArrayList<Any>()
        // Each entry carries needLogin, title, url, subTitle, showIconEnter and id. The switch
        // entry (id 14) has an empty url and showSwitch set to true, and it comes before id 9, so
        // ids do not follow display order.
        val json = "[\n{\"needLogin\":true,\"title\": \"修改资料\",\"url\": \"expectopatronum://userinfo_edit\",\"subTitle\": \"\",\"showIconEnter\": true,\"id\":1},\n{\"needLogin\":true,\"title\": \"隐私设置\",\"url\": \"expectopatronum://privacy_setting\",\"subTitle\": \"\",\"showIconEnter\": true,\"id\":2},\n{\"needLogin\":false,\"title\": \"关于鲸鸣\",\"url\": \"expectopatronum://about\",\"subTitle\": \"\",\"showIconEnter\": true,\"id\":3},\n{\"needLogin\":false,\"title\": \"用户协议\",\"url\": \"expectopatronum://web?url=https://server.app.example/h5/view/agreement.html&title=用户协议\",\"subTitle\": \"\",\"showIconEnter\": true,\"id\":4},\n{\"needLogin\":false,\"title\": \"隐私政策\",\"url\": \"expectopatronum://web?url=https://server.app.example/h5/view/policy.html&title=隐私政策\",\"subTitle\": \"\",\"showIconEnter\": true,\"id\":5},\n{\"needLogin\":false,\"title\": \"社区公约\",\"url\": \"expectopatronum://web?url=https://server.app.example/h5/view/treaty_new.html&title=社区公约\",\"subTitle\": \"\",\"showIconEnter\": true,\"id\":6},\n{\"needLogin\":false,\"title\": \"版权保护投诉指引\",\"url\": \"expectopatronum://web?url=https://server.app.example/h5/view/treaty.html&title=版权保护投诉指引\",\"subTitle\": \"\",\"showIconEnter\": true,\"id\":7},\n{\"needLogin\":false,\"title\": \"原创音乐上传指引\",\"url\": \"expectopatronum://web?url=https://server.app.example/h5/view/guide.html&title=原创音乐上传指引\",\"subTitle\": \"\",\"showIconEnter\": true,\"id\":8},\n{\"needLogin\":false,\"title\": \"耳返开关\",\"url\": \"\",\"subTitle\": \"\",\"showIconEnter\": false,\"id\":14,\"showSwitch\": true},\n{\"needLogin\":false,\"title\": \"清理缓存\",\"url\": \"expectopatronum://clear_memory\",\"subTitle\": \"\",\"showIconEnter\": false,\"id\":9}\n]\n"

        // Subclassing TypeToken keeps the element type, so Gson builds SettingItemModel objects
        // instead of generic maps.
        val menuList = Gson().fromJson<ArrayList<SettingItemModel>>(json, MenuItemListType().type)
        list.addAll(menuList)
        mWhaleSettingViewModel.initMenuItems(list)
        // Debug builds always get the developer rows. In other builds, showDevItems turns them on
        // for a single build, because the flag is cleared right away; the next settings screen
        // hides them again unless setShowDevItems(true) is called again.
        if (DebugUtil.isDebug() || showDevItems) {
            showDevItems = false
            //开发者选项
            val changeEnv = SettingItemModel()
            changeEnv.id = 10
            changeEnv.title = "切换环境"
            // The subtitle is read once, when the menu is built, so it is not updated after an
            // environment switch on this screen.
            changeEnv.subTitle = AppEnvironmentManager.getInstance().getEnvironmentName()
            changeEnv.url = "expectopatronum://change_env"
            list += changeEnv

            val clearLevel = SettingItemModel()
            clearLevel.id = 11
            clearLevel.title = "清除等级"
            clearLevel.url = "expectopatronum://clear_level"
            list += clearLevel


            val devPage = SettingItemModel()
            devPage.id = 12
            devPage.title = "开发者选项"
            devPage.url = "expectopatronum://develop_page"
            list += devPage

            val recordMode = SettingItemModel()
            recordMode.id = 13
            recordMode.title = "采集模式"
            recordMode.url = "expectopatronum://recording_mode"
            list += recordMode
        }
        val exitModel = SettingExitModel()
        list += exitModel
        return list
    }

    override fun initActionBarTitle(): String = "设置"

    override fun initUiModel(): Int = 6

    override fun isApplySkinBg(): Boolean {
        return false
    }

    override fun onActionViewCreated(helper: UiModelActionBarHelper?) {
        super.onActionViewCreated(helper)
        // Makes the action bar background fully transparent.
        helper?.setBackgroundAlpha(0.0f)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(event: LoginEvent2) {
        finishSelfActivity()
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMainEventThread(showEnviorMentChooseEvent: EnvChooseEvent) {
        // Hidden events are ignored; any other EnvChooseEvent opens the chooser.
        if (showEnviorMentChooseEvent.isHidden()) {
            return
        }
        showEnvChooser(this)
    }

    private fun showEnvChooser(context: Context) {
        val icons = AlertDialog.Builder(context)
        val items = arrayOf<CharSequence>("临时环境", "预发环境", "线上环境")
        val curCode = AppEnvironmentManager.getInstance().getEnvironmentName()
        // If no label matches the current environment name, the first option stays preselected.
        var checkedItem: Int = 0
        for (index in items.indices) {
            if (curCode === items[index]) {
                checkedItem = index
                break
            }
        }
        icons.setTitle("请选择环境")
                .setSingleChoiceItems(items, checkedItem, object : DialogInterface.OnClickListener {
                    override fun onClick(dialog: DialogInterface?, which: Int) {
                        // The option index maps to the code string of the same digit (index 1 sets
                        // "1"). The dialog then closes, so a single tap both applies the choice
                        // and dismisses it, with no confirm step.
                        when (which) {
                            0 -> AppEnvironmentManager.getInstance().setCode("0")
                            1 -> AppEnvironmentManager.getInstance().setCode("1")
                            2 -> AppEnvironmentManager.getInstance().setCode("2")
                        }
                        dialog?.dismiss()
                    }
                })

        icons.create().show()
    }

    override fun onDestroy() {
        EventBusHolder.getInstance().unregister(this)
        super.onDestroy()
    }

    private fun bindSwitchCallback(holder: SettingItemViewHolder) {
        // Assigning the callback replaces any earlier one on this holder.
        holder.mSwitchCallBack = object : SettingItemViewHolder.ISwitchCallBack {
            // Called when the switch cannot be turned on; it only shows a toast explaining why.
            override fun onSwitchUnEnable() {
                ToastUtil.show("您的设备已支持华为/小米/vivo系统音效配置，无法开启耳返")
            }

            override fun switchEar(open: Boolean) {
                // Each toggle is tracked with its new state under the settings page before it is
                // passed to the view model.
                UserTrack.track("设置页", "耳返开关", mutableMapOf("open" to open))
                mWhaleSettingViewModel.switchEar(open)
            }

        }
    }

    companion object {
        /**
         * Companion state is shared by all instances of this activity; buildMenuItems reads this
         * flag and then clears it.
         */
        private var showDevItems = false

        fun setShowDevItems(showDevItems: Boolean) {
            WhaleSettingActivity.showDevItems = showDevItems
        }
    }

    /**
     * The empty subclass gives Gson the full ArrayList<SettingItemModel> type at runtime, which a
     * plain class reference would lose to erasure.
     */
    class MenuItemListType internal constructor() : TypeToken<ArrayList<SettingItemModel>>()
}
