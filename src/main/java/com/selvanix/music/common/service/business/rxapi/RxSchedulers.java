package com.selvanix.music.common.service.business.rxapi;

import io.reactivex.ObservableTransformer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

public class RxSchedulers {
    /**
     * Runs the upstream on the io scheduler and delivers on the main thread.
     */
    public static <T> ObservableTransformer<T, T> ioThenMain() {
        return upstream -> upstream.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
    }
}
