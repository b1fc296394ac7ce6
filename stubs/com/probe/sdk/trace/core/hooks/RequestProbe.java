// Stand-in for the closed tracing SDK's request hooks: counts the requests it is told of.
package com.probe.sdk.trace.core.hooks;

import java.util.concurrent.atomic.AtomicInteger;

public class RequestProbe {
    private static final AtomicInteger m3u8Requests = new AtomicInteger();
    private static final AtomicInteger tsRequests = new AtomicInteger();

    public static void onM3u8Request() {
        m3u8Requests.incrementAndGet();
    }

    public static void onTsRequest() {
        tsRequests.incrementAndGet();
    }
}
