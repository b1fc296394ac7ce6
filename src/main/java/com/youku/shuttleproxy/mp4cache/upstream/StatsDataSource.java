package com.youku.shuttleproxy.mp4cache.upstream;

import android.net.Uri;

import com.youku.shuttleproxy.mp4cache.C;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Counts the bytes read through another source, and keeps the URI, response headers and total
 * length of the last open.
 */
public final class StatsDataSource implements DataSource {
    private final DataSource dataSource;
    private long bytesRead;
    private Uri lastOpenedUri = Uri.EMPTY;
    private Map<String, List<String>> lastResponseHeaders = Collections.emptyMap();
    private long contentLength = C.LENGTH_UNSET;

    public StatsDataSource(DataSource dataSource) {
        this.dataSource = dataSource;
    }

    public long getBytesRead() {
        return bytesRead;
    }

    public Uri getLastOpenedUri() {
        return lastOpenedUri;
    }

    public Map<String, List<String>> getLastResponseHeaders() {
        return lastResponseHeaders;
    }

    /**
     * The whole resource's length: the total of a Content-Range answer, or the start plus the
     * opened length when the request ran to the end; LENGTH_UNSET when neither is known.
     */
    public long getContentLength() {
        return contentLength;
    }

    @Override
    public void addTransferListener(TransferListener transferListener) {
        dataSource.addTransferListener(transferListener);
    }

    @Override
    public long open(DataSpec dataSpec) throws IOException {
        lastOpenedUri = dataSpec.uri;
        lastResponseHeaders = Collections.emptyMap();
        contentLength = C.LENGTH_UNSET;
        long length = dataSource.open(dataSpec);
        lastOpenedUri = getUri();
        lastResponseHeaders = getResponseHeaders();
        contentLength = totalFromContentRange(lastResponseHeaders);
        if (contentLength == C.LENGTH_UNSET && dataSpec.length == C.LENGTH_UNSET && length != C.LENGTH_UNSET) {
            contentLength = dataSpec.absoluteStreamPosition + length;
        }
        return length;
    }

    @Override
    public int read(byte[] buffer, int offset, int readLength) throws IOException {
        int read = dataSource.read(buffer, offset, readLength);
        if (read != C.RESULT_END_OF_INPUT) {
            bytesRead += read;
        }
        return read;
    }

    @Override
    public Uri getUri() {
        return dataSource.getUri();
    }

    @Override
    public Map<String, List<String>> getResponseHeaders() {
        return dataSource.getResponseHeaders();
    }

    @Override
    public void close() throws IOException {
        dataSource.close();
    }

    /**
     * Reads the total from a "Content-Range: bytes first-last/total" header.
     */
    public static long totalFromContentRange(Map<String, List<String>> headers) {
        for (Map.Entry<String, List<String>> entry : headers.entrySet()) {
            if ("Content-Range".equalsIgnoreCase(entry.getKey()) && !entry.getValue().isEmpty()) {
                String value = entry.getValue().get(0);
                int slash = value.lastIndexOf('/');
                try {
                    return slash < 0 ? C.LENGTH_UNSET : Long.parseLong(value.substring(slash + 1).trim());
                } catch (NumberFormatException e) {
                    return C.LENGTH_UNSET;
                }
            }
        }
        return C.LENGTH_UNSET;
    }
}
