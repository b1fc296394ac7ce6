package com.sl.whale.search.viewmodel;

import com.selvanix.music.common.service.paging.PagedListViewModel;
import com.selvanix.music.common.service.paging.PagingEntity;
import com.sl.whale.api.BaseResp;

import java.util.ArrayList;
import java.util.List;

/**
 * A search result tab of one kind: the items found for the query, page by page (pages start at
 * 1). On the show-all screen (clickFromSearchAll) the results stand alone, without their section
 * title.
 */
public abstract class SearchPagingViewModel<T> extends PagedListViewModel<String, BaseResp<ArrayList<T>>, Object> {
    private boolean mClickFromSearchAll;
    private String mQuery = "";
    private int mPage = 1;
    private int mPageSize;

    public void query(String query) {
        mQuery = query;
        submit(query);
    }

    public String currentQuery() {
        return mQuery;
    }

    public boolean getClickFromSearchAll() {
        return mClickFromSearchAll;
    }

    public void setClickFromSearchAll(boolean clickFromSearchAll) {
        mClickFromSearchAll = clickFromSearchAll;
    }

    /** Whether the results go without their section title. */
    public boolean isEmptyResult() {
        return mClickFromSearchAll;
    }

    /** The page of items found, the next page while a page comes full. */
    protected PagingEntity<Object> toPage(BaseResp<ArrayList<T>> response) {
        List<Object> items = response.getResult() == null ? new ArrayList<>() : new ArrayList<Object>(response.getResult());
        return PagingEntity.create(items, items.size() < mPageSize ? PagingEntity.END_PAGE : mPage + 1);
    }

    /** Notes the page asked for, for {@link #toPage}. */
    protected void onPageRequested(int page, int pageSize) {
        mPage = page;
        mPageSize = pageSize;
    }
}
