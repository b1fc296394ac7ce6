/*
 * Tracks the ClientSocketHandler of each accepted proxy connection in a shared list guarded by its
 * own lock. submitSocket adds a new handler and passes it to TaskExecutor, and the handler calls
 * removeHandler when it finishes. When Config.limitHandlers is set, the oldest entries are removed
 * and closed, so the list holds at most 8 once the new handler is added.
 */
package com.calbetra.m3u8Proxy;

import com.calbetra.ottsdkwrapper.OttLog;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.ArrayList;

public class AsyncClientSocketRunner {

    /**
     * Runnable that closes the given handler; with a null handler, run does nothing.
     */
    public static class DefaultClose implements Runnable {

        private ClientSocketHandler mHandler;

        public DefaultClose(ClientSocketHandler handler) {
            mHandler = handler;
        }

        @Override
        public void run() {
            if (mHandler != null) {
                mHandler.close();
            }
        }
    }

    private static final ArrayList<ClientSocketHandler> handlers = new ArrayList<ClientSocketHandler>();

    public static void submitSocket(Socket acceptSocket, InputStream inputStream, OutputStream outputStream) {

        final ClientSocketHandler handler = new ClientSocketHandler(acceptSocket, inputStream, outputStream);
        ArrayList<ClientSocketHandler> removedItems = null;
        synchronized (handlers) {
            OttLog.debug("AsyncClientSocketRunner", "before exec, running handler count=" + handlers.size());
            if (Config.limitHandlers) {
                // evict the oldest handlers so at most 8 keep running
                while (handlers.size() >= 8) {
                    if (removedItems == null) {
                        removedItems = new ArrayList<ClientSocketHandler>();
                    }
                    // Index 0 is the oldest because handlers are appended at the end; with 8
                    // already listed, one is removed so the new one brings the count back to 8.
                    ClientSocketHandler removed = handlers.remove(0);
                    removedItems.add(removed);
                }
            }

            handlers.add(handler);
        }
        TaskExecutor.execute(handler);
        // Evicted handlers are closed after the lock is released, and any Throwable from close is
        // swallowed so the remaining ones still get closed.
        if (removedItems != null && removedItems.size() > 0) {
            for (ClientSocketHandler ha : removedItems) {
                try {
                    ha.close();
                } catch (Throwable ignored) {

                }
            }
        }

    }

    public static void removeHandler(ClientSocketHandler handler) {
        synchronized (handlers) {
            handlers.remove(handler);
        }
    }
}
