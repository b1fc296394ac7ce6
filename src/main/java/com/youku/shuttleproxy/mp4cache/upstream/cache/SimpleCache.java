package com.youku.shuttleproxy.mp4cache.upstream.cache;

import com.youku.shuttleproxy.mp4cache.C;
import com.youku.shuttleproxy.mp4cache.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * A cache in one directory. Each span is a file named "id.position.v", where id stands for the
 * key; the index file maps the ids to their keys and content lengths. One writer per key at a
 * time: a hole handed out for writing keeps the key until it is released.
 */
public final class SimpleCache implements Cache {
    private static final String TAG = "SimpleCache";
    private static final String INDEX_FILE = "cached_content_index";
    private static final String SUFFIX = ".v";

    private final File cacheDir;
    private final LeastRecentlyUsedCacheEvictor evictor;
    private final HashMap<String, Content> contents = new HashMap<>();
    private final HashMap<Integer, Content> contentsById = new HashMap<>();
    private final HashSet<String> lockedKeys = new HashSet<>();
    private long totalSpace;
    private int nextId;

    private static final class Content {
        final int id;
        final String key;
        long length = C.LENGTH_UNSET;
        final TreeMap<Long, CacheSpan> spans = new TreeMap<>();

        Content(int id, String key) {
            this.id = id;
            this.key = key;
        }
    }

    public SimpleCache(File cacheDir, LeastRecentlyUsedCacheEvictor evictor) {
        this.cacheDir = cacheDir;
        this.evictor = evictor;
        synchronized (this) {
            load();
        }
    }

    @Override
    public synchronized Set<String> getKeys() {
        return new HashSet<>(contents.keySet());
    }

    @Override
    public synchronized long getCacheSpace() {
        return totalSpace;
    }

    @Override
    public synchronized long getContentLength(String key) {
        Content content = contents.get(key);
        return content == null ? C.LENGTH_UNSET : content.length;
    }

    @Override
    public synchronized void setContentLength(String key, long length) {
        Content content = getOrAdd(key);
        if (content.length != length) {
            content.length = length;
            writeIndex();
        }
    }

    @Override
    public synchronized long getCachedLength(String key, long position, long length) {
        long end = length == C.LENGTH_UNSET || length > Long.MAX_VALUE - position ? Long.MAX_VALUE : position + length;
        Content content = contents.get(key);
        if (content == null) {
            return position - end;
        }
        Map.Entry<Long, CacheSpan> floor = content.spans.floorEntry(position);
        if (floor == null || floor.getValue().position + floor.getValue().length <= position) {
            Long next = content.spans.higherKey(position);
            return position - (next == null ? end : Math.min(next, end));
        }
        long cachedEnd = floor.getValue().position + floor.getValue().length;
        for (CacheSpan span : content.spans.tailMap(floor.getKey(), false).values()) {
            if (span.position > cachedEnd || cachedEnd >= end) {
                break;
            }
            cachedEnd = Math.max(cachedEnd, span.position + span.length);
        }
        return Math.min(cachedEnd, end) - position;
    }

    @Override
    public synchronized CacheSpan startReadWriteNonBlocking(String key, long position) {
        Content content = contents.get(key);
        if (content != null) {
            Map.Entry<Long, CacheSpan> floor = content.spans.floorEntry(position);
            if (floor != null && floor.getValue().position + floor.getValue().length > position) {
                CacheSpan span = floor.getValue();
                if (span.file.exists()) {
                    evictor.onSpanTouched(span);
                    span.file.setLastModified(System.currentTimeMillis());
                    return span;
                }
                // The file went away under the cache: forget it and treat the range as a hole.
                removeSpan(span);
            }
        }
        if (!lockedKeys.add(key)) {
            return null;
        }
        content = contents.get(key);
        Long next = content == null ? null : content.spans.higherKey(position);
        return new CacheSpan(key, position, next == null ? C.LENGTH_UNSET : next - position, null);
    }

    @Override
    public synchronized CacheSpan startReadWrite(String key, long position) throws InterruptedException {
        CacheSpan span;
        while ((span = startReadWriteNonBlocking(key, position)) == null) {
            wait();
        }
        return span;
    }

    @Override
    public synchronized File startFile(String key, long position, long length) {
        Content content = getOrAdd(key);
        if (!cacheDir.exists()) {
            cacheDir.mkdirs();
        }
        evictor.onStartFile(this, length);
        return new File(cacheDir, content.id + "." + position + SUFFIX);
    }

    @Override
    public synchronized void commitFile(File file) {
        if (!addSpan(file)) {
            file.delete();
        }
    }

    @Override
    public synchronized void releaseHoleSpan(CacheSpan holeSpan) {
        lockedKeys.remove(holeSpan.key);
        notifyAll();
        Content content = contents.get(holeSpan.key);
        if (content != null && content.spans.isEmpty() && content.length == C.LENGTH_UNSET) {
            removeContent(content);
        }
    }

    @Override
    public synchronized void removeSpan(CacheSpan span) {
        Content content = contents.get(span.key);
        if (content == null || content.spans.get(span.position) != span) {
            return;
        }
        content.spans.remove(span.position);
        totalSpace -= span.length;
        evictor.onSpanRemoved(span);
        span.file.delete();
        if (content.spans.isEmpty() && !lockedKeys.contains(span.key)) {
            removeContent(content);
        }
    }

    @Override
    public synchronized void removeResource(String key) {
        Content content = contents.get(key);
        if (content == null) {
            return;
        }
        for (CacheSpan span : new ArrayList<>(content.spans.values())) {
            removeSpan(span);
        }
        if (contents.get(key) == content) {
            removeContent(content);
        }
    }

    private Content getOrAdd(String key) {
        Content content = contents.get(key);
        if (content == null) {
            content = new Content(nextId++, key);
            contents.put(key, content);
            contentsById.put(content.id, content);
            writeIndex();
        }
        return content;
    }

    private void removeContent(Content content) {
        contents.remove(content.key);
        contentsById.remove(content.id);
        writeIndex();
    }

    /**
     * Adds a span file named "id.position.v" of a known id; an empty or overlapping one is
     * refused.
     */
    private boolean addSpan(File file) {
        String[] parts = file.getName().split("\\.");
        if (parts.length != 3 || !file.exists() || file.length() == 0) {
            return false;
        }
        Content content;
        long position;
        try {
            content = contentsById.get(Integer.parseInt(parts[0]));
            position = Long.parseLong(parts[1]);
        } catch (NumberFormatException e) {
            return false;
        }
        if (content == null) {
            return false;
        }
        CacheSpan span = new CacheSpan(content.key, position, file.length(), file);
        Map.Entry<Long, CacheSpan> floor = content.spans.floorEntry(position);
        Long next = content.spans.higherKey(position);
        if ((floor != null && floor.getValue().position + floor.getValue().length > position)
                || (next != null && next < position + span.length)) {
            return false;
        }
        content.spans.put(position, span);
        totalSpace += span.length;
        evictor.onSpanAdded(this, span);
        return true;
    }

    private void load() {
        File index = new File(cacheDir, INDEX_FILE);
        if (index.exists()) {
            try (BufferedReader reader = new BufferedReader(new FileReader(index))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    String[] parts = line.split("\t", 3);
                    if (parts.length == 3) {
                        Content content = new Content(Integer.parseInt(parts[0]), parts[2]);
                        content.length = Long.parseLong(parts[1]);
                        contents.put(content.key, content);
                        contentsById.put(content.id, content);
                        nextId = Math.max(nextId, content.id + 1);
                    }
                }
            } catch (IOException | RuntimeException e) {
                Log.e(TAG, "Failed to read the cache index: " + e);
                contents.clear();
                contentsById.clear();
            }
        }
        File[] files = cacheDir.listFiles();
        if (files == null) {
            return;
        }
        ArrayList<File> spanFiles = new ArrayList<>();
        for (File file : files) {
            if (file.getName().endsWith(SUFFIX)) {
                spanFiles.add(file);
            }
        }
        // Oldest use first, so that the evictor learns the order in which they were used.
        Collections.sort(spanFiles, (a, b) -> Long.compare(a.lastModified(), b.lastModified()));
        for (File file : spanFiles) {
            if (!addSpan(file)) {
                file.delete();
            }
        }
    }

    private void writeIndex() {
        if (!cacheDir.exists() && !cacheDir.mkdirs()) {
            return;
        }
        File index = new File(cacheDir, INDEX_FILE);
        File temp = new File(cacheDir, INDEX_FILE + ".new");
        try (Writer writer = new FileWriter(temp)) {
            for (Content content : contents.values()) {
                writer.write(content.id + "\t" + content.length + "\t" + content.key + "\n");
            }
        } catch (IOException e) {
            Log.e(TAG, "Failed to write the cache index: " + e);
            return;
        }
        temp.renameTo(index);
    }
}
