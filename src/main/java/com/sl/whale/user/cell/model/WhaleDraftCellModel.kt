package com.sl.whale.user.cell.model

import com.sl.whale.user.cell.viewholder.DraftCellViewHolder
import com.selvanix.music.component.domain.cell.CellModel
import com.selvanix.music.uikit.LegoBean

/**
 * A row of up to three of the user's drafts.
 */
@LegoBean(vhClass = DraftCellViewHolder::class)
class WhaleDraftCellModel : CellModel()
