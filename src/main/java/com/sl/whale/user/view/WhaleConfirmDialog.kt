package com.sl.whale.user.view

import android.content.DialogInterface
import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.sl.whale.R

/**
 * A confirm dialog: a title, an OK button and, unless it has a single button, a cancel button.
 * The listener hears OK (as onConfirm and onOk), cancel, and back.
 */
class WhaleConfirmDialog : DialogFragment() {

    interface OnDialogClickListenr {
        fun onConfirm() {}
        fun onOk() {}
        fun onCancel() {}
        fun onBack() {}
        fun onOtherClick(id: Int) {}
    }

    companion object {
        private const val KEY_TITLE = "title"
        private const val KEY_CONTENT = "content"
        private const val KEY_SINGLE_BUTTON = "single_button"
        private const val KEY_OK = "ok"
        private const val KEY_CANCEL = "cancel"

        @JvmStatic
        fun newInstance(title: String?): WhaleConfirmDialog = newInstance(title, null, false, "确认", "取消")

        @JvmStatic
        fun newInstance(title: String?, content: String?, singleButton: Boolean, okText: String?, cancelText: String?): WhaleConfirmDialog {
            return WhaleConfirmDialog().apply {
                arguments = Bundle().apply {
                    putString(KEY_TITLE, title)
                    putString(KEY_CONTENT, content)
                    putBoolean(KEY_SINGLE_BUTTON, singleButton)
                    putString(KEY_OK, okText)
                    putString(KEY_CANCEL, cancelText)
                }
            }
        }
    }

    private var listener: OnDialogClickListenr? = null

    fun setOnDialogListener(listener: OnDialogClickListenr?) {
        this.listener = listener
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.whale_common_confirm_dialog_layout, container, false)
        val args = arguments ?: Bundle()
        val title = listOf(args.getString(KEY_TITLE), args.getString(KEY_CONTENT)).filter { !TextUtils.isEmpty(it) }
        view.findViewById<TextView>(R.id.text_title).text = title.joinToString("\n")
        view.findViewById<TextView>(R.id.confirm).apply {
            text = args.getString(KEY_OK)
            setOnClickListener {
                listener?.onConfirm()
                listener?.onOk()
            }
        }
        view.findViewById<TextView>(R.id.cancel).apply {
            text = args.getString(KEY_CANCEL)
            visibility = if (args.getBoolean(KEY_SINGLE_BUTTON)) View.GONE else View.VISIBLE
            setOnClickListener { listener?.onCancel() }
        }
        return view
    }

    override fun onCancel(dialog: DialogInterface?) {
        super.onCancel(dialog)
        listener?.onBack()
    }
}
