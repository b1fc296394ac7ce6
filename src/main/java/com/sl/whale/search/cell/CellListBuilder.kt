package com.sl.whale.search.cell

/**
 * Hands on the items of each page so that grid rows of [columnCount] stay full: while more pages
 * follow, the items that would only half fill a last row wait for the next page.
 */
class CellListBuilder<T>(private val columnCount: Int) {
    private val pending = ArrayList<T>()

    fun build(list: List<T>?, hasMore: Boolean): MutableList<T> {
        if (list != null) {
            pending.addAll(list)
        }
        val count = if (hasMore) pending.size - pending.size % columnCount else pending.size
        val items = ArrayList(pending.subList(0, count))
        pending.subList(0, count).clear()
        return items
    }
}
