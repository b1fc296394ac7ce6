package com.sl.whale.user.cell.viewholder

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.sl.whale.R
import com.selvanix.music.uikit.LegoViewHolder
import com.selvanix.music.uikit.lego.ILegoViewHolder

/**
 * Shown in place of the works of a user who has none; chosen by its id.
 */
@LegoViewHolder(id = UserHomeEmptyViewHolder.ID)
class UserHomeEmptyViewHolder : ILegoViewHolder {
    companion object {
        const val ID: String = "UserHomeEmptyViewHolder"
    }

    override fun initView(parent: ViewGroup?): View =
            LayoutInflater.from(parent?.context).inflate(R.layout.whale_viewholder_user_home_empty, parent, false)

    override fun bindData(data: Any?, position: Int, argument: Bundle?) {
    }
}
