package com.selvanix.music.component.viewbinder

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import com.selvanix.music.component.domain.cell.CellModel
import com.selvanix.music.component.domain.cell.CellModelConverter
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

class WorkCell(context: Context) : BaseViewItem(context) {
    var shown: Any? = null

    override fun bindData(data: Any?, position: Int) {
        shown = data
    }
}

class WorksRow : CellModel()

class WorksRowHolder(context: Context) : BaseLegoViewHolder() {
    private val cells: MutableList<BaseViewItem> = MutableList(3) { WorkCell(context) }

    override fun initView(parent: ViewGroup?): View = LinearLayout(parent?.context)

    override fun getCellItemList(): MutableList<BaseViewItem> = cells
}

@RunWith(RobolectricTestRunner::class)
class BaseLegoViewHolderTest {

    @Test
    fun aGridRowShowsItsItemsInOrderAndHidesTheCellsLeftOver() {
        val rows = CellModelConverter.convert(WorksRow::class.java, listOf("a", "b", "c", "d", "e"))
        assertEquals(listOf(listOf("a", "b", "c"), listOf("d", "e")), rows.map { it.rowList })

        val holder = WorksRowHolder(RuntimeEnvironment.getApplication())
        val clicks = ArrayList<String>()
        holder.setCellItemClickListener(object : OnCellItemTrackListener {
            override fun onItemClick(data: Any?, index: Int, row: Int, column: Int) {
                clicks.add("$data@$row,$column")
            }

            override fun onItemImpress(view: View?, data: Any?, index: Int, row: Int, column: Int) {}
        })
        holder.bindData(rows[0], 0, null)
        holder.bindData(rows[1], 1, null)
        val cells = holder.getCellItemList().map { it as WorkCell }

        assertEquals(listOf("d", "e"), cells.take(2).map { it.shown })
        assertEquals(listOf(View.VISIBLE, View.VISIBLE, View.INVISIBLE), cells.map { it.visibility })
        cells[1].performClick()
        cells[2].performClick()
        assertEquals(listOf("e@1,1"), clicks)
    }
}
