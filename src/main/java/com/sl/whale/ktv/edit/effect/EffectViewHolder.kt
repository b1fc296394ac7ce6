package com.sl.whale.ktv.edit.effect

import android.graphics.Color
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.selvanix.music.uikit.LegoViewHolder
import com.selvanix.music.uikit.lego.ILegoViewHolder

/**
 * An effect's name, marked when it is the one in use; a tap hands it to onPick.
 */
@LegoViewHolder(bean = EffectVO::class)
class EffectViewHolder : ILegoViewHolder {

    var onPick: ((EffectVO) -> Unit)? = null
    private lateinit var mNameView: TextView

    override fun initView(parent: ViewGroup?): View {
        mNameView = TextView(parent!!.context).apply {
            gravity = Gravity.CENTER
            setPadding(32, 24, 32, 24)
        }
        return mNameView
    }

    override fun bindData(data: Any?, position: Int, argument: Bundle?) {
        val item = data as EffectVO
        mNameView.text = item.name
        mNameView.setTextColor(if (item.selected) Color.parseColor("#FF3D6A") else Color.WHITE)
        mNameView.setOnClickListener { onPick?.invoke(item) }
    }
}
