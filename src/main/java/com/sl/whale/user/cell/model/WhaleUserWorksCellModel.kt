package com.sl.whale.user.cell.model

import com.sl.whale.user.cell.viewholder.WhaleUserWorksCellViewHolder
import com.selvanix.music.component.domain.cell.CellModel
import com.selvanix.music.uikit.LegoBean

/**
 * A row of up to three of a user's works.
 */
@LegoBean(vhClass = WhaleUserWorksCellViewHolder::class)
class WhaleUserWorksCellModel : CellModel()
