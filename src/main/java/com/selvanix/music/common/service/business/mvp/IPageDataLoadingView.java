package com.selvanix.music.common.service.business.mvp;

import com.selvanix.music.common.service.paging.PagingEntity;

/**
 * The view of a {@link PagingPresenter}: it gets each page the presenter loads (with the number of
 * pages there are), or the error that ended a load.
 */
public interface IPageDataLoadingView<T> {
    void onPageDataLoaded(PagingEntity<T> page);

    void onPageDataFailed(Throwable error);
}
