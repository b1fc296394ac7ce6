/*
 * Writes a request's data to a file named after the last segment of its URI path, inside one
 * output directory. open decides whether the request is captured and opens a new file stream.
 * write appends at most 10 MB per opened file and logs and stops on write errors. close flushes,
 * syncs to disk and closes. A skipped open leaves dataSpec null, which turns write and close into
 * no-ops, so open must precede the other calls.
 */
package com.calbetra.mp4proxy;

import android.os.Environment;

import com.youku.shuttleproxy.mp4cache.upstream.DataSink;
import com.youku.shuttleproxy.mp4cache.upstream.DataSpec;
import com.youku.shuttleproxy.mp4cache.util.ReusableBufferedOutputStream;
import com.youku.shuttleproxy.mp4cache.util.Util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class FileDataSink implements DataSink {
    public static final String defaultDir = getRootDirectory();
    private static boolean directoryCreated = false;

    private DataSpec dataSpec;
    private String outputPath;
    private OutputStream outputStream;
    private final int bufferSize;
    /**
     * Kept across opens and re-pointed at each new file stream, so the buffer is allocated only
     * once per sink.
     */
    private ReusableBufferedOutputStream bufferedStream;

    private FileOutputStream fileOutputStream;
    private long bytesWritten;
    /**
     * Set true in the constructor and never changed, so every close forces the file to disk.
     */
    private boolean syncOnClose;

    @SuppressWarnings("deprecation")
    private static String getRootDirectory() {
        return Environment.getExternalStorageDirectory().getPath() + "/testtttttt/";
    }

    public FileDataSink() {
        this(20480, defaultDir);
    }

    /**
     *
     * @param bufferSize The buffer size in bytes. A zero or negative values disables buffering.
     * @param path The directory for the output files.
     */
    public FileDataSink(int bufferSize, String path) {
        this.bufferSize = bufferSize;
        this.outputPath = path;
        syncOnClose = true;
    }

    @Override
    public void open(DataSpec dataSpec) throws IOException {
        /* Unknown length without flag 2: nothing is written. */
        if (dataSpec.length == -1L && !dataSpec.isFlagSet(2)) {
            this.dataSpec = null;
            return;
        }
        this.dataSpec = dataSpec;
        ensureDirectory(outputPath);
        try {
            openOutput();
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        }
    }

    @Override
    public void write(byte[] buffer, int offset, int length) throws IOException {
        if (this.dataSpec == null) return;
        int remainingBytes = length;
        while (remainingBytes > 0) {
            try {
                /* At most 10 MB are written per opened file. */
                int cacheSize = (int) Math.min(remainingBytes, 10 * 1024 * 1024 - bytesWritten);
                if (cacheSize <= 0) break;
                outputStream.write(buffer, offset + (length - remainingBytes), cacheSize);
                remainingBytes -= cacheSize;
                bytesWritten += cacheSize;
            } catch (IOException e) {
                // A failed write is printed and ends the loop; the caller gets no exception.
                e.printStackTrace();
                break;
            }
        }
    }

    @Override
    public void close() throws IOException {
        if (this.dataSpec == null) return;
        try {
            closeOutput();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void openOutput() throws IOException {
        String url = dataSpec.uri.getPath();
        // substring keeps the leading slash, so a path /v/abc.mp4 gives /abc.mp4, which is then
        // joined to the directory after another slash.
        String tmp = url.substring(url.lastIndexOf("/"));
        File filePath = new File(outputPath + "/" + tmp);
        if(!filePath.exists()){
        }
        com.calbetra.ottsdkwrapper.OttLog.error("KKAGE", "WriterSink filePath[ " + filePath.getPath() + " ]");
        fileOutputStream = new FileOutputStream(filePath);
        if (bufferSize > 0) {
            if (bufferedStream == null) {
                bufferedStream = new ReusableBufferedOutputStream(fileOutputStream, bufferSize);
            } else {
                bufferedStream.reset(fileOutputStream);
            }
            outputStream = bufferedStream;
        } else {
            outputStream = fileOutputStream;
        }
        // The 10 MB cap in write counts from here, separately for each file.
        bytesWritten = 0;
    }

    private void closeOutput() throws IOException {
        if (outputStream == null) return;
        try {
            outputStream.flush();
            if (syncOnClose) {
                fileOutputStream.getFD().sync();
            }
        } finally {
            // The finally block closes the stream even when flush or sync fails, and nulling it
            // makes a second close return early.
            Util.closeQuietly(outputStream);
            outputStream = null;
        }
        com.calbetra.ottsdkwrapper.OttLog.error("KKAGE", "WriterSink outputStreamBytesWritten[ " + bytesWritten + " ]");
    }

    /**
     * directoryCreated is static, so the first directory is reset once per process. Later sinks
     * create their directory only if it is missing.
     */
    private void ensureDirectory(String dir) {
        synchronized (FileDataSink.class) {
            File file = new File(dir);
            // Once the flag is set, an existing directory is left as it is. Otherwise, whatever
            // exists at the path is deleted first, which succeeds for a plain file or an empty
            // directory, and then the directory tree is created.
            if (directoryCreated && file.isDirectory()) return;
            if(file.exists()) {
                file.delete();
            }
            if(!file.exists()) {
                file.mkdirs();
            }
            directoryCreated = true;
        }
    }
}
