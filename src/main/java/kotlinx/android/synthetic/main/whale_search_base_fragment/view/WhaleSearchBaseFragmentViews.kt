package kotlinx.android.synthetic.main.whale_search_base_fragment.view

import android.support.v7.widget.RecyclerView
import android.view.View
import com.selvanix.music.uikit.statelayout.StateLayout
import com.sl.whale.R

/** The views of whale_search_base_fragment under a view, as the Kotlin Android Extensions named them. */
val View.recycleView: RecyclerView
    get() = findViewById(R.id.recycleView)

val View.layout_state: StateLayout
    get() = findViewById(R.id.layout_state)
