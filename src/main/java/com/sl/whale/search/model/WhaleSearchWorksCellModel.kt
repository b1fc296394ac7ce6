package com.sl.whale.search.model

import com.selvanix.music.component.domain.cell.CellModel

/**
 * A row of up to three works found by a search.
 */
class WhaleSearchWorksCellModel : CellModel()
