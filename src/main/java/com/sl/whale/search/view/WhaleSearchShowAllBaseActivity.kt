package com.sl.whale.search.view

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.sl.whale.R
import com.sl.whale.base.WhaleUiActivity

/**
 * All results of one kind for a query (expectopatronum://searchshowall): key_index names the
 * kind as the search screen's tabs do; the tab gets the params (search, click_from_search_more).
 */
class WhaleSearchShowAllBaseActivity : WhaleUiActivity() {

    private val mIndex by lazy { params.getInt("key_index", 0) }

    override fun initActionBarTitle(): String = resources.getStringArray(R.array.whale_search_tabs)[mIndex]

    override fun onContentViewInit(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View =
            inflaterView(inflater, R.layout.whale_activity_search_show_all, container)

    override fun onContentViewCreated(view: View?) {
        super.onContentViewCreated(view)
        addFragment(R.id.container, WhaleSearchActivity.createResultFragment(mIndex).apply { arguments = params.bundle })
    }
}
