package com.selvanix.music.common.service.paging;

import java.util.List;

/**
 * One page of a paged list: its items and the page to load after it ({@link #END_PAGE} or null
 * when there is none).
 */
public class PagingEntity<T> {
    public static final int END_PAGE = -1;

    private final List<T> mList;
    private final Integer mPage;

    protected PagingEntity(List<T> list, Integer page) {
        mList = list;
        mPage = page;
    }

    public static <T> PagingEntity<T> create(List<T> list, Integer nextPage) {
        return new PagingEntity<>(list, nextPage);
    }

    public List<T> getList() {
        return mList;
    }

    public Integer getPage() {
        return mPage;
    }
}
