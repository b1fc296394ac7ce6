/*
 * Renders the logout row of the settings list: binding attaches a click handler that tracks the
 * tap and shows a confirmation dialog over the current top activity. The dialog's listener tracks
 * the choice with a "true" or "false" state. Confirming clears stored user info, then logs out and
 * dismisses the dialog; cancelling only dismisses it.
 */
package com.sl.whale.user.cell.viewholder

import android.os.Bundle
import android.support.v4.app.FragmentActivity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.sl.whale.R
import com.sl.whale.user.cell.model.SettingExitModel
import com.sl.whale.user.manager.UserManager2
import com.sl.whale.user.util.DialogUtil
import com.sl.whale.user.util.JumperManager
import com.sl.whale.user.view.WhaleConfirmDialog
import com.sl.whale.usertrack.UserTrack
import com.selvanix.music.uikit.LegoViewHolder
import com.selvanix.music.uikit.lego.ILegoViewHolder

@LegoViewHolder(bean = SettingExitModel::class)
class SettingExitViewHolder : ILegoViewHolder {
    /**
     * Assigned in initView and used in bindData, so initView must run first or a lateinit access
     * exception is thrown.
     */
    private lateinit var mView: View


    class ExitConfirmListener internal constructor(private val dialog: WhaleConfirmDialog) : WhaleConfirmDialog.OnDialogClickListenr {

        override fun onCancel() {
            dialog.dismiss()

            UserTrack.track("", "点击退出确认", mapOf("state" to "false"))
        }

        override fun onConfirm() {
            UserTrack.track("", "点击退出确认", mapOf("state" to "true"))

            UserManager2.getInstance().clearUserInfo()
            UserManager2.getInstance().logout(JumperManager.getInstance().topActivityIfExist, Runnable { })
            dialog.dismiss()
        }

        override fun onBack() {

        }
    }

    override fun bindData(data: Any?, position: Int, argument: Bundle?) {
        mView.setOnClickListener({
            showConfirmDialog()
        })
    }

    override fun initView(parent: ViewGroup?): View {
        mView = LayoutInflater.from(parent?.context).inflate(R.layout.whale_viewholder_setting_exit, parent, false)
        return mView
    }

    private fun showConfirmDialog() {
        val param = ""
        UserTrack.track("", "点击退出登录", null)

        val dialog = WhaleConfirmDialog.newInstance(param)
        dialog.setOnDialogListener(ExitConfirmListener(dialog))

        // There may be no top activity, so the cast is nullable and a null activity is passed on
        // to DialogUtil.
        val activity = JumperManager.getInstance().topActivityIfExist as FragmentActivity?
        DialogUtil.showDialog(dialog, activity, "exitDialog")
    }
}
