/*
 * Sets up push delivery at startup. It picks ACCS hosts and an SDK environment from the app's
 * environment type, initialises the "default" ACCS client, binds the app to it, and registers for
 * Agoo pushes with WhaleAgooService as the receiver. It can also register the Xiaomi and Huawei
 * channels. After that it binds the current user id as the push alias and registers itself on the
 * event bus, so user-info updates rebind the alias and logouts remove it. init must run before the
 * event handlers can fire, because they only receive events once this object is registered.
 */
package com.sl.whale.agoo

import android.app.Activity
import android.app.Application

import com.sl.whale.env.EnvConfig
import com.sl.whale.login.event.LogoutEvent
import com.sl.whale.login.event.UpdateUserInfoEvent
import com.sl.whale.user.util.UserManager
import com.sl.whale.util.TtidUtil
import com.taobao.accs.ACCSClient
import com.taobao.accs.AccsClientConfig
import com.taobao.accs.AccsException
import com.taobao.agoo.ICallback
import com.taobao.agoo.TaobaoRegister
import com.selvanix.basic.rtenviroment.ApplicationEnvironment
import com.selvanix.basic.rtenviroment.EnvironmentHolder
import com.selvanix.music.eventcenter.EventBusHolder
import com.selvanix.music.util.AppContextHolder
import com.selvanix.music.util.MainHandler
import com.selvanix.music.util.logtrack.LogTracker

import org.android.agoo.huawei.HuaWeiRegister
import org.android.agoo.xiaomi.MiPushRegistar
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

object AgooManager {

    fun init() {
        val env = EnvConfig.instance.getEnvType()
        val acsHost : String
        val acsIpHost : String
        val configEnv : Int

        // Environment type 1 selects the wapa hosts and SDK environment 1. Type 2 and every other
        // value share the openacs hosts and environment 0, so an unknown type falls back to the
        // same settings as type 2.
        when (env) {
            1 -> {
                acsHost = "msgacs.wapa.taobao.com"
                acsIpHost = "acs.wapa.taobao.com"
                configEnv = 1
            }
            2 -> {
                acsHost = "openacs.m.taobao.com"
                acsIpHost = "openjmacs.m.taobao.com"
                configEnv = 0
            }
            else -> {
                acsHost = "openacs.m.taobao.com"
                acsIpHost = "openjmacs.m.taobao.com"
                configEnv = 0
            }
        }

        //设置当前 SDK 的接入环境
        TaobaoRegister.setEnv(AppContextHolder.getContext(), configEnv)

        // An AccsException thrown anywhere in this block skips the steps after it, including Agoo
        // and vendor registration, but the alias binding and event bus registration below still
        // run.
        try {
            val config = AccsClientConfig.Builder()
                .setAppKey(EnvConfig.instance.getAppKey())
                .setTag("default")
                .setConfigEnv(configEnv)
                .setInappHost(acsHost)
                .setInappPubKey(10)
                .setChannelHost(acsIpHost)
                .setChannelPubKey(10)
                .build()

            ACCSClient.init(AppContextHolder.getContext(), config)

            // Both calls rely on the client just initialised under the "default" tag: bindAccs
            // looks it up by that tag, and registerTaobao passes the same tag.
            bindAccs()
            registerTaobao()

            // Vendor channels are registered only when MainHandler.shouldRegisterVendor approves
            // this context.
            if (MainHandler.shouldRegisterVendor(AppContextHolder.getContext())) {
                MiPushRegistar.register(AppContextHolder.getContext(), "YOUR_MIPUSH_APP_ID", "YOUR_MIPUSH_APP_KEY") //注册小米
                val context = AppContextHolder.getContext()
                // HuaWeiRegister is given an Application. An Activity context is unwrapped to its
                // application, and any other context type skips Huawei registration.
                if (context is Application) {
                    HuaWeiRegister.register(context)
                } else if (context is Activity) {
                    HuaWeiRegister.register(context.application)
                }
            }
        } catch (e: AccsException) {
            e.printStackTrace()
        }

        //绑定当前登录用户
        bindUser(UserManager.getUser().userId)
        //监听登录与登出事件
        EventBusHolder.getEventBus().register(this)
    }

    private fun registerTaobao() {
        val applicationEnvironment: ApplicationEnvironment = EnvironmentHolder.environment
        val mTtid: String = TtidUtil.getTtid()
        //注册推送Service
        TaobaoRegister.setAgooMsgReceiveService(WhaleAgooService::class.java.name)
        TaobaoRegister.register(AppContextHolder.getContext(), "default", EnvConfig.instance.getAppKey(), "YOUR_AGOO_APP_SECRET", mTtid, RegisterCallback())
    }

    private fun bindAccs() {
        val mTtid: String = TtidUtil.getTtid()
        ACCSClient.getAccsClient("default")
            .bindApp(mTtid, AccsAppReceiver())
    }

    /**
     * Both subscribers run on the main thread.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun updateUserInfoEvent(event: UpdateUserInfoEvent) {
        //绑定当前登录用户
        bindUser(UserManager.getUser().userId)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun logoutEvent(event: LogoutEvent) {
        unbindUser()
    }

    /**
     * Pushes addressed to this alias reach the device; success or failure is only logged through
     * aliasCallback.
     */
    fun bindUser(userId: String) {
        // 用户登录之后调用此接口可以使用别名推送
        LogTracker.debug("bindUser")
        TaobaoRegister.setAlias(AppContextHolder.getContext(), userId, aliasCallback);
    }

    fun unbindUser() {
        LogTracker.debug("unBindUser")
        //退出登录解绑接口
        TaobaoRegister.removeAlias(AppContextHolder.getContext(), aliasCallback)
    }

    /**
     * The same callback serves setAlias and removeAlias, so a removeAlias failure is logged with
     * the bindUser wording.
     */
    private val aliasCallback = object : ICallback {
        override fun onSuccess() {
            LogTracker.debug("bindUser success")
        }

        override fun onFailure(errorCode: String?, errorMessage: String?) {
            LogTracker.debug("bindUser fail:p0 $errorCode p1:$errorMessage")
        }
    }
}
