package com.calbetra.m3u8Proxy.file;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Lists cache files oldest first (by last change), and sums their sizes.
 */
public class FileListing {
    private static final Comparator<File> OLDEST_FIRST = new Comparator<File>() {
        @Override
        public int compare(File a, File b) {
            return Long.compare(a.lastModified(), b.lastModified());
        }
    };

    /**
     * The files and directories in dir, oldest first; empty when dir is not a directory.
     */
    public static List<File> listFiles(File dir) {
        File[] files = dir == null ? null : dir.listFiles();
        if (files == null) {
            return new ArrayList<>();
        }
        List<File> list = new ArrayList<>(Arrays.asList(files));
        Collections.sort(list, OLDEST_FIRST);
        return list;
    }

    /**
     * The directories in root, oldest first: the entries of a cache that keeps one directory each.
     */
    public static List<File> listCacheDirs(File root) {
        List<File> dirs = new ArrayList<>();
        for (File f : listFiles(root)) {
            if (f.isDirectory()) {
                dirs.add(f);
            }
        }
        return dirs;
    }

    /**
     * Every file under dir, at any depth.
     */
    public static List<File> listRecursive(File dir) {
        List<File> all = new ArrayList<>();
        for (File f : listFiles(dir)) {
            if (f.isDirectory()) {
                all.addAll(listRecursive(f));
            } else {
                all.add(f);
            }
        }
        return all;
    }

    /**
     * The bytes the files hold, directories counted with all they contain.
     */
    public static long getTotalSize(List<File> files) {
        long size = 0;
        for (File f : files) {
            if (f != null) {
                size += f.isDirectory() ? getTotalSize(listRecursive(f)) : f.length();
            }
        }
        return size;
    }

    public static long totalSize(List<File> files) {
        return getTotalSize(files);
    }
}
