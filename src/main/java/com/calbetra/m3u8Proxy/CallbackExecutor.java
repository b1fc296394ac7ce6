package com.calbetra.m3u8Proxy;

/**
 * Runs the callbacks to the app one after another, in the order they were sent, on the proxy's
 * commit thread.
 */
public class CallbackExecutor {
    private static final CallbackExecutor instance = new CallbackExecutor();

    public static CallbackExecutor getInstance() {
        return instance;
    }

    public void execute(Runnable r) {
        CommitThread.getInstance().post(r);
    }
}
