/*
 * Shows an untitled dialog at the bottom of the screen with two choice labels and a cancel label,
 * and reports taps through OnSexChooseDialogListener. The caller sets the listener before showing.
 * onCreateView styles the window, inflates the layout, looks up the views and wires the click
 * handlers, in that order. A choice tap sends that label's displayed text to onConfrm, and cancel
 * calls onCancle. Neither tap closes the dialog, so closing is left to the listener. Tapping the
 * empty area only dismisses, with no callback, and every dismiss clears the handlers and the
 * listener.
 */
package com.sl.whale.user.view

import android.content.DialogInterface
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.TextView

import com.sl.whale.R

class WhaleSexChooseDialog : DialogFragment() {
    private var mEmptyArea: View? = null

    private var mManTv: TextView? = null

    private var mWomanTv: TextView? = null

    private var mCancel: TextView? = null

    /**
     * Cleared in onDismiss, so a listener set once lasts only until the first dismiss.
     */
    private var mOnSexChooseDialogListener: OnSexChooseDialogListener? = null

    fun setOnSexChooseDialogListener(listener: OnSexChooseDialogListener) {
        mOnSexChooseDialogListener = listener
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // setStyle only takes effect before the dialog is created, so it has to be called here
        // rather than in onCreateView.
        setStyle(DialogFragment.STYLE_NORMAL, R.style.dialog_fragment)
    }

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // The dialog already exists when onCreateView runs. The no-title request must come before
        // the dialog's content is set.
        dialog.run {
            requestWindowFeature(Window.FEATURE_NO_TITLE)
            window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            window.setGravity(Gravity.BOTTOM)
        }

        val view = inflater?.inflate(R.layout.whale_sexchoose_dialog_layout, container, false)
        initViews(view)
        initListener()
        return view
    }

    private fun initViews(view: View?) {
        mManTv = view?.findViewById(R.id.man)
        mWomanTv = view?.findViewById(R.id.woman)
        mCancel = view?.findViewById(R.id.cancel)
        mEmptyArea = view?.findViewById(R.id.emptyArea)
    }

    private fun initListener() {
        mEmptyArea?.setOnClickListener {
            this@WhaleSexChooseDialog.dismiss()
        }

        // The listener gets the label text rather than a fixed code, so changing the layout
        // strings changes the value received.
        mManTv?.setOnClickListener { mOnSexChooseDialogListener?.onConfrm((it as TextView).text.toString()) }
        mWomanTv?.setOnClickListener { mOnSexChooseDialogListener?.onConfrm((it as TextView).text.toString()) }
        mCancel?.setOnClickListener { mOnSexChooseDialogListener?.onCancle() }

    }

    override fun onDismiss(dialog: DialogInterface?) {
        mEmptyArea?.setOnClickListener(null)
        mManTv?.setOnClickListener(null)
        mWomanTv?.setOnClickListener(null)
        mCancel?.setOnClickListener(null)
        mOnSexChooseDialogListener = null
        super.onDismiss(dialog)
    }

    interface OnSexChooseDialogListener {
        fun onCancle()
        fun onConfrm(choose: String)
    }
}
