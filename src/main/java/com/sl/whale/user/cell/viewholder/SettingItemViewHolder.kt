/*
 * Binds one SettingItemModel settings row: the model sets the title, subtitle, arrow icon and
 * switch, a tap opens the model's url, and switch changes go to an external callback. While
 * attached to the window the holder listens on the event bus, so cache-cleared and
 * environment-change events refresh the subtitle of rows 9 and 10. Row 9 also recomputes the cache
 * size on every bind, posting the result through MainHandler.
 */
package com.sl.whale.user.cell.viewholder

import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Switch
import android.widget.TextView
import com.sl.whale.R
import com.sl.whale.common.manager.WhaleCacheCleaner
import com.sl.whale.common.manager.WhaleFileManager
import com.sl.whale.user.event.CacheClearedEvent
import com.sl.whale.user.event.EnvChooseEvent
import com.sl.whale.user.cell.model.SettingItemModel
import com.sl.whale.util.AppEnvironmentManager
import com.selvanix.music.eventcenter.EventBusHolder
import com.selvanix.music.navigator.NavigatorBuilder
import com.selvanix.music.uikit.IconView
import com.selvanix.music.uikit.LegoViewHolder
import com.selvanix.music.uikit.lego.ILegoViewHolder
import com.selvanix.music.uikit.lego.ILifecycleLegoViewHolder
import com.selvanix.music.util.MainHandler
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

@LegoViewHolder(bean = SettingItemModel::class)
class SettingItemViewHolder : ILifecycleLegoViewHolder {
    /**
     * Last bound model, read through data so async results and events apply only if the holder
     * still shows the expected row.
     */
    private var mModel: SettingItemModel? = null

    private lateinit var mTitle: TextView
    private lateinit var mSubTitle: TextView
    private lateinit var mIconEnter: IconView

    private lateinit var mSwitch: Switch

    private lateinit var view: View

    private val mCacheManager = WhaleCacheCleaner()

    /**
     * Set by the list's owner; while it is null the switch handlers do nothing.
     */
    var mSwitchCallBack: ISwitchCallBack? = null

    /**
     * Does nothing for a null or empty url; otherwise navigates, requiring login first when
     * needLogin is set on the bound model.
     */
    private class ItemClickListener(private val model: SettingItemModel, private val data: Any?) : View.OnClickListener {

        override fun onClick(view: View) {
            if (!TextUtils.isEmpty(model.url)) {
                val settingItemModel = data as SettingItemModel?
                if (settingItemModel!!.needLogin) {
                    NavigatorBuilder.of(model.url).requireLogin().start()
                } else {
                    NavigatorBuilder.of(model.url).start()
                }
            }
        }

    }

    /**
     * Receives the computed size and posts the subtitle write through MainHandler instead of
     * touching the TextView inside the callback.
     */
    private class FileSizeCallback internal constructor(private val holder: SettingItemViewHolder) : WhaleFileManager.IFileSizeCallback {

        override fun getFileSize(fileSize: Double) {


            MainHandler.handler.post(FileSizeUpdater(this, fileSize))
        }


        private class FileSizeUpdater(private val callback: FileSizeCallback, private val fileSize: Double) : Runnable {

            override fun run() {
                // Re-checks the id when the runnable runs, so a size arriving after the holder was
                // rebound to another row is dropped. The raw Double is shown as-is, e.g. 12.5
                // becomes "12.5".
                if (callback.holder.data != null && callback.holder.data!!.id == 9) {
                    callback.holder.mSubTitle.text = fileSize.toString()
                }
            }
        }
    }

    override fun onViewDetachedFromWindow(viewHolder: ILegoViewHolder) {
        EventBusHolder.getInstance().unregister(this)
    }

    override fun onViewAttachedToWindow(viewHolder: ILegoViewHolder) {
        EventBusHolder.getInstance().register(this)
    }

    override fun bindData(data: Any?, position: Int, argument: Bundle?) {


        if (data is SettingItemModel) {
            mModel = data
            val model = data as SettingItemModel
            // A null title or subtitle keeps whatever text the view already had, e.g. from a
            // previous bind.
            if (model.title != null) {
                mTitle.text = model.title
            }

            if (model.subTitle != null) {
                mSubTitle.text = model.subTitle
            }

            if (model.showIconEnter) {
                mIconEnter.visibility = View.VISIBLE
            } else {
                mIconEnter.visibility = View.GONE
            }

            if (model.showSwitch) {
                mSwitch.visibility = View.VISIBLE
                mSwitch.isChecked = model.switchDeffaultValue
            } else {
                mSwitch.visibility = View.GONE
            }
            // Replaced on every bind; only row id 14 reports changes, through switchEar.
            mSwitch.setOnCheckedChangeListener({ _, isChecked ->
                when (data.id) {
                    14 -> mSwitchCallBack?.switchEar(isChecked)
                }
            })

            // Returning true consumes the touch, so a disabled switch cannot be toggled;
            // onSwitchUnEnable lets the owner react instead.
            mSwitch.setOnTouchListener({ _, _ ->
                if (model.switchEnableValue) {
                    false
                } else {
                    mSwitchCallBack?.onSwitchUnEnable()
                    true
                }
            })
            view.setOnClickListener(ItemClickListener(model, data))

            if (data.id == 9) {
                getCacheMemory()
            }
        }
    }


    override fun initView(parent: ViewGroup?): View {
        view = LayoutInflater.from(parent?.context).inflate(R.layout.whale_viewholder_setting_item, parent, false)


        initViews(view)
        return view
    }

    private fun initViews(view: View) {
        mTitle = view.findViewById<View>(R.id.title) as TextView
        mSubTitle = view.findViewById<View>(R.id.subTitle) as TextView
        mIconEnter = view.findViewById<View>(R.id.enter) as IconView
        mSwitch = view.findViewById<View>(R.id.setting_switch) as Switch
    }

    val data: SettingItemModel?
        get() = mModel

    interface ISwitchCallBack {
        fun switchEar(open: Boolean)

        fun onSwitchUnEnable()
    }

    /**
     * Every attached holder recomputes the size after a cache clear, but FileSizeUpdater only
     * writes it when the row is id 9.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMainEventThread(clearMemoryEvent: CacheClearedEvent) {
        getCacheMemory()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMainEventThread(showEnviorMentChooseEvent: EnvChooseEvent) {
        // Only a changed environment updates row 10's subtitle, using the current environment
        // name.
        if (showEnviorMentChooseEvent.isChanged()) {
            if (data != null && data!!.id == 10) {

                mSubTitle.text = AppEnvironmentManager.getInstanceLazy().getEnvironmentName()
            }
        }
    }

    private fun getCacheMemory() {
        mCacheManager.calculateSize(FileSizeCallback(this))
    }
}
