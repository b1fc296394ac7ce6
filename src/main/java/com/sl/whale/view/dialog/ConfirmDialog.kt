/*
 * A centered confirmation dialog with a transparent window background, an optional title, an OK
 * button and an optional cancel button, assembled by its nested Builder. The Builder only collects
 * values; create() builds the dialog and applies them. Each button runs its listener and then
 * dismisses the dialog. The views are looked up lazily, so they are first read only after
 * setContentView in init.
 */
package com.sl.whale.view.dialog

import android.content.Context
import android.graphics.drawable.ColorDrawable
import android.support.v7.app.AppCompatDialog
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.Window
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView

import com.sl.whale.R
import com.sl.whale.WhaleViewIds
import com.selvanix.music.util.DensityUtil

class ConfirmDialog(context: Context) : AppCompatDialog(context) {

    private val layoutContent: View by lazy { findViewById<LinearLayout>(WhaleViewIds.ViewIds.layout_content) }
    private val textTitle: TextView by lazy { findViewById<TextView>(WhaleViewIds.ViewIds.text_title) }
    private val textOk: TextView by lazy { findViewById<TextView>(WhaleViewIds.ViewIds.confirm) }
    private val textCancel: TextView by lazy { findViewById<TextView>(WhaleViewIds.ViewIds.cancel) }

    /**
     * configureWindow must run before setContentView, because requestFeature is rejected once
     * content is set. The content width is then the screen width minus 62dp, which leaves 31dp on
     * each side.
     */
    init {
        configureWindow()
        setContentView(R.layout.whale_common_confirm_dialog_layout)
        layoutContent.layoutParams = FrameLayout.LayoutParams(DensityUtil.getScreenWidth() - DensityUtil.dpToPx(62f), FrameLayout.LayoutParams.WRAP_CONTENT)
    }

    override fun setTitle(title: CharSequence?) {
        // TextUtils.isEmpty treats null as empty, so both null and "" hide the title instead of
        // leaving a blank row.
        if (TextUtils.isEmpty(title)) {
            textTitle.visibility = View.GONE
        } else {
            textTitle.text = title
            textTitle.visibility = View.VISIBLE
        }
    }

    /**
     * The OK button is never hidden, and a null listener still dismisses the dialog on click.
     */
    private fun setOkButton(text: CharSequence?, okButtonListener: View.OnClickListener?) {
        textOk.text = text
        textOk.setOnClickListener {
            okButtonListener?.onClick(it)
            dismiss()
        }
    }

    private fun setCancelButton(text: CharSequence?, cancelButtonListener: View.OnClickListener?) {
        // When the text is null or empty, cancel is hidden and no click listener is attached.
        if (TextUtils.isEmpty(text)) {
            textCancel.visibility = View.GONE
        } else {
            textCancel.text = text
            textCancel.visibility = View.VISIBLE
            textCancel.setOnClickListener {
                cancelButtonListener?.onClick(it)
                dismiss()
            }
        }
    }

    private fun configureWindow() {
        val window = window
        // With no window, the gravity, title feature and background are left unchanged.
        if (window != null) {
            val wlp = window.attributes

            wlp.gravity = Gravity.CENTER
            window.attributes = wlp

            window.requestFeature(Window.FEATURE_NO_TITLE)
            window.setBackgroundDrawable(ColorDrawable(android.graphics.Color.TRANSPARENT))
        }
    }

    class Builder(private val context: Context) {

        private var title: CharSequence? = null

        private var okText: CharSequence? = null
        private var okListener: View.OnClickListener? = null

        private var cancelText: CharSequence? = null
        private var cancelListener: View.OnClickListener? = null

        private var cancelable: Boolean = true

        fun setTitle(title: CharSequence): Builder {
            this.title = title
            return this
        }

        fun setOkButton(text: CharSequence, listener: View.OnClickListener): Builder {
            this.okText = text
            this.okListener = listener
            return this
        }

        fun setCancelButton(text: CharSequence, listener: View.OnClickListener): Builder {
            this.cancelText = text
            this.cancelListener = listener
            return this
        }

        /**
         * Fields that were never set stay null. No title hides the title, no cancel text hides
         * cancel, and no OK text leaves the OK button showing empty text.
         */
        fun create(): ConfirmDialog {
            return ConfirmDialog(context).apply {
                // Inside apply, these calls resolve to the new dialog's methods rather than the
                // Builder's. The nested class can reach the dialog's private button setters.
                setTitle(title)
                setOkButton(okText, okListener)
                setCancelButton(cancelText, cancelListener)
                setCancelable(cancelable)
                // The same flag controls both back-key cancelling and dismissal on touches outside
                // the window.
                setCanceledOnTouchOutside(cancelable)
            }
        }
    }
}
