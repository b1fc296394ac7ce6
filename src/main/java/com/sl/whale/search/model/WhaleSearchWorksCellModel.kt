package com.sl.whale.search.model

import com.sl.whale.search.view.viewholder.WhaleSearchWorksViewHolder
import com.selvanix.music.component.domain.cell.CellModel
import com.selvanix.music.uikit.LegoBean

/**
 * A row of up to three works found by a search.
 */
@LegoBean(vhClass = WhaleSearchWorksViewHolder::class)
class WhaleSearchWorksCellModel : CellModel()
