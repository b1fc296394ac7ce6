package com.sl.whale.api;

import com.selvanix.music.uikit.statelayout.StateLayout;
import com.selvanix.music.util.NetworkUtil;
import com.selvanix.music.util.logtrack.LogTracker;

import io.reactivex.observers.DisposableObserver;

/**
 * Receives one answer of a retrofit call. Every answer, whatever its status, goes to
 * {@link #success}; the subclass reads {@link BaseResp#getStatus()}. A failed request goes to
 * {@link #onError}. Given a StateLayout, it shows loading while the request runs, the content once
 * it is answered, and the error (or no network) when it failed; there an answer whose status is not
 * "0" counts as failed too.
 */
public class ApiSubscriber<T> extends DisposableObserver<T> {
    private final StateLayout mStateLayout;

    public ApiSubscriber() {
        this(null);
    }

    public ApiSubscriber(StateLayout stateLayout) {
        mStateLayout = stateLayout;
    }

    @Override
    protected void onStart() {
        if (mStateLayout != null) {
            mStateLayout.changeState(StateLayout.State.Loading);
        }
    }

    @Override
    public void onNext(T t) {
        if (mStateLayout != null && t instanceof BaseResp && !"0".equals(((BaseResp<?>) t).getStatus())) {
            onError(new IllegalStateException(((BaseResp<?>) t).getMsg()));
            return;
        }
        success(t);
    }

    public void success(T t) {
        if (mStateLayout != null) {
            mStateLayout.changeState(StateLayout.State.INIT);
        }
    }

    @Override
    public void onError(Throwable e) {
        LogTracker.e("ApiSubscriber", String.valueOf(e));
        if (mStateLayout != null) {
            mStateLayout.changeState(NetworkUtil.isNetworkUnavailable() ? StateLayout.State.NoNetwork : StateLayout.State.Error);
        }
    }

    @Override
    public void onComplete() {
    }
}
