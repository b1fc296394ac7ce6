package com.sl.whale.search.view

import android.arch.lifecycle.Observer
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentPagerAdapter
import android.support.v4.view.ViewPager
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import com.sl.whale.R
import com.sl.whale.base.WhaleUiActivity
import com.sl.whale.search.model.resp.WhaleAssociaiteItemResp
import com.sl.whale.search.view.fragment.WhaleSearchResultComplexFragment
import com.sl.whale.search.view.fragment.WhaleSearchResultSongFragment
import com.sl.whale.search.view.fragment.WhaleSearchResultTopicFragment
import com.sl.whale.search.view.fragment.WhaleSearchResultUserFragment
import com.sl.whale.search.view.fragment.WhaleSearchResultWorksFragment
import com.sl.whale.search.view.viewholder.WhaleAssociateViewHolder
import com.sl.whale.search.viewmodel.WhaleAssociateViewModel
import com.sl.whale.search.viewmodel.WhaleSearchViewModel
import com.sl.whale.widget.CommonOnClickListener
import com.selvanix.music.ktx.core.lazyViewModelProvider
import com.selvanix.music.uibase.framework.UiModelActionBarHelper
import com.selvanix.music.uikit.lego.ILegoViewHolder
import com.selvanix.music.uikit.lego.LegoAdapter
import com.selvanix.music.uikit.lego.OnLegoViewHolderListener
import com.selvanix.music.uikit.pageindicator.HomeTabIndicator

/**
 * The search screen (expectopatronum://search): the query box, the suggestions for what is typed,
 * and the result tabs (complex, songs, users, works, topics), which follow
 * [WhaleSearchViewModel.query]. key_search_tab_index picks the tab shown first.
 */
class WhaleSearchActivity : WhaleUiActivity() {

    companion object {
        const val KEY_SEARCH_TAB_INDEX = "key_search_tab_index"

        /** The result tab of index [index], in the order of R.array.whale_search_tabs. */
        fun createResultFragment(index: Int): Fragment = when (index) {
            1 -> WhaleSearchResultSongFragment()
            2 -> WhaleSearchResultUserFragment()
            3 -> WhaleSearchResultWorksFragment()
            4 -> WhaleSearchResultTopicFragment()
            else -> WhaleSearchResultComplexFragment()
        }
    }

    private val mSearchViewModel by lazyViewModelProvider<WhaleSearchViewModel>()
    private val mAssociateViewModel by lazyViewModelProvider<WhaleAssociateViewModel>()
    private val mAssociateAdapter = LegoAdapter()

    private lateinit var mInput: EditText
    private lateinit var mAssociateList: RecyclerView
    private lateinit var mResultLayout: View
    private var mSubmitting = false

    override fun initUiModel(): Int = UiModelActionBarHelper.UI_MODEL_NONE

    override fun onContentViewInit(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View =
            inflaterView(inflater, R.layout.whale_activity_search, container)

    override fun onContentViewCreated(view: View?) {
        super.onContentViewCreated(view)
        mInput = findViewById(R.id.search_input)
        mAssociateList = findViewById(R.id.associate_list)
        mResultLayout = findViewById(R.id.result_layout)

        val titles = resources.getStringArray(R.array.whale_search_tabs)
        val viewPager = findViewById<ViewPager>(R.id.viewPager)
        viewPager.adapter = object : FragmentPagerAdapter(supportFragmentManager) {
            override fun getItem(position: Int): Fragment = createResultFragment(position)
            override fun getCount(): Int = titles.size
            override fun getPageTitle(position: Int): CharSequence = titles[position]
        }
        viewPager.offscreenPageLimit = titles.size - 1
        viewPager.currentItem = params.getInt(KEY_SEARCH_TAB_INDEX, 0)
        findViewById<HomeTabIndicator>(R.id.tabIndicator).apply {
            setTextColor(resources.getColor(R.color.whale_songs_text_primary))
            setViewPager(viewPager)
        }

        mAssociateList.layoutManager = LinearLayoutManager(this)
        mAssociateList.adapter = mAssociateAdapter
        mAssociateAdapter.setOnLegoViewHolderListener(object : OnLegoViewHolderListener {
            override fun onCreate(holder: ILegoViewHolder) {
                if (holder is WhaleAssociateViewHolder) {
                    holder.setCommonClickListener(object : CommonOnClickListener {
                        override fun onClick(view: View?, data: Any?) {
                            if (data is WhaleAssociaiteItemResp) {
                                search(data.keyword)
                            }
                        }
                    })
                }
            }
        })
    }

    override fun initListener() {
        super.initListener()
        findViewById<View>(R.id.cancel).setOnClickListener { finish() }
        mInput.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                if (mSubmitting) {
                    return
                }
                val keyword = s.toString().trim()
                mAssociateList.visibility = if (keyword.isEmpty()) View.GONE else View.VISIBLE
                if (keyword.isNotEmpty()) {
                    mAssociateViewModel.associate(keyword)
                }
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        })
        mInput.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                search(mInput.text.toString())
            }
            actionId == EditorInfo.IME_ACTION_SEARCH
        }
        mAssociateViewModel.associateList.observe(this, Observer { mAssociateAdapter.setDataList(it) })
    }

    /** Shows the result tabs for [query], in the box too. */
    private fun search(query: String) {
        val keyword = query.trim()
        mSubmitting = true
        mInput.setText(keyword)
        mInput.setSelection(keyword.length)
        mSubmitting = false
        mAssociateList.visibility = View.GONE
        mResultLayout.visibility = View.VISIBLE
        (getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager).hideSoftInputFromWindow(mInput.windowToken, 0)
        mSearchViewModel.query(keyword)
    }
}
