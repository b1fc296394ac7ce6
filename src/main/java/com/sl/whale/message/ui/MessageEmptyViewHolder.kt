/*
 * Shows a fixed empty-state layout for the message list; it is registered under a string id rather
 * than a bean class and has nothing to bind.
 */
package com.sl.whale.message.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.sl.whale.R
import com.selvanix.music.uikit.LegoViewHolder
import com.selvanix.music.uikit.lego.ILegoViewHolder

@LegoViewHolder(id = MessageEmptyViewHolder.ID)
class MessageEmptyViewHolder : ILegoViewHolder{
    companion object {
        const val ID: String = "MessageEmptyViewHolder"
    }

    /**
     * The layout is static, so no data is read here.
     */
    override fun bindData(data: Any?, position: Int, argument: Bundle?) {

    }

    override fun initView(parent: ViewGroup?): View {
        val view = LayoutInflater.from(parent?.context)
            .inflate(R.layout.whale_viewholder_message_empty, parent, false)

        return view
    }

}
