/*
 * Drives a two-stage phone sign-in screen: the user enters a phone number and requests a
 * verification code, then enters the code and confirms. Input checks happen here, while the code
 * request and the login itself go through RegisterOrLoginViewModel, whose messageCodeResult and
 * userResult LiveData move the screen forward. A code result switches the layout to code entry and
 * starts a one-second Handler countdown that re-posts itself until it reaches zero, then shows the
 * resend icon. A user result stores the token and user, posts LoginEvent and closes the activity,
 * and onDestroy drops any pending countdown ticks.
 */
package com.sl.whale.login.view

import android.annotation.SuppressLint
import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModelProviders
import android.os.Bundle
import android.os.Handler
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.sl.whale.R
import com.sl.whale.WhaleViewIds.ViewIds
import com.sl.whale.base.WhaleUiActivity
import com.sl.whale.login.viewmodel.RegisterOrLoginViewModel
import com.sl.whale.login.event.LoginEvent
import com.sl.whale.user.manager.UserManager2
import com.sl.whale.user.util.TokenManager
import com.sl.whale.user.util.UserManager
import com.sl.whale.usertrack.UserTrack
import com.sl.whale.util.InputMethodHelper
import com.sl.whale.view.setDelayedClickListener
import com.selvanix.music.eventcenter.EventBusHolder
import com.selvanix.music.navigator.Navigator
import com.selvanix.music.uikit.IconView
import com.selvanix.music.uikit.statelayout.StateLayout
import com.selvanix.music.util.AppContextHolder
import com.selvanix.music.util.KeyboardUtil
import com.selvanix.music.util.ToastUtil

class RegisterOrLoginActivity : WhaleUiActivity(), View.OnClickListener {
    override fun initStatusBarDark(): Boolean {
        return false
    }

    override fun needUpdateStatusBarWithinSkin(): Boolean {
        return false
    }

    override fun onContentViewInit(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflaterView(inflater, R.layout.whale_activity_register_or_login, container)
    }

    override fun initBundle(bundle: Bundle) {
        super.initBundle(bundle)
        // Asks UserManager for a stored phone number as soon as the bundle is handled; the result
        // goes to a PhoneFetchCallback built around this activity.
        UserManager.getInstance().fetchPhone(PhoneFetchCallback(this))
    }

    override fun onContentViewCreated(view: View?) {
        super.onContentViewCreated(view)

        // viewModel and loadUserStatusLayout are lateinit, so they must be set here before
        // observeViewModel or any click handler reads them.
        viewModel = initViewModel()
        loadUserStatusLayout = view!!.findViewById<StateLayout>(R.id.load_user_status_layout)

        loginConfirmButton = view.findViewById<Button>(R.id.confirm)
        loginConfirmButton.setDelayedClickListener {
            UserTrack.track("登录注册页", "点击登录", null)
            // The agreement state and both text fields are read at click time, so the view model
            // gets whatever is on screen at that moment, and the state layout is handed over as
            // well.
            viewModel.login(isAgreementChecked, findViewById<EditText>(ViewIds.phoneEdit).text.toString(), findViewById<EditText>(ViewIds.messageCodeInput).text.toString(), loadUserStatusLayout)
        }
        showKeyboard(findViewById(ViewIds.phoneEdit))
        observeViewModel()
    }

    private fun initViewModel(): RegisterOrLoginViewModel {
        return ViewModelProviders.of(this, RegisterOrLoginViewModelFactory()).get(RegisterOrLoginViewModel::class.java)
    }

    override fun initListener() {
        super.initListener()
        findViewById<Button>(ViewIds.getMessageCode).setOnClickListener(this)
        findViewById<IconView>(ViewIds.refresh).setOnClickListener(this)
        findViewById<ImageView>(ViewIds.clearPhoneInput).setOnClickListener(this)
        findViewById<FrameLayout>(ViewIds.checkBoxParent).setOnClickListener(this)
        findViewById<ImageView>(ViewIds.back).setOnClickListener(this)
    }

    @SuppressLint("SetTextI18n")
    private fun observeViewModel() {
        viewModel.messageCodeResult.observe(this, Observer {
            // Only a result that carries a countDownTime moves the screen on; a null result or a
            // null countDownTime leaves the current mode untouched.
            it?.countDownTime?.let { countDown ->
                savePhoneNumber()
                switchInputMode(false)
                showKeyboard(findViewById(ViewIds.messageCodeInput))
                findViewById<IconView>(ViewIds.refresh).visibility = View.GONE
                this.countDown = countDown.toInt()
                findViewById<TextView>(ViewIds.time).text = "${this.countDown}s"
                // Removing the pending tick first stops a resend from running two countdown loops
                // at once, which would make the number drop by two each second.
                handler.removeCallbacks(countDownRunnable)
                startCountDown()
            }
        })
        viewModel.userResult.observe(this, Observer {
            it?.let {
                hideKeyboard(findViewById(ViewIds.phoneEdit))
                hideKeyboard(findViewById(ViewIds.messageCodeInput))
                TokenManager.getInstance().setToken(it.token)
                UserManager.getInstance().setUser(it)
                // If UserManager2 still reports no login after the token and user are stored, its
                // logout is called before the event is posted.
                if (!UserManager2.getInstance().isLogin) {
                    UserManager2.getInstance().logout()
                }
                EventBusHolder.get().post(LoginEvent())
                finishSelfActivity()
            }
        })
    }

    override fun onClick(v: View?) {
        // A null view returns before any branch runs.
        when (v?.id ?: return) {
            R.id.getMessageCode -> {
                requestMessageCode()
                UserTrack.track("登录注册页", "点击获取验证码", null)
            }
            R.id.refresh -> {
                UserTrack.track("登录注册页", "点击重发验证码", null)
                requestMessageCode()
            }
            R.id.clearPhoneInput -> {
                UserTrack.track("登录注册页", "点击清空手机号", null)
                findViewById<EditText>(ViewIds.phoneEdit).setText("")
                findViewById<EditText>(ViewIds.messageCodeInput).setText("")
                switchInputMode(true)
            }
            R.id.checkBoxParent -> {
                // The surrounding FrameLayout is the tap target, so the checkbox is flipped by
                // hand and its new state is what gets tracked.
                findViewById<CheckBox>(ViewIds.agree).isChecked = !findViewById<CheckBox>(ViewIds.agree).isChecked
                UserTrack.track("登录注册页", "点击同意用户协议", mapOf("state" to findViewById<CheckBox>(ViewIds.agree).isChecked))
            }
            R.id.back -> {
                hideKeyboard(findViewById(ViewIds.phoneEdit))
                hideKeyboard(findViewById(ViewIds.messageCodeInput))
                onBackPressed()
            }
        }
    }

    private fun switchInputMode(phoneMode: Boolean) {
        // The flag passed to updateTipText is the inverse of phoneMode: in code-entry mode the tip
        // shows the area code plus the number and the clear icon appears, and in phone mode it
        // shows the plain label and hides the icon. The agreement row is visible only in
        // code-entry mode.
        updateTipText(!phoneMode)
        if (phoneMode) {
            setPhoneLayoutVisibility(View.VISIBLE)
            setCodeLayoutVisibility(View.GONE)
            InputMethodHelper.show(findViewById(ViewIds.phoneEdit))
            findViewById<LinearLayout>(ViewIds.agreeLayout).visibility = View.GONE
        } else {
            setPhoneLayoutVisibility(View.GONE)
            setCodeLayoutVisibility(View.VISIBLE)
            InputMethodHelper.show(findViewById(ViewIds.messageCodeInput))
            findViewById<LinearLayout>(ViewIds.agreeLayout).visibility = View.VISIBLE
        }
    }

    private fun setPhoneLayoutVisibility(visibility: Int) {
        findViewById<LinearLayout>(ViewIds.phoneLayout).visibility = visibility
        findViewById<Button>(ViewIds.getMessageCode).visibility = visibility
    }

    private fun setCodeLayoutVisibility(visibility: Int) {
        findViewById<LinearLayout>(ViewIds.messageCodeInputLayout).visibility = visibility
        findViewById<Button>(ViewIds.confirm).visibility = visibility
    }

    private fun updateTipText(isPhoneInputMode: Boolean) {
        // Re-reads the untrimmed field text into phoneNumber on every mode switch.
        phoneNumber = findViewById<EditText>(ViewIds.phoneEdit).text.toString()
        if (isPhoneInputMode) {
            findViewById<TextView>(ViewIds.tip).text = findViewById<TextView>(ViewIds.areaCodeSpinner).text.toString() + " " + phoneNumber
            findViewById<ImageView>(ViewIds.clearPhoneInput).visibility = View.VISIBLE
        } else {
            findViewById<TextView>(ViewIds.tip).text = "手机号"
            findViewById<ImageView>(ViewIds.clearPhoneInput).visibility = View.GONE
        }
    }

    private fun startsWithOne(str: String): Boolean {
        return str.startsWith("1")
    }

    private fun requestMessageCode() {
        // The checks run in order on the trimmed text: empty first, then length, then the leading
        // digit. For example, "12345678901" passes all three, "1234567890" fails on length, and
        // "22345678901" fails on its first digit.
        phoneNumber = findViewById<EditText>(ViewIds.phoneEdit).text.toString().trim()
        when {
            TextUtils.isEmpty(phoneNumber) -> {
                ToastUtil.show("手机号不能为空哦")
            }
            phoneNumber.length != 11 -> {
                ToastUtil.show("手机号格式错误")
            }
            !startsWithOne(phoneNumber) -> {
                ToastUtil.show("手机号格式错误")
            }
            else -> {
                hideKeyboard(findViewById(ViewIds.phoneEdit))
                viewModel.requestMessageCode(phoneNumber, "1", loadUserStatusLayout)
            }
        }
    }

    override fun isApplySkinBg(): Boolean {
        return false
    }

    override fun initUiModel(): Int {
        return 4
    }

    //验证码倒计时
    private val countDownMessageWhat = 1
    private var countDown: Int = 0
    /**
     * Each tick subtracts one and then asks the handler to refresh the label; only the handler
     * decides whether to schedule the next tick.
     */
    private val countDownRunnable = Runnable {
        countDown--
        handler.sendEmptyMessage(countDownMessageWhat)
    }

    private fun startCountDown() {
        handler.postDelayed(countDownRunnable, 1000)
    }

    /**
     * Created during construction with no Looper argument, so it uses the Looper of the thread
     * that builds the activity. Starting from 60, the label reads "59s" after one second, and so
     * on. When countDown reaches 0, the label is cleared, the refresh icon appears and no further
     * tick is posted. Returning false lets the Handler's own handleMessage run as well.
     */
    private val handler = Handler(Handler.Callback {
        if (it.what == countDownMessageWhat) {
            if (countDown <= 0) {
                findViewById<TextView>(ViewIds.time).text = ""
                findViewById<IconView>(ViewIds.refresh).visibility = View.VISIBLE
            } else {
                findViewById<TextView>(ViewIds.time).text = "${countDown}s"
                startCountDown()
            }
        }
        false
    })

    private fun savePhoneNumber() {
        UserManager.getInstance().savePhone(phoneNumber)
    }

    //隐私政策
    fun clickPrivacy(v: View) {
        UserTrack.track("登录注册页", "点击隐私政策", null)
        // Tracks the tap, then opens the privacy policy page through Navigator's web route.
        Navigator.from("expectopatronum://web?url=https://web.example/h5/view/policy.html&title=隐私政策").start()
    }

    //用户协议
    fun clickUserAgreement(v: View) {
        UserTrack.track("登录注册页", "点击用户协议", null)
        Navigator.from("expectopatronum://web?url=https://web.example/h5/view/agreement.html&title=用户协议").start()
    }

    /**
     * Computed on every read, so it reflects the checkbox's current state rather than a cached
     * value.
     */
    private val isAgreementChecked: Boolean
        get() = findViewById<CheckBox>(ViewIds.agree).isChecked

    private lateinit var viewModel: RegisterOrLoginViewModel

    //手机号
    private var phoneNumber = ""

    //加载框
    private lateinit var loadUserStatusLayout: StateLayout

    private lateinit var loginConfirmButton: Button

    private fun showKeyboard(target: View) {
        // Passes the target's own context and a 100 ms delay.
        KeyboardUtil.showKeyboard(target.context, target, 100L)
    }

    private fun hideKeyboard(target: View) {
        // Uses the application context rather than the target view's context.
        KeyboardUtil.hideKeyboard(AppContextHolder.getContext(), target)
    }

    override fun isNeedInterruptFastClick(): Boolean {
        return true
    }

    override fun onDestroy() {
        // Drops queued ticks and messages so the countdown cannot update views of a destroyed
        // activity.
        handler.removeCallbacksAndMessages(null)
        super.onDestroy()
    }

    override fun onBackPressed() {
        // Back from the system or from the back icon, which routes through here, clears
        // UserManager2's login state before leaving.
        UserManager2.getInstance().clearLoginState()
        super.onBackPressed()
    }
}
