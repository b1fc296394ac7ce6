package com.sl.whale.api;

import com.selvanix.music.util.logtrack.LogTracker;

import io.reactivex.observers.DisposableObserver;

/**
 * Receives one answer of a retrofit call. Every answer, whatever its status, goes to
 * {@link #success}; the subclass reads {@link BaseResp#getStatus()}. A failed request goes to
 * {@link #onError}.
 */
public class ApiSubscriber<T> extends DisposableObserver<T> {

    public ApiSubscriber() {
    }

    @Override
    public void onNext(T t) {
        success(t);
    }

    public void success(T t) {
    }

    @Override
    public void onError(Throwable e) {
        LogTracker.e("ApiSubscriber", String.valueOf(e));
    }

    @Override
    public void onComplete() {
    }
}
