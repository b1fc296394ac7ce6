package com.youku.shuttleproxy.mp4cache.ext.okhttp;

import android.net.Uri;

import com.youku.shuttleproxy.mp4cache.C;
import com.youku.shuttleproxy.mp4cache.upstream.BaseDataSource;
import com.youku.shuttleproxy.mp4cache.upstream.DataSpec;
import com.youku.shuttleproxy.mp4cache.upstream.HttpDataSource;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Reads a byte range of an HTTP resource with OkHttp, asking for it with a Range header.
 */
public final class OkHttpDataSource extends BaseDataSource implements HttpDataSource {
    private final OkHttpClient client;
    private final String userAgent;
    private Response response;
    private InputStream stream;
    private long bytesToSkip;
    private long bytesRemaining;

    public OkHttpDataSource(OkHttpClient client, String userAgent) {
        super(true);
        this.client = client;
        this.userAgent = userAgent;
    }

    @Override
    public long open(DataSpec dataSpec) throws IOException {
        transferInitializing(dataSpec);
        Request.Builder request = new Request.Builder().url(dataSpec.uri.toString());
        if (userAgent != null) {
            request.header("User-Agent", userAgent);
        }
        if (dataSpec.position != 0 || dataSpec.length != C.LENGTH_UNSET) {
            String range = "bytes=" + dataSpec.position + "-";
            if (dataSpec.length != C.LENGTH_UNSET) {
                range += dataSpec.position + dataSpec.length - 1;
            }
            request.header("Range", range);
        }
        response = client.newCall(request.build()).execute();
        ResponseBody body = response.body();
        int code = response.code();
        if (code < 200 || code > 299 || body == null) {
            closeQuietly();
            throw new IOException("Response code: " + code + " for " + dataSpec.uri);
        }
        stream = body.byteStream();
        // A server that ignores the range answers 200 with the whole body: skip to the position.
        bytesToSkip = code == 200 ? dataSpec.position : 0;
        // What the answer holds, when it says so, bounds what was asked for.
        long bodyLength = body.contentLength() == -1 ? C.LENGTH_UNSET : body.contentLength() - bytesToSkip;
        bytesRemaining = dataSpec.length == C.LENGTH_UNSET || bodyLength == C.LENGTH_UNSET
                ? (dataSpec.length == C.LENGTH_UNSET ? bodyLength : dataSpec.length) : Math.min(dataSpec.length, bodyLength);
        transferStarted(dataSpec);
        return bytesRemaining;
    }

    @Override
    public int read(byte[] buffer, int offset, int readLength) throws IOException {
        while (bytesToSkip > 0) {
            long skipped = stream.skip(bytesToSkip);
            if (skipped <= 0) {
                if (stream.read() == -1) {
                    throw new java.io.EOFException();
                }
                skipped = 1;
            }
            bytesToSkip -= skipped;
        }
        if (readLength == 0) {
            return 0;
        }
        if (bytesRemaining == 0) {
            return C.RESULT_END_OF_INPUT;
        }
        int toRead = bytesRemaining == C.LENGTH_UNSET ? readLength : (int) Math.min(bytesRemaining, readLength);
        int read = stream.read(buffer, offset, toRead);
        if (read == -1) {
            if (bytesRemaining != C.LENGTH_UNSET) {
                throw new java.io.EOFException();
            }
            return C.RESULT_END_OF_INPUT;
        }
        if (bytesRemaining != C.LENGTH_UNSET) {
            bytesRemaining -= read;
        }
        bytesTransferred(read);
        return read;
    }

    @Override
    public Uri getUri() {
        return response == null ? null : Uri.parse(response.request().url().toString());
    }

    @Override
    public Map<String, List<String>> getResponseHeaders() {
        return response == null ? Collections.<String, List<String>>emptyMap() : response.headers().toMultimap();
    }

    @Override
    public void close() {
        if (response != null) {
            closeQuietly();
            transferEnded();
        }
    }

    private void closeQuietly() {
        response.close();
        response = null;
        stream = null;
    }
}
