/*
 * Shows duet participants' avatars as a FunHeadListLayout and reports a tap as the tapped
 * ParticipateUserInfo. A list must be added before the click listener is set, because
 * setOnItemClickListener returns early while no list is stored.
 */
package com.sl.whale.view.funheadview

import android.content.Context
import android.util.AttributeSet
import com.sl.whale.ktv.data.ParticipateUserInfo
import com.sl.whale.view.setDelayedClickListener

/**
 * 对唱列表
 */
class DuetHeadListLayout : FunHeadListLayout {

    constructor(context: Context) : super(context)
    constructor(context: Context, attributeSet: AttributeSet) : super(context, attributeSet)
    constructor(context: Context, attributeSet: AttributeSet, defStyleAttr: Int) : super(context, attributeSet, defStyleAttr)

    private var mUserInfo: ArrayList<ParticipateUserInfo>? = null

    fun addDuetUserInfo(userInfo: ArrayList<ParticipateUserInfo>) {
        mUserInfo = userInfo
        for (info in mUserInfo!!) {
            // A null headFile is passed as an empty string, so every participant still gets an
            // item.
            addItem(info.headFile ?: "")
        }
    }

    fun addDuetUserInfo(userInfo: ArrayList<ParticipateUserInfo>, feedUserId: String) {
        // the feed owner is moved to the front of the list
        val tempList = ArrayList<ParticipateUserInfo>()
        for (info in userInfo) {
            if (info.userId == feedUserId) {
                // Inserting at index 0 puts the feed owner first while the others keep their
                // order; if several entries match feedUserId, the last match ends up first.
                tempList.add(0, info)
            } else {
                tempList.add(info)
            }
        }
        addDuetUserInfo(tempList)
    }

    override fun setOnItemClickListener(listener: OnItemClickListener) {
        if (mUserInfo == null) return
        mOnItemClickListener = listener

        this.mPlayerListView.forEachIndexed { index, it ->
            it.get()?.run {
                this.setDelayedClickListener {
                    this@DuetHeadListLayout.mOnItemClickListener?.run {
                        // The view's position in mPlayerListView is used as the index into
                        // mUserInfo, so both must stay the same size and in the same order.
                        this.onItemClick(this@DuetHeadListLayout.mUserInfo!![index])
                    }
                }
            }
        }
    }
}
