package com.calbetra.m3u8Proxy.file;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A limit on the files of one directory, kept least recently used first: touching a file marks it
 * used, then, in the background, the oldest files that accept refuses are deleted.
 */
public abstract class BaseDiskUsage implements DiskUsage {
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    /**
     * Whether file may stay while the directory holds totalSize bytes in totalCount files.
     */
    protected abstract boolean accept(File file, long totalSize, int totalCount);

    /**
     * The file just used, which the limit may compare the others with.
     */
    protected abstract void setCurrentFile(File file);

    @Override
    public void touch(final File file) throws IOException {
        executor.submit(new Runnable() {
            @Override
            public void run() {
                setCurrentFile(file);
                if (file.exists()) {
                    file.setLastModified(System.currentTimeMillis());
                }
                trim(FileListing.listFiles(file.getParentFile()));
            }
        });
    }

    private void trim(List<File> files) {
        long totalSize = 0;
        for (File f : files) {
            totalSize += f.length();
        }
        int totalCount = files.size();
        for (File f : files) {
            if (!accept(f, totalSize, totalCount)) {
                long size = f.length();
                if (f.delete()) {
                    totalSize -= size;
                    totalCount--;
                }
            }
        }
    }
}
