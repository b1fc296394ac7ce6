/*
 * Serves one accepted proxy connection. run wraps the socket's streams in a
 * ClientSocketHttpSession and executes it, then closes the output, input and socket and
 * unregisters itself from AsyncClientSocketRunner. close releases the same three resources from
 * outside, setting each field to null after closing it.
 */
package com.calbetra.m3u8Proxy;

import com.calbetra.m3u8Proxy.PUtils.CommonUtils;
import com.calbetra.ottsdkwrapper.OttLog;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

public class ClientSocketHandler implements Runnable {

    private static final String TAG = "ClientSocketHandler";

    private Socket mAcceptSocket;
    private InputStream mInputStream;
    private OutputStream mOutputStream;

    public ClientSocketHandler(Socket acceptSocket, InputStream inputStream, OutputStream outputStream) {
        mAcceptSocket = acceptSocket;
        mInputStream = inputStream;
        mOutputStream = outputStream;
    }

    /**
     * Output is closed before input and socket; setting each field to null makes a later close, or
     * the loop check in run, treat it as released.
     */
    public void close() {
        CommonUtils.closeQuietly(mOutputStream);
        mOutputStream = null;
        CommonUtils.closeQuietly(mInputStream);
        mInputStream = null;
        CommonUtils.closeQuietly(mAcceptSocket);
        mAcceptSocket = null;
    }

    @Override
    public void run() {
        try {
            ClientSocketHttpSession session = new ClientSocketHttpSession(mInputStream, mOutputStream);
            OttLog.debug(TAG, "ClientHandler acceptSocket=" + mAcceptSocket + ", inputStream=" + mInputStream + ", outputStream=" + mOutputStream);
            // The output stream is closed and set to null right after execute, so this loop body
            // runs at most once per handler.
            while (mOutputStream != null && !mAcceptSocket.isClosed() && mAcceptSocket.isConnected()) {
                session.execute(mAcceptSocket);
                CommonUtils.closeQuietly(mOutputStream);
                mOutputStream = null;
                OttLog.debug(TAG, "ClientHandler session.execute()");
            }
        } catch (Exception e) {
            OttLog.errorWithThrowable(TAG, "ClientHandler start Server exec exception", e);
        } finally {
            OttLog.debug(TAG, "ClientHandler start Server close socket");
            CommonUtils.closeQuietly(mOutputStream);
            mOutputStream = null;
            CommonUtils.closeQuietly(mInputStream);
            mInputStream = null;
            CommonUtils.closeQuietly(mAcceptSocket);
            mAcceptSocket = null;
            AsyncClientSocketRunner.removeHandler(this);
        }
    }
}
