package com.youku.playerservice;

/**
 * A hook on one player step. It calls chain.proceed() to let the step go on, or returns without
 * it to stop the step.
 */
public interface Interceptor<T> {
    void intercept(Chain<T> chain);
}
