/*
 * Renders one associated-keyword suggestion as a single line of text. A tap anywhere on the row
 * goes to an optional CommonOnClickListener, together with the row's item. initView must run
 * before bindData, because bindData writes to the lateinit views that initView inflates.
 */
package com.sl.whale.search.view.viewholder

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.sl.whale.R
import com.sl.whale.search.model.resp.WhaleAssociaiteItemResp
import com.sl.whale.widget.CommonOnClickListener
import com.selvanix.music.uikit.LegoViewHolder
import com.selvanix.music.uikit.lego.ILegoViewHolder

@LegoViewHolder(bean = WhaleAssociaiteItemResp::class)
class WhaleAssociateViewHolder : ILegoViewHolder {

    private lateinit var mTitle1: TextView
    private lateinit var mView: View
    private var mCommonOnClickListener: CommonOnClickListener? = null

    /**
     * The click handler reads this field at tap time, so a listener set after bindData still
     * receives clicks; with none set, taps do nothing.
     */
    fun setCommonClickListener(listener: CommonOnClickListener) {
        mCommonOnClickListener = listener
    }

    override fun bindData(data: Any?, position: Int, argument: Bundle?) {
        // Data of any other type leaves the text and click handler from the previous bind in
        // place.
        if (data is WhaleAssociaiteItemResp) {
            this.mTitle1.text = data.keyword
            this.mView.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View) {
                    mCommonOnClickListener?.onClick(view, data)
                }
            })
        }
    }

    override fun initView(parent: ViewGroup?): View {

        this.mView = LayoutInflater.from(parent?.context).inflate(R.layout.whale_accosiaite_viewholder_layout, parent, false)
        this.mTitle1 = this.mView.findViewById(R.id.title1) as TextView

        return this.mView
    }
}
