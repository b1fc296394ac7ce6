package com.selvanix.flow.async;

public class Async {
    public static void execute(Runnable runnable) {
        AsyncExecutor.execute(runnable);
    }
}
