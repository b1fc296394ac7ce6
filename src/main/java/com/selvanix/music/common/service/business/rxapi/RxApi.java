package com.selvanix.music.common.service.business.rxapi;

import com.selvanix.music.ktx.core.KtxCallback;

import io.reactivex.Observable;
import io.reactivex.Observer;

/**
 * Runs a request off the main thread and delivers its result on the main thread. A request run
 * for a {@link KtxCallback} is disposed when that view model is cleared.
 */
public class RxApi {
    public static <T> void execute(KtxCallback callback, Observable<T> observable, Observer<? super T> observer) {
        Observable<T> request = observable.compose(RxSchedulers.<T>ioThenMain());
        if (callback != null) {
            request = request.doOnSubscribe(callback::addDisposable);
        }
        request.subscribe(observer);
    }

    public static <T> void execute(Observable<T> observable, Observer<? super T> observer) {
        execute(null, observable, observer);
    }
}
