package com.youku.playerservice;

/**
 * The rest of an interceptor list, with the value the step is about.
 */
public interface Chain<T> {
    T getParam();

    void proceed();
}
