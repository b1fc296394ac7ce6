package com.sl.whale.user.cell.viewholder

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.sl.whale.R
import com.sl.whale.user.cell.model.UserHomeTitleModel
import com.selvanix.music.uikit.LegoViewHolder
import com.selvanix.music.uikit.lego.ILegoViewHolder

@LegoViewHolder(bean = UserHomeTitleModel::class)
class UserHomeTitleViewHolder : ILegoViewHolder {
    private lateinit var mTitle: TextView

    override fun initView(parent: ViewGroup?): View {
        mTitle = LayoutInflater.from(parent?.context).inflate(R.layout.whale_viewholder_user_home_title, parent, false) as TextView
        return mTitle
    }

    override fun bindData(data: Any?, position: Int, argument: Bundle?) {
        if (data is UserHomeTitleModel) {
            mTitle.text = data.title
        }
    }
}
