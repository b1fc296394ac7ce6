package com.selvanix.music.common.service.business.mvp;

import com.selvanix.music.common.service.business.rxapi.RxApi;
import com.selvanix.music.common.service.paging.PagingEntity;

import io.reactivex.Observable;
import io.reactivex.observers.DisposableObserver;

/**
 * Loads pages for a view: {@link #load} starts the request for a page, and its
 * {@link BasePagingSubscriber} turns the response into a page for the view, on the main thread.
 */
public abstract class PagingPresenter<T, V extends IPageDataLoadingView<T>> {
    private V mView;

    public void bindView(V view) {
        mView = view;
    }

    public abstract void load(boolean isForceRefresh, int loadPage);

    protected <R> void executePagingRequest(Observable<R> observable, BasePagingSubscriber<R> subscriber) {
        RxApi.execute(observable, subscriber);
    }

    public abstract class BasePagingSubscriber<R> extends DisposableObserver<R> {

        public abstract PagingEntity<T> transformPagingEntity(R data);

        @Override
        public void onNext(R data) {
            PagingEntity<T> page = transformPagingEntity(data);
            if (mView != null) {
                mView.onPageDataLoaded(page);
            }
        }

        @Override
        public void onError(Throwable e) {
            if (mView != null) {
                mView.onPageDataFailed(e);
            }
        }

        @Override
        public void onComplete() {
        }
    }
}
