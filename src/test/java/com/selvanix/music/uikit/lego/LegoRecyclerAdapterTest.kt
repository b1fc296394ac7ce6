package com.selvanix.music.uikit.lego

import android.os.Bundle
import android.support.v4.app.FragmentActivity
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.selvanix.music.uikit.LegoBean
import com.selvanix.music.uikit.lego.adapter.LegoRecyclerViewHolder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import android.os.Looper

@LegoBean(vhClass = NameHolder::class)
class NameBean(val name: String)

class NameHolder : ILifecycleLegoViewHolder, IDestroyLegoViewHolder {
    lateinit var text: TextView
    val events = ArrayList<String>()

    override fun initView(parent: ViewGroup?): View {
        text = TextView(parent!!.context)
        return text
    }

    override fun bindData(data: Any?, position: Int, argument: Bundle?) {
        text.text = (data as NameBean).name
    }

    override fun onViewAttachedToWindow(holder: ILegoViewHolder) { events.add("attached") }

    override fun onViewDetachedFromWindow(holder: ILegoViewHolder) { events.add("detached") }

    override fun onDestroy(holder: ILegoViewHolder) { events.add("destroyed") }
}

@RunWith(RobolectricTestRunner::class)
class LegoRecyclerAdapterTest {

    @Test
    fun beansAreShownInTheViewHolderTheirLegoBeanNames() {
        val controller = Robolectric.buildActivity(FragmentActivity::class.java).setup()
        val activity = controller.get()
        val list = RecyclerView(activity).apply { layoutManager = LinearLayoutManager(activity) }
        activity.setContentView(list)
        val created = ArrayList<ILegoViewHolder>()
        val adapter = LegoRecyclerAdapter()
        adapter.bindLifecycle(activity.lifecycle)
        adapter.setOnLegoViewHolderListener(object : OnLegoViewHolderListener {
            override fun onCreate(holder: ILegoViewHolder) { created.add(holder) }
        })
        list.adapter = adapter
        adapter.setDataList(listOf(NameBean("first"), NameBean("second")))
        shadowOf(Looper.getMainLooper()).idle()

        assertEquals(listOf("first", "second"), (0..1).map { (list.getChildAt(it) as TextView).text.toString() })
        val holder = (list.findViewHolderForAdapterPosition(1) as LegoRecyclerViewHolder).getLegoViewHolder()
        assertSame(created[1], holder)
        assertEquals(listOf("attached"), (holder as NameHolder).events)

        controller.pause().stop().destroy()
        assertEquals(listOf("attached", "destroyed"), holder.events)
    }
}
