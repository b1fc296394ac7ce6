package com.selvanix.music.download.download;

import com.selvanix.music.util.MainHandler;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * The app's download service: HTTP GETs through OkHttp on a small pool, each written to a temporary
 * file in its folder and renamed to its name once complete.
 */
public class DownloadServiceProvider {

    private static final DownloadServiceProvider instance = new DownloadServiceProvider();

    private final OkHttpClient client = new OkHttpClient();
    private final ExecutorService executor = Executors.newFixedThreadPool(3);
    private final AtomicLong ids = new AtomicLong();

    public static DownloadServiceProvider getService() {
        return instance;
    }

    public DownloadTask download(String name, String url, String md5, DownloadListener listener, DownloadConfig config) {
        File file = new File(config.saveDir, name);
        DownloadTask task = new DownloadTask(ids.incrementAndGet(), file.getPath());
        if (!config.enabled || (file.exists() && !config.overwrite)) {
            executor.execute(() -> finish(task, listener, null, file.length(), config.enabled));
            return task;
        }
        executor.execute(() -> {
            long size = 0;
            Throwable error = null;
            File part = new File(file.getPath() + ".part");
            try (Response response = client.newCall(new Request.Builder().url(url).build()).execute()) {
                if (!response.isSuccessful()) {
                    throw new IOException("HTTP " + response.code() + " for " + url);
                }
                long total = response.body().contentLength();
                file.getParentFile().mkdirs();
                MessageDigest digest = MessageDigest.getInstance("MD5");
                try (InputStream in = response.body().byteStream(); OutputStream out = new FileOutputStream(part)) {
                    byte[] buffer = new byte[16384];
                    int n;
                    while ((n = in.read(buffer)) > 0 && !task.cancelled) {
                        out.write(buffer, 0, n);
                        digest.update(buffer, 0, n);
                        size += n;
                        int written = (int) size;
                        MainHandler.handler.post(() -> listener.onProgress(task, written, (int) Math.max(total, written)));
                    }
                }
                if (task.cancelled) {
                    throw new IOException("cancelled");
                }
                if (md5 != null && !md5.isEmpty() && !md5.equalsIgnoreCase(toHex(digest.digest()))) {
                    throw new IOException("checksum mismatch for " + url);
                }
                if (!part.renameTo(file)) {
                    throw new IOException("cannot write " + file);
                }
            } catch (Throwable e) {
                error = e;
                part.delete();
            }
            finish(task, listener, error, size, error == null);
        });
        return task;
    }

    private void finish(DownloadTask task, DownloadListener listener, Throwable error, long size, boolean success) {
        listener.onFinishedInBackground(task, error, size, success);
        MainHandler.handler.post(() -> listener.onDownloadFinished(task, error, size, success));
    }

    private static String toHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }

    public void cancelTask(DownloadTask task) {
        if (task != null) {
            task.cancelled = true;
        }
    }
}
