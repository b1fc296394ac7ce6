package com.sl.whale.search.util.track

import com.selvanix.music.common.service.paging.PagedListAdapter
import com.selvanix.music.component.domain.cell.CellModel

/**
 * The position of a clicked item in a result list, for tracking: its row, or the row of the
 * grid cell it stands in; -1 when it is not shown.
 */
object ClickPositionHelper {
    @JvmStatic
    fun getClickPosition(adapter: PagedListAdapter, data: Any?): Int =
        adapter.currentList.indexOfFirst { it === data || (it is CellModel && it.rowList.any { item -> item === data }) }
}
