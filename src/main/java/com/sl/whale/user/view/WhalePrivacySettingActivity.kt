/*
 * Shows two text buttons that turn duet on or off through WhalePrivacySettingViewModel, dims each
 * button while it is pressed, and closes the screen when a DuetConfigEvent arrives on the main
 * thread. The activity registers with the event bus once its content view exists and unregisters
 * in onDestroy, so it can only receive events between those two calls. The view model is created
 * lazily, on the first button click.
 */
package com.sl.whale.user.view

import android.arch.lifecycle.ViewModelProviders
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.sl.whale.R
import com.sl.whale.base.WhaleUiActivity
import com.sl.whale.user.event.DuetConfigEvent
import com.sl.whale.user.viewmodel.WhalePrivacySettingViewModel
import com.selvanix.music.eventcenter.EventBusHolder
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class WhalePrivacySettingActivity : WhaleUiActivity(), View.OnTouchListener {
    /**
     * Both views stay null if the layout has no view with that id or the view is not a TextView,
     * and every use below is null-safe.
     */
    private var enableDuetView: TextView? = null
    private var disableDuetView: TextView? = null
    private val mViewModel by lazy {
        ViewModelProviders.of(this).get(WhalePrivacySettingViewModel::class.java)
    }

    override fun onContentViewInit(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflaterView(inflater, R.layout.activity_privacy_setting, container)
    }

    override fun initActionBarTitle(): String = "隐私设置"

    override fun isApplySkinBg(): Boolean = false

    override fun onContentViewCreated(view: View?) {
        super.onContentViewCreated(view)
        // Paired with the unregister in onDestroy; without this call onEventMainThread never
        // fires.
        EventBusHolder.getInstance().register(this)
    }

    override fun initView() {
        enableDuetView = findViewById<View>(R.id.enable_duet) as? TextView
        disableDuetView = findViewById<View>(R.id.disable_duet) as? TextView
    }

    override fun initListener() {
        enableDuetView?.setOnClickListener {
            mViewModel.enableDuet()
        }
        disableDuetView?.setOnClickListener {
            mViewModel.disableDuet()
        }

        enableDuetView?.setOnTouchListener(this)
        disableDuetView?.setOnTouchListener(this)
    }

    override fun onTouch(v: View?, event: MotionEvent?): Boolean {
        // v is compared with the stored views by equality, so only the two duet buttons get the
        // press feedback.
        when (v) {
            enableDuetView,
            disableDuetView -> {
                val action = event?.action
                when {
                    action == MotionEvent.ACTION_DOWN -> {
                        // A pressed button drops to 30% opacity; UP or CANCEL restores full
                        // opacity, so a press that slides off the button does not leave it dimmed.
                        v?.alpha = 0.3F
                    }
                    action == MotionEvent.ACTION_UP
                            || action == MotionEvent.ACTION_CANCEL -> {
                        v?.alpha = 1F
                    }
                }
            }
        }
        return super.onTouchEvent(event)
    }

    override fun onDestroy() {
        EventBusHolder.getInstance().unregister(this)
        super.onDestroy()
    }

    /**
     * Any DuetConfigEvent closes the screen, whatever its contents.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(event: DuetConfigEvent) {
        finishSelfActivity()
    }
}
