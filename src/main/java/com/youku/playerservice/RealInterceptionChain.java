package com.youku.playerservice;

import java.util.List;

/**
 * Runs the interceptor at index, handing it a chain that starts at the next one. The last
 * interceptor of a list is the step itself; proceeding past it does nothing.
 */
public class RealInterceptionChain<T> implements Chain<T> {
    private final List<Interceptor<T>> mInterceptors;
    private final int mIndex;
    private final T mParam;

    public RealInterceptionChain(List<Interceptor<T>> interceptors, int index) {
        this(interceptors, index, null);
    }

    public RealInterceptionChain(List<Interceptor<T>> interceptors, int index, T param) {
        mInterceptors = interceptors;
        mIndex = index;
        mParam = param;
    }

    @Override
    public T getParam() {
        return mParam;
    }

    @Override
    public void proceed() {
        if (mIndex < mInterceptors.size()) {
            mInterceptors.get(mIndex).intercept(new RealInterceptionChain<>(mInterceptors, mIndex + 1, mParam));
        }
    }
}
