package com.selvanix.music.common.service.paging;

import android.arch.lifecycle.LiveData;
import android.arch.lifecycle.MutableLiveData;

import com.selvanix.music.common.service.business.rxapi.RxApi;
import com.selvanix.music.common.service.paging.loadmore.FooterState;
import com.selvanix.music.ktx.core.KtxCallback;
import com.selvanix.music.uikit.statelayout.StateLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import io.reactivex.Observable;
import io.reactivex.observers.DisposableObserver;

/**
 * A list loaded page by page from an Observable: {@link #submit(Object)} loads the first page for a
 * request, the adapter asks for the next page as the user scrolls near the end, and paging stops
 * at the page whose entity names no next page. The response is turned into items off the main
 * thread by {@link #doTransformInBackground}.
 */
public abstract class PagedListViewModel<Req, Resp, Item> extends KtxCallback {
    private static final int FIRST_PAGE = 1;

    protected final PagingHelper pagingHelper = new PagingHelper();

    private final MutableLiveData<List<Object>> mListData = new MutableLiveData<>();
    private final MutableLiveData<StateLayout.State> mStateData = new MutableLiveData<>();
    private final MutableLiveData<FooterState> mFooterData = new MutableLiveData<>();
    private Req mRequest;
    private List<Object> mItems = Collections.emptyList();
    private Integer mPage = FIRST_PAGE;
    private DisposableObserver<PagingEntity<Object>> mLoading;
    private boolean mFailed;

    public abstract Observable<? extends Resp> onCreateObservable(Req request, int page, int pageSize);

    public abstract PagingEntity<Object> doTransformInBackground(Resp response);

    /**
     * Loads the first page for this request.
     */
    public void submit(Req request) {
        mRequest = request;
        submit();
    }

    /**
     * Loads the first page again for the last request; the items shown stay until it arrives.
     */
    public void submit() {
        if (mLoading != null) {
            mLoading.dispose();
            mLoading = null;
        }
        mPage = FIRST_PAGE;
        loadPage();
    }

    /**
     * Loads the first page unless the list is loaded or loading.
     */
    public void startLoad() {
        if (mItems.isEmpty() && mLoading == null) {
            submit();
        }
    }

    /**
     * Loads again the page whose load failed.
     */
    public void retry() {
        if (mFailed && mLoading == null) {
            loadPage();
        }
    }

    /**
     * Loads the next page once the item at position is within the prefetch distance of the end.
     */
    void loadAround(int position) {
        if (mLoading == null && !mFailed && hasNextPage()
                && position >= mItems.size() - 1 - pagingHelper.mPrefetchDistance) {
            loadPage();
        }
    }

    boolean isLoading() {
        return mLoading != null;
    }

    LiveData<List<Object>> getListData() {
        return mListData;
    }

    LiveData<StateLayout.State> getStateData() {
        return mStateData;
    }

    LiveData<FooterState> getFooterData() {
        return mFooterData;
    }

    private boolean hasNextPage() {
        return mPage != null && mPage != PagingEntity.END_PAGE;
    }

    private void loadPage() {
        final int page = mPage;
        mFailed = false;
        if (page == FIRST_PAGE && mItems.isEmpty()) {
            mStateData.setValue(StateLayout.State.Loading);
        } else {
            mFooterData.setValue(FooterState.LOADING);
        }
        mLoading = new DisposableObserver<PagingEntity<Object>>() {
            @Override
            public void onNext(PagingEntity<Object> entity) {
                mLoading = null;
                List<Object> items = new ArrayList<>(page == FIRST_PAGE ? Collections.emptyList() : mItems);
                if (entity.getList() != null) {
                    items.addAll(entity.getList());
                }
                mItems = items;
                mPage = entity.getPage();
                mListData.setValue(items);
                mStateData.setValue(items.isEmpty() ? StateLayout.State.Empty : StateLayout.State.INIT);
                mFooterData.setValue(hasNextPage() ? FooterState.LOADING : FooterState.END);
            }

            @Override
            public void onError(Throwable e) {
                mLoading = null;
                mFailed = true;
                if (mItems.isEmpty()) {
                    mStateData.setValue(StateLayout.State.Error);
                } else {
                    mFooterData.setValue(FooterState.FAIL);
                }
            }

            @Override
            public void onComplete() {
                if (mLoading == this) {
                    mLoading = null;
                }
            }
        };
        RxApi.execute(this, onCreateObservable(mRequest, page, pagingHelper.mPageSize)
                .map(this::doTransformInBackground), mLoading);
    }

    /**
     * The page size asked of the server and how close to the end the next page is loaded.
     */
    public static class PagingHelper {
        private int mPageSize = 20;
        private int mPrefetchDistance = 5;

        public void setPageSize(int pageSize) {
            mPageSize = pageSize;
        }

        public void setPrefetchDistance(int prefetchDistance) {
            mPrefetchDistance = prefetchDistance;
        }
    }
}
