/*
 * Runs a loopback-only server socket for the proxy. start records the cache root directory, app
 * context and app key, binds a port and launches one accept thread. That thread hands each
 * connection to AsyncClientSocketRunner. The socket, the thread and the started flag are shared
 * statics, guarded by the class lock in start and in the thread's crash cleanup. A crash clears
 * the socket and thread so the next start call binds again.
 */
package com.calbetra.m3u8Proxy;

import android.content.Context;
import android.text.TextUtils;

import anet.channel.d_2;

import com.calbetra.m3u8Proxy.PUtils.CommonUtils;
import com.calbetra.ottsdkwrapper.OttLog;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

public class LocalProxyServer {
    private static boolean started = false;
    private static ServerSocket serverSocket = null;
    private static Thread serverThread = null;

    public static void start(Context context, String appKey) {
        start(context, appKey, null);
    }

    /**
     * Throws if context is null or appKey is empty. A directory passed as dirCache becomes the
     * root, otherwise CommonUtils.getRootDir is used. started becomes true only after bindServer
     * returns. A caught throwable leaves it false, so the next call repeats the full setup.
     */
    public static synchronized void start(Context context, String appKey, File dirCache) {
        if (context == null) {
            throw new NullPointerException("ServerRunner init Context is null.");
        }
        if (TextUtils.isEmpty(appKey)) {
            throw new IllegalArgumentException("appkey is null.");
        }
        // Already started: bindServer binds again only if a crashed accept thread cleared
        // serverSocket, and starts a thread only if serverThread is null.
        if (started) {
            bindServer();
            return;
        }
        try {
            if (dirCache != null && dirCache.isDirectory()) {
                LocalServerHelp.proxyAddress = dirCache.getAbsolutePath();
                CacheDirHolder.rootDir = dirCache.getAbsolutePath();
            } else {
                LocalServerHelp.proxyAddress = CommonUtils.getRootDir(context);
                CacheDirHolder.rootDir = CommonUtils.getRootDir(context);
            }
            AppContext.context = context.getApplicationContext();
            AppContext.appKey = appKey;
            d_2.a(CommonUtils.getChannelDir(context));
            OttLog.debug("LocalServer", "rootDir : " + LocalServerHelp.proxyAddress);
            bindServer();
            started = true;
        } catch (Throwable e) {
            OttLog.errorWithThrowable("LocalServer","error initialized", e);
        }
    }

    /**
     * Whether the server is set up and listening on AppContext.proxyPort, the port local URLs
     * name.
     */
    public static synchronized boolean isStarted() {
        return started;
    }

    private static void bindServer() {
        final int builtinPort = 9000;
        final int defaultPort = 8191;

        // Ports are tried upward from AppContext.proxyPort, and any port above 9000 wraps to 8191.
        // Example from 8999: 8999, 9000, then 8191, 8192. The loop has no attempt limit. The bound
        // port is written back to proxyPort. The only caller, start, holds the class lock.
        int port = AppContext.proxyPort;
        while (serverSocket == null) { // bad resource, try bind MyPort again
            if (port > builtinPort) {
                port = defaultPort;
            }
            ServerSocket socket = null;
            try {
                if (DebugFlags.enabled) {
                    OttLog.error("LocalServer", "bindServer start bind success host=127.0.0.1, myPort=" + port);
                }
                socket = new ServerSocket();
                socket.setReuseAddress(true);
                socket.bind(new InetSocketAddress("127.0.0.1", port));
                if (DebugFlags.enabled) {
                    OttLog.error("LocalServer", "bindServer end bind success host=127.0.0.1, myPort=" + port);
                }
                if (socket.isBound()) {
                    AppContext.proxyPort = port;
                    serverSocket = socket;
                    break;
                }
            } catch (Throwable e) {
                CommonUtils.closeQuietly(socket);
                OttLog.errorWithThrowable("LocalServer","error bind socket", e);
            }
            port ++;
        }

        // Only one accept thread runs. If it crashes, it closes and clears serverSocket and itself.
        if (serverThread == null) {
            serverThread = new Thread() {
                @Override
                public void run() {
                    try {
                        serve();
                    } catch (Throwable e) {
                        OttLog.errorWithThrowable("LocalServer", "server thread crash", e);
                        // Cleanup takes the class lock so it cannot overlap a start call that is
                        // binding.
                        synchronized (LocalProxyServer.class) {
                            CommonUtils.closeQuietly(serverSocket);
                            serverSocket = null;
                            serverThread = null;
                        }
                    }
                }
            };
            serverThread.start();
        }
    }

    /**
     * Accepts until serverSocket is null or closed. Each client socket gets a 50 s read timeout,
     * and a 5 s linger that lets close wait for unsent data. A failure on one connection closes
     * only that socket and the loop goes on.
     */
    private static void serve() {
        do {
            Socket socket = null;
            try {
                if (DebugFlags.enabled) {
                    OttLog.error("LocalServer", "ServerSocket:" + serverSocket + "; isBound=" + serverSocket.isBound() + "; isClosed=" + serverSocket.isClosed());
                }
                if (serverSocket.isBound() && !serverSocket.isClosed()) {
                    socket = serverSocket.accept();
                    if (DebugFlags.enabled) {
                        OttLog.error("LocalServer", "ServerSocket accept()");
                    }
                    socket.setSoTimeout(50000);
                    if (DebugFlags.enabled) {
                        int timeout = 50000;
                        OttLog.error("LocalServer", "ServerSocket setSoTimeout(timeout) timout=" + timeout);
                    }
                    socket.setSoLinger(true, 5);
                    if (DebugFlags.enabled) {
                        OttLog.error("LocalServer", "ServerSocket setSoLinger(true, 5)");
                    }
                    InputStream in = socket.getInputStream();
                    OutputStream out = socket.getOutputStream();
                    if (DebugFlags.enabled) {
                        OttLog.error("LocalServer", "ServerSocket inputStream=" + in + "; outputStream=" + out);
                    }
                    if (in == null || out == null) {
                        CommonUtils.closeQuietly(socket);
                        // In a do-while, continue jumps to the loop condition check.
                        continue;
                    }
                    AsyncClientSocketRunner.submitSocket(socket, in, out);
                }
            } catch (Throwable t) {
                OttLog.errorWithThrowable("LocalServer", "ServerSocket: error accept", t);
                CommonUtils.closeQuietly(socket);
            }
        } while (serverSocket != null && !serverSocket.isClosed());
    }
}
