package com.youku.playerservice.util.concurrent;

/**
 * A value looked up by key when it is needed, such as the user's tokens.
 */
public interface Callable<T> {
    T call(String key);
}
