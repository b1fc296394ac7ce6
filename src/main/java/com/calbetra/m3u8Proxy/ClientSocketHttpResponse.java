package com.calbetra.m3u8Proxy;

import android.net.Uri;
import android.text.TextUtils;

import com.calbetra.m3u8Proxy.PUtils.CommonUtils;
import com.calbetra.mp4proxy.AliYkMixMemoryStatsDataSource;
import com.calbetra.mp4proxy.Mp4CacheManager;
import com.calbetra.ottsdkwrapper.OttLog;
import com.youku.shuttleproxy.mp4cache.C;
import com.youku.shuttleproxy.mp4cache.upstream.DataSpec;

import java.io.ByteArrayInputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.zip.GZIPOutputStream;

/**
 * One answer of the local server: a fixed body, or a segment of a proxied stream. A segment comes
 * from a preloaded file when there is one, else from the segment cache (TsMemoryManager), which
 * downloads it; an MP4 comes through the MP4 cache. A Range asks for part of the body.
 */
public class ClientSocketHttpResponse implements Closeable {
    private static final String TAG = "ClientSocketHttpResponse";

    public enum Status {
        OK(200, "OK"), PARTIAL_CONTENT(206, "Partial Content"), NO_CONTENT(204, "No Content"),
        REDIRECT(302, "Found"), NOT_MODIFIED(304, "Not Modified"), BAD_REQUEST(400, "Bad Request"),
        UNAUTHORIZED(401, "Unauthorized"), FORBIDDEN(403, "Forbidden"), NOT_FOUND(404, "Not Found"),
        RANGE_NOT_SATISFIABLE(416, "Requested Range Not Satisfiable"), EXPECTATION_FAILED(417, "Expectation Failed"),
        INTERNAL_ERROR(500, "Internal Server Error"), BAD_GATEWAY(502, "Bad Gateway"),
        SERVICE_UNAVAILABLE(503, "Service Unavailable"), GATEWAY_TIMEOUT(504, "Gateway Timeout");

        private final int code;
        private final String text;

        Status(int code, String text) {
            this.code = code;
            this.text = text;
        }

        public int getRequestStatus() {
            return code;
        }

        /**
         * The status line's text, such as "404 Not Found".
         */
        public String getDescription() {
            return code + " " + text;
        }

        /**
         * The status of a code, or null for a code not listed.
         */
        public static Status lookup(int code) {
            for (Status s : values()) {
                if (s.code == code) {
                    return s;
                }
            }
            return null;
        }
    }

    public static class ResponseException extends Exception {
        private final Status status;

        public ResponseException(Status status, String message) {
            super(message);
            this.status = status;
        }

        public ResponseException(Status status, String message, Throwable cause) {
            super(message, cause);
            this.status = status;
        }

        public Status getStatus() {
            return status;
        }
    }

    public static final Map<String, String> mimeTypes = new HashMap<>();
    public static final Map<String, String> contentTypes = mimeTypes;

    static {
        mimeTypes.put("m3u8", "application/vnd.apple.mpegurl");
        mimeTypes.put("ts", "video/mp2t");
        mimeTypes.put("mp4", "video/mp4");
    }

    private Status status;
    private String mimeType;
    private InputStream data;
    private HttpNetTool.RequestWrapper wrapper;
    private final Map<String, String> headers = new LinkedHashMap<>();
    private boolean chunkedTransfer;
    private boolean gzip;
    private boolean keepAlive;
    private HttpMethod requestMethod = HttpMethod.GET;
    private Map<String, String> requestHeaders;
    private int rangeStart = -1;
    private int rangeEnd = -1;

    private String segmentUrl;
    private int key;
    private int segmentNo = -1;
    private boolean mp4;

    public ClientSocketHttpResponse(Status status, String mimeType, InputStream data, HttpNetTool.RequestWrapper wrapper) {
        this.status = status;
        this.mimeType = mimeType;
        this.data = data;
        this.wrapper = wrapper;
    }

    /**
     * Segment psn of the stream under m3u8Key; live is the "&tpl=1" mark the rewritten playlist
     * puts on the segments of a live stream, whose psn counts from the media sequence; the memory
     * cache resolves either kind of psn, so it needs no other handling here.
     */
    public ClientSocketHttpResponse(String tsUrl, int m3u8Key, int psn, boolean live) {
        this(Status.OK, mimeTypes.get("ts"), null, null);
        this.segmentUrl = tsUrl;
        this.key = m3u8Key;
        this.segmentNo = psn;
    }

    /**
     * The MP4 under mp4Key.
     */
    public ClientSocketHttpResponse(String mp4Url, int mp4Key, boolean mp4) {
        this(Status.OK, mimeTypes.get("mp4"), null, null);
        this.segmentUrl = mp4Url;
        this.key = mp4Key;
        this.mp4 = mp4;
    }

    public static ClientSocketHttpResponse newFixedLengthResponse(Status status, String mimeType, String text) {
        byte[] bytes = text == null ? new byte[0] : text.getBytes(StandardCharsets.UTF_8);
        ClientSocketHttpResponse r = new ClientSocketHttpResponse(status, mimeType, new ByteArrayInputStream(bytes), null);
        r.addHeader("Content-Length", String.valueOf(bytes.length));
        return r;
    }

    public void addHeader(String name, String value) {
        headers.put(name, value);
    }

    public Map<String, String> getHeaders() {
        return headers;
    }

    public void setChunkedTransfer(boolean chunked) {
        chunkedTransfer = chunked;
    }

    public void setRange(int start, int end) {
        rangeStart = start;
        rangeEnd = end;
    }

    public void setRequestHeaders(Map<String, String> requestHeaders) {
        this.requestHeaders = requestHeaders;
    }

    public void setRequestMethod(HttpMethod method) {
        requestMethod = method;
    }

    public void setGzipEncoding(boolean gzip) {
        this.gzip = gzip;
    }

    /**
     * Only text answers are worth compressing.
     */
    public boolean useGzipWhenAccepted() {
        return mimeType != null && mimeType.startsWith("text/");
    }

    public void setKeepAlive(boolean keepAlive) {
        this.keepAlive = keepAlive;
    }

    public void sendOverSocket(OutputStream out, Socket socket) throws IOException {
        send(out);
    }

    /**
     * Writes the answer: a segment or an MP4 is looked up now, so its status and length are known
     * before the headers go out.
     */
    public void send(OutputStream out) throws IOException {
        if (segmentUrl != null) {
            if (mp4) {
                sendMp4(out);
            } else {
                sendSegment(out);
            }
            return;
        }
        writeHeaders(out, status, headers);
        if (requestMethod != HttpMethod.HEAD && data != null) {
            OutputStream body = gzip ? new GZIPOutputStream(out) : out;
            copy(data, body, Long.MAX_VALUE);
            if (gzip) {
                ((GZIPOutputStream) body).finish();
            }
        }
        out.flush();
    }

    private void writeHeaders(OutputStream out, Status s, Map<String, String> h) throws IOException {
        SimpleDateFormat gmt = new SimpleDateFormat("E, d MMM yyyy HH:mm:ss 'GMT'", Locale.US);
        gmt.setTimeZone(TimeZone.getTimeZone("GMT"));
        PrintWriter pw = new PrintWriter(new java.io.OutputStreamWriter(out, StandardCharsets.UTF_8), false);
        pw.append("HTTP/1.1 ").append(s.getDescription()).append("\r\n");
        if (mimeType != null) {
            pw.append("Content-Type: ").append(mimeType).append("\r\n");
        }
        pw.append("Date: ").append(gmt.format(new Date())).append("\r\n");
        for (Map.Entry<String, String> e : h.entrySet()) {
            if (gzip && "Content-Length".equalsIgnoreCase(e.getKey())) {
                continue;
            }
            pw.append(e.getKey()).append(": ").append(e.getValue()).append("\r\n");
        }
        if (gzip) {
            pw.append("Content-Encoding: gzip\r\n");
        }
        if (!h.containsKey("Connection")) {
            pw.append("Connection: ").append(keepAlive ? "keep-alive" : "close").append("\r\n");
        }
        pw.append("\r\n");
        pw.flush();
    }

    private static long copy(InputStream in, OutputStream out, long max) throws IOException {
        byte[] buf = new byte[AppContext.readBufferSize];
        long total = 0;
        for (int n; total < max && (n = in.read(buf, 0, (int) Math.min(buf.length, max - total))) > 0; ) {
            out.write(buf, 0, n);
            total += n;
        }
        return total;
    }

    /**
     * The part of a body of size bytes a Range asks for, as {first, last}; null for the whole
     * body.
     */
    private long[] range(long size) {
        if (rangeStart < 0 && rangeEnd < 0) {
            return null;
        }
        long first = rangeStart < 0 ? Math.max(0, size - rangeEnd) : rangeStart;
        long last = rangeStart < 0 || rangeEnd < 0 || rangeEnd >= size ? size - 1 : rangeEnd;
        return new long[]{first, last};
    }

    /**
     * Headers for a body of size bytes (a part of it with a Range); the status to answer with, or
     * null when the range cannot be served.
     */
    private Status bodyHeaders(long size, long[] r) {
        if (r == null) {
            headers.put("Content-Length", String.valueOf(size));
            return Status.OK;
        }
        if (r[0] >= size || r[0] > r[1]) {
            headers.put("Content-Range", "bytes */" + size);
            headers.put("Content-Length", "0");
            return Status.RANGE_NOT_SATISFIABLE;
        }
        headers.put("Content-Range", "bytes " + r[0] + "-" + r[1] + "/" + size);
        headers.put("Content-Length", String.valueOf(r[1] - r[0] + 1));
        return Status.PARTIAL_CONTENT;
    }

    private void sendFailure(OutputStream out, Status s) throws IOException {
        headers.put("Content-Length", "0");
        mimeType = "text/plain";
        writeHeaders(out, s, headers);
        out.flush();
    }

    private void sendSegment(OutputStream out) throws IOException {
        File preloaded = PreloadLookup.findPreloadTs(M3u8Data.getRequestUrl(key), segmentUrl, segmentNo);
        if (preloaded != null) {
            try (InputStream in = new FileInputStream(preloaded)) {
                sendWhole(out, in, preloaded.length());
            }
            return;
        }
        TsInputStream in = TsMemoryManager.acquireStream(key, segmentNo, false);
        if (in == null) {
            sendFromOrigin(out);
            return;
        }
        try {
            int size = in.available();
            if (size < 0) {
                OttLog.error(TAG, "segment " + segmentNo + " of key " + key + " has no data: " + segmentUrl);
                sendFailure(out, Status.NOT_FOUND);
                return;
            }
            long[] r = range(size);
            Status s = bodyHeaders(size, r);
            writeHeaders(out, s, headers);
            if (s == Status.RANGE_NOT_SATISFIABLE || requestMethod == HttpMethod.HEAD) {
                out.flush();
                return;
            }
            long first = r == null ? 0 : r[0];
            long last = r == null ? size - 1 : r[1];
            byte[] buf = new byte[AppContext.readBufferSize];
            long pos = 0;
            while (pos <= last) {
                int n = in.read(buf, 0, (int) Math.min(buf.length, last + 1 - pos));
                if (n == -2 || n == -1) {
                    break;
                }
                if (n == 0) {
                    synchronized (in) {
                        try {
                            in.wait(20);
                        } catch (InterruptedException e) {
                            break;
                        }
                    }
                    continue;
                }
                if (pos + n > first) {
                    int from = (int) Math.max(0, first - pos);
                    out.write(buf, from, n - from);
                }
                pos += n;
            }
            out.flush();
        } finally {
            in.close();
        }
    }

    /**
     * A body of size bytes read from in, or the part of it a Range asks for.
     */
    private void sendWhole(OutputStream out, InputStream in, long size) throws IOException {
        long[] r = range(size);
        Status s = bodyHeaders(size, r);
        writeHeaders(out, s, headers);
        if (s != Status.RANGE_NOT_SATISFIABLE && requestMethod != HttpMethod.HEAD) {
            long skip = r == null ? 0 : r[0];
            while (skip > 0) {
                skip -= in.skip(skip);
            }
            copy(in, out, r == null ? size : r[1] - r[0] + 1);
        }
        out.flush();
    }

    /**
     * A segment the memory cache leaves to the network (one asked for out of the order the cache
     * expects): fetched whole from the origin, answered with the origin's failure status.
     */
    private void sendFromOrigin(OutputStream out) throws IOException {
        if (TextUtils.isEmpty(segmentUrl)) {
            sendFailure(out, Status.NOT_FOUND);
            return;
        }
        HttpNetTool.Response conn = HttpNetTool.openConnection(segmentUrl, new HashMap<String, String>(), false, HttpNetTool.SRC_TYPE.OTHER);
        try {
            if (!HttpNetTool.isSuccessful(conn)) {
                Status s = Status.lookup(HttpNetTool.getResponseCode(conn));
                sendFailure(out, s == null ? Status.NOT_FOUND : s);
                return;
            }
            java.io.ByteArrayOutputStream body = new java.io.ByteArrayOutputStream();
            copy(HttpNetTool.getInputStream(conn), body, Long.MAX_VALUE);
            sendWhole(out, new ByteArrayInputStream(body.toByteArray()), body.size());
        } finally {
            HttpNetTool.disconnect(conn);
        }
    }

    /**
     * The MP4 comes from memory while it plays, else through the disk cache.
     */
    private void sendMp4(OutputStream out) throws IOException {
        long suffixTotal = rangeStart < 0 && rangeEnd > 0 ? Mp4CacheManager.getInstance().getContentLength(C.getMediaKey(segmentUrl)) : -1;
        boolean ranged = rangeStart >= 0 || suffixTotal > 0;
        long first = rangeStart >= 0 ? rangeStart : suffixTotal > 0 ? Math.max(0, suffixTotal - rangeEnd) : 0;
        long length = rangeStart >= 0 ? (rangeEnd >= first ? rangeEnd - first + 1 : -1) : suffixTotal > 0 ? suffixTotal - first : -1;
        DataSpec dataSpec = new DataSpec(Uri.parse(segmentUrl), first, length, null);
        AliYkMixMemoryStatsDataSource source = new AliYkMixMemoryStatsDataSource(dataSpec);
        Map<String, String> status = new HashMap<>();
        status.put("proxyMP4UniqueId", segmentUrl);
        try {
            long opened = source.open(dataSpec);
            // The memory source may open more than the asked range (the rest of the file when it
            // holds nothing yet, or all it holds); the answer still stops at the range's end.
            if (length >= 0 && opened > length) {
                opened = length;
            }
            if (opened < 0) {
                headers.put("Transfer-Encoding", "chunked");
                chunkedTransfer = true;
            } else if (ranged) {
                long total = source.getContentLength();
                if (total <= 0) {
                    total = Mp4CacheManager.getInstance().getContentLength(C.getMediaKey(segmentUrl));
                }
                headers.put("Content-Range", "bytes " + first + "-" + (first + opened - 1) + "/" + (total > 0 ? total : "*"));
                headers.put("Content-Length", String.valueOf(opened));
            } else {
                headers.put("Content-Length", String.valueOf(opened));
            }
            // A range is answered as partial even when its length is unknown, as its data starts at
            // the range's first byte.
            writeHeaders(out, ranged ? Status.PARTIAL_CONTENT : Status.OK, headers);
            byte[] buf = new byte[AppContext.readBufferSize];
            // No more than the opened length goes out, whatever the source holds beyond it.
            long left = requestMethod == HttpMethod.HEAD ? 0 : opened < 0 ? Long.MAX_VALUE : opened;
            for (int n; left > 0 && (n = source.read(buf, 0, (int) Math.min(buf.length, left))) > 0; left -= n) {
                if (chunkedTransfer) {
                    out.write((Integer.toHexString(n) + "\r\n").getBytes(StandardCharsets.US_ASCII));
                    out.write(buf, 0, n);
                    out.write("\r\n".getBytes(StandardCharsets.US_ASCII));
                } else {
                    out.write(buf, 0, n);
                }
            }
            if (chunkedTransfer && requestMethod != HttpMethod.HEAD) {
                out.write("0\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            }
            out.flush();
            CacheDirHolder.sendOnBackupInfo(key, ErrorCode.PROXY_MP4_REQ_OK, "99961", status);
        } catch (IOException e) {
            OttLog.errorWithThrowable(TAG, "mp4 " + segmentUrl, e);
            CacheDirHolder.sendOnBackupInfo(key, ErrorCode.PROXY_MP4_REQ_EXCEPTION, "99962", status);
            throw e;
        } finally {
            source.close();
        }
    }

    @Override
    public void close() throws IOException {
        CommonUtils.closeQuietly(data);
        HttpNetTool.release(wrapper);
    }

    /**
     * A new playback starts. Answers keep nothing between playbacks, so there is nothing to drop.
     */
    public static void reset() {
    }

    /**
     * Where the segment can be had without the network: its preloaded copy, or null.
     */
    public static String getRealUrl(int key, int index) {
        return getCachedTsPath(key, index);
    }

    /**
     * The segment's URL in the backup playlist, or null when there is none.
     */
    public static String getBackupUrl(int key, int index) {
        int backupKey = M3u8Data.getBackupKey(key);
        return backupKey > 0 ? M3u8Data.getSegmentUrl(backupKey, index) : null;
    }

    /**
     * The path of a preloaded copy of the segment, or null.
     */
    public static String getCachedTsPath(int key, int index) {
        File f = PreloadLookup.findPreloadTs(M3u8Data.getRequestUrl(key), M3u8Data.getSegmentUrl(key, index), index);
        return f == null ? null : f.getAbsolutePath();
    }
}
