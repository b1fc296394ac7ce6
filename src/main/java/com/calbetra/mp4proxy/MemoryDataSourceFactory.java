/*
 * Pools in-memory download sources keyed by a media key derived from the URI. open and prepare
 * look up the active instance for a key, or take one from the idle list or create one, and submit
 * a request to it. Instances move from active to released through release, then back to idle
 * through recycle, which runs when the buffer's release callback fires. prepare pins its key,
 * trims the recently used keys so other unpinned keys are released, and starts the download at a
 * byte offset estimated from a seek time. Each instance hands out SourceReaders whose positions
 * decide how much buffered data can be evicted. The pool maps and lists are guarded by the
 * factory's monitor, and reader state by each instance's monitor.
 */
package com.calbetra.mp4proxy;

import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.support.annotation.NonNull;

import com.calbetra.m3u8Proxy.PUtils.CommonUtils;
import com.calbetra.ottsdkwrapper.OttLog;
import com.youku.shuttleproxy.mp4cache.C;
import com.youku.shuttleproxy.mp4cache.upstream.DataSource;
import com.youku.shuttleproxy.mp4cache.upstream.DataSpec;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

public class MemoryDataSourceFactory {
    /**
     * Key to the instance serving it. It is package-visible so CancelRequestTask can read it under
     * the factory lock.
     */
    final HashMap<String, MemorySourceInstance> activeSources = new HashMap<>(3);

    /**
     * Instances removed from activeSources whose buffer release has not yet called recycle.
     */
    private final HashMap<String, MemorySourceInstance> releasedSources = new HashMap<>(3);
    /**
     * Reusable instances; open and prepare take index 0 before allocating a new one.
     */
    private final ArrayList<MemorySourceInstance> idleSources = new ArrayList<>(3);

    /**
     * Keys in most-recently-used order. After trimRecent it holds only the head key plus keys
     * found in keepKeys.
     */
    private final ArrayList<String> recentKeys = new ArrayList<>(5);
    /**
     * touchKey trims this list back to one entry, so it holds at most the latest prepared key.
     */
    private final ArrayList<String> keepKeys = new ArrayList<>(3); //保留的关键字
    /**
     * Runs on its own HandlerThread, so the work posted by prepare, release, recycle and touchKey
     * executes one task at a time in posting order.
     */
    private final Handler handler;

    /**
     * Fetched lazily from Mp4CacheManager the first time computeStartPosition needs the content
     * length.
     */
    private DataSource.Factory sourceFactory = null;
    /**
     * Written by prepare. open compares request URIs against it case-insensitively to mark the
     * prepared stream as non-trimmable.
     */
    private String lastUri = null;

    /**
     * The thread must be started before getLooper is called, because the Handler needs that
     * thread's looper to process posted tasks.
     */
    private MemoryDataSourceFactory(int total, int segment) {
        ProxyErrorReporter.getInstance().init(total, segment);

        HandlerThread thread = new HandlerThread("AliYkMemoryDataSourceFactory");
        thread.start();
        handler = new Handler(thread.getLooper());
    }

    /**
     * 单例
     */
    private static class InstanceHolder {
        /**
         * Holder idiom: the singleton is built on the first getInstance call, and JVM class
         * initialisation makes that creation happen once.
         */
        private static MemoryDataSourceFactory instance = new MemoryDataSourceFactory(8388608, 8192);
    }

    public static MemoryDataSourceFactory getInstance() {
        return InstanceHolder.instance;
    }
    /**
     * 用来生成MemoryDataSource 供 MemoryCacheOutput 的buffer 和 cache 供上层读取
     */
    public MemoryDataSource open(DataSpec pspec) {
        // A null spec skips everything and returns null.
        if (null != pspec) {
            synchronized (this) {
                // Keys come from C.getMediaKey, so any URIs that map to the same key share one
                // instance and its buffer.
                String key = C.getMediaKey(pspec.uri.toString());
                MemorySourceInstance instance;
                if (activeSources.containsKey(key)) {
                    instance = activeSources.get(key);
                } else {
                    if (idleSources.size() > 0) {
                        instance = idleSources.get(0);
                        idleSources.remove(0);
                    } else {
                        instance = new MemorySourceInstance();
                    }
                    activeSources.put(key, instance);
                }

                /* reset position */
                DataSpec dataSpec = new DataSpec(pspec.uri, pspec.absoluteStreamPosition, pspec.length, null);
                // The spec above keeps uri, position and length but drops the key. A request for
                // the URI last given to prepare is treated as the prepared stream.
                boolean isSameKey = false;
                instance.trimmable = true;

                // Example: prepare(u) sets lastUri to u, so a later open of u marks its instance
                // non-trimmable and moves the key to the head of recentKeys.
                if (lastUri != null && pspec.uri.toString().equalsIgnoreCase(lastUri)) {
                    isSameKey = true;
                    instance.trimmable = false;
                }

                if (isSameKey)
                    trimRecent(key);

                /* submit */
                instance.submit(dataSpec);
                // A new wrapper is made on every call, even when the instance is reused.
                return new MemoryDataSource(instance);
            }
        }
        return null;
    }

    /**
     * 创建source instance下载seektimeOffset处的数据
     */
    public synchronized void prepare(final Uri uri, final int seektimeOffset) {
        // A null uri does nothing.
        if (null != uri) {
            final String key = C.getMediaKey(uri.toString());
            // lastUri is set on the caller's thread, so an open that arrives before the posted
            // tasks run already sees this URI.
            lastUri = uri.toString();
            /* prevent drop recycled source */
            getInstance().touchKey(key);

            //整理最近使用列表, 将不活跃的 MemorySourceInstance 放入release列表
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // touchKey posted its task before this one, so this key is already in keepKeys
                    // when the trim runs.
                    trimRecent(key);
                    checkMemoryBlocks();
                }
            });

            //生成MemorySourceInstance ,发起submit 进行下载请求
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Same get-or-create order as open: active instance first, then idle, then
                    // new.
                    synchronized (MemoryDataSourceFactory.this) {
                        MemorySourceInstance source;
                        if (activeSources.containsKey(key)) {
                            source = activeSources.get(key);
                        } else {
                            if (idleSources.size() > 0) {
                                source = idleSources.get(0);
                                idleSources.remove(0);
                            } else {
                                source = new MemorySourceInstance();
                            }
                            activeSources.put(key, source);
                        }

                        // The uri must be set before computeStartPosition, which reads it from the
                        // instance.
                        source.uri = uri;
                        long position = 0;
                        // A zero or negative seek time starts the download at byte 0.
                        if (seektimeOffset > 0) {
                            position = computeStartPosition(source, seektimeOffset);
                        }

                        DataSpec dataSpec = new DataSpec(uri, position, -1, null);
                        // The prepared request is always submitted as non-trimmable.
                        source.trimmable = false;
                        source.submit(dataSpec);	//prepare source 直接 source submit
                    }
                }
            });
        }
    }

    /**
     * 计算startPosition
     */
    private long computeStartPosition(MemorySourceInstance instance, int seektimeOffset) {
        // The length comes from the buffer if it is known. Otherwise it comes from opening an
        // upstream source at offset 0, and an IOException leaves it non-positive, which gives a
        // start of 0.
        long startPosition = 0;
        long contentLength = instance.buffer.getContentLength();
        Uri uri = instance.uri;
        if (contentLength <= 0) {
            if (sourceFactory == null) {
                sourceFactory = Mp4CacheManager.getInstance().getDownloadFactory();
            }
            if (sourceFactory != null) {
                DataSource source = sourceFactory.createDataSource();
                DataSpec dataSpec = new DataSpec(uri, 0, -1, null);
                try {
                    contentLength = source.open(dataSpec);
                    OttLog.error("KKAGE", "getStartPosition seekSeconnds:[" + seektimeOffset + " ]contentLength:[" + contentLength +"]");
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    try {
                        // The upstream source is closed in finally whether open succeeded or
                        // threw.
                        source.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        // Duration is read from the URI's "duration=" parameter and defaults to 0. Both values are
        // compared directly, so they must share a unit. Example: length 100,000,000, duration 200,
        // seek 50 gives 25,000,000. A seek at or past the duration, including a duration of 0,
        // gives 0.
        if (contentLength > 0 && seektimeOffset > 0) {
            String durationStr = CommonUtils.extractValue(uri.toString(), "duration=", "&", true);
            long duration = CommonUtils.parseLong(durationStr,0);
            if (seektimeOffset < duration) {
                // The int is widened to long before the multiplication, so the product uses long
                // arithmetic.
                startPosition = (seektimeOffset * contentLength) / duration;
            }
        }
        return startPosition;
    }

    /**
     * 根据key 值 清除消耗的 source 缓存
     */
    public synchronized void release(final String key) {
        // A null key is ignored. The move runs later on the handler thread, so calls from
        // trimRecent do not act right away.
        if (null != key) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    synchronized (MemoryDataSourceFactory.this) {
                        // Only an active key is moved. instance.release() may defer the buffer
                        // release until its readers are gone.
                        if (activeSources.containsKey(key)) {
                            MemorySourceInstance instance = activeSources.get(key);
                            OttLog.error("KKAGE", String.format(Locale.getDefault(), "removeSourceInstance:[%d] release from stopPrepareData", instance.buffer.hashCode()));
                            activeSources.remove(key);
                            releasedSources.put(key, instance);
                            instance.release();
                        }
                    }
                }
            });
        }
    }

    /**
     * source 重用
     */
    protected void recycle(final String key) {
        //Destory and reuse source
        handler.post(new Runnable() {
            @Override
            public void run() {
                synchronized (MemoryDataSourceFactory.this) {
                    // Only keys still in releasedSources move to idle. This runs from the buffer
                    // release callback set up in MemorySourceInstance.release.
                    if (releasedSources.containsKey(key)) {
                        MemorySourceInstance source = releasedSources.get(key);
                        releasedSources.remove(key);
                        idleSources.add(source);
                    }
                }
            }
        });
    }

    /**
     * 将key移到最近使用列表首位, 释放其后不在保留列表中的 MemorySourceInstance
     */
    private void trimRecent(@NonNull String key) {
        // Re-entrant lock: open calls this while already holding the factory monitor.
        synchronized (MemoryDataSourceFactory.this) {
            recentKeys.remove(key);
            recentKeys.add(0, key);

            // The loop starts at 1 so the head key stays, and i-- keeps the element shifted into
            // slot i from being skipped. Example: recentKeys [A,B,C], keepKeys [C], key A: B is
            // released and C stays, leaving [A,C].
            for (int i = 1; i < recentKeys.size(); i++) {
                String k = recentKeys.get(i);
                if (k != null && !keepKeys.contains(k)) {
                    recentKeys.remove(i);
                    i--;
                    release(k);
                }
            }
        }
    }

    /**
     * 检查 内存块
     */
    private void checkMemoryBlocks() {
        synchronized (MemoryDataSourceFactory.this) {
            int size = 0;
            // Sums the block counts across all active instances. A total of zero or less is logged
            // and reported through ProxyErrorReporter.release(-1).
            for (MemorySourceInstance i : activeSources.values()) {
                size += i.getCache().getBlockCount();
            }
            if (size <= 0) {
                OttLog.error("KKAGE", String.format(Locale.getDefault(), "Check memory block using [%d], FIXME!!!", size));
                ProxyErrorReporter.getInstance().release(-1);
            }
        }
    }
    /**
     * 将key 变成 keepKeys 列表的第一个
     */
    private void touchKey(final String key) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                synchronized (MemoryDataSourceFactory.this) {
                    keepKeys.remove(key);
                    // After moving the key to the front, any previous entry is dropped. Example:
                    // [A] then touch B gives [B].
                    keepKeys.add(0, key);

                    if (keepKeys.size() > 1) {
                        keepKeys.remove(1);
                    }
                }
            }
        });
    }

    public class MemorySourceInstance {
        private Uri uri;
        /**
         * Set by the first submit and cleared only when release actually frees the buffer.
         */
        private boolean started = false;
        private final MemorySourceManager buffer = new MemorySourceManager();
        /**
         * Each reader maps to its latest absolute position, and the smallest position sets the
         * eviction point.
         */
        private final HashMap<SourceReader, Long> readers = new HashMap<>(3);

        /**
         * Set by every release call. releaseReader uses it to retry the release once the last
         * reader leaves.
         */
        private boolean closed = false;
        /**
         * Passed to the buffer with each submit. The factory sets it before submitting.
         */
        private boolean trimmable = false;

        /**
         * 提交下载 也算 Source的初始化
         */
        public boolean submit(DataSpec pdataSpec) {
            synchronized (this) {
                // Only the first submit after a release records the uri and clears closed. Later
                // calls just forward the request. The method always returns true.
                if (!started) {
                    uri = pdataSpec.uri;
                    closed = false;
                    started = true;
                }

                buffer.prepareRequest(pdataSpec, trimmable);
                return true;
            }
        }

        /**
         * 释放当前source
         */
        public void release() {
            synchronized (this) {
                synchronized (this) {
                    // closed is set even when readers remain. Freeing the buffer is then left to
                    // releaseReader.
                    closed = true;
                    //如果没有阅读人
                    if (readers.size() == 0 && started) {
                        //Cancel request and recycle instance
                        final Uri temp = uri; //source请求的地址
                        // The callback derives the key from the uri captured before it is nulled
                        // below, and hands that key to recycle.
                        buffer.release(new Runnable() {
                            @Override
                            public void run() {
                                OttLog.error("KKAGE", "removeSourceInstance realease");
                                String key = C.getMediaKey(temp.toString());
                                MemoryDataSourceFactory.getInstance().recycle(key);
                            }
                        });
                        uri = null;
                        started = false;
                    }
                }
            }
        }

        public boolean ensureMediaInfo() {
            synchronized (this) {
                // Returns false, with a log, when no request has been submitted since the last
                // release.
                if (started) {
                    return buffer.ensureMediaInfo();
                } else {
                    OttLog.error("AliYkMemorySourceInstance", "ensureRequestMediaInfo is NOT init!!!");
                }
                return false;
            }
        }

        /**
         * 创建 资源读取器
         */
        public SourceReader createReader(DataSpec pdataSpec) {
            synchronized (this) {
                if (null != pdataSpec) {
                    synchronized (this) {
                        // This copy keeps the spec's key, unlike the one in open. The spec is then
                        // submitted so the download starts before the reader exists.
                        DataSpec dataSpec = new DataSpec(pdataSpec.uri, pdataSpec.absoluteStreamPosition, pdataSpec.length, pdataSpec.key);
                        //强制开始submit dataSpec
                        submit(dataSpec);
                        long position = dataSpec.absoluteStreamPosition;
                        // An unset position of -1 is treated as offset 0.
                        if (position == -1) position = 0;
                        SourceReader reader = new SourceReader(this, position, dataSpec.length);
                        //更新资源标记位
                        updateReaderPosition(reader, position);
                        return reader;
                    }
                }
                return null;
            }
        }
        /**
         * 释放reader
         */
        public void releaseReader(SourceReader reader) {
            synchronized (this) {
                synchronized (this) {
                    // Passing Integer.MAX_VALUE removes the reader without re-adding it. Eviction
                    // then happens only if two or more readers remain, up to the lowest of their
                    // positions.
                    if (reader != null) {
                        //Update reader
                        updateReaderPosition(reader, Integer.MAX_VALUE);
                        readers.remove(reader);

                        //Check request
                        if (isIdle()) {
                            // With no readers left, the buffer's request is cancelled with the
                            // flag true.
                            buffer.cancelRequest(true);
                        }
                    }

                    //Check release
                    if (closed && isIdle()) {
                        // Now that readers is empty, release goes on to free the buffer and
                        // recycle the instance.
                        OttLog.error("KKAGE", "removeSourceInstance release from destoryReader");
                        release();
                    }
                }
            }
        }
        /**
         * reader 是否空闲
         */
        public boolean isIdle() {
            return readers.size() == 0;
        }

        /**
         * 更新资源标记位置 清除比最小的最小下载位置还小的数据
         */
        private void updateReaderPosition(SourceReader reader, long position) {
            synchronized (this) {
                synchronized (this) {
                    // The reader is removed and then re-added so the map holds only its newest
                    // position.
                    if (reader != null && readers.containsKey(reader)) {
                        readers.remove(reader);
                    }

                    if (reader != null && position != Integer.MAX_VALUE) {
                        readers.put(reader, position);
                    }

                    // With one reader the position is its own. Example: readers at 1,000 and
                    // 5,000, and the second moves to 6,000, so data before 1,000 is evicted.
                    if (readers.size() > 1) {
                        for (Long pos : readers.values()) {
                            if (pos < position) {
                                position = pos;
                            }
                        }
                    }

                    // Integer.MAX_VALUE serves as the no-position sentinel even though positions
                    // are long.
                    if (position != Integer.MAX_VALUE) {
                        //Evict buffer
                        buffer.evictBefore(position);
                    }
                }
            }
        }

        public MemorySourceManager getCache() {
            return buffer;
        }

        /**
         * MemorySourceInstance 资源读取器
         */
        public class SourceReader {
            /**
             * Absolute byte offset in the stream, advanced by read and replaced by seek.
             */
            private long readPosition;
            private MemorySourceInstance owner;
            /**
             * -1 means the request length could not be worked out.
             */
            private long requestLength = -1;
            private long contentLength = -1;
            //构造资源读取器
            private SourceReader(MemorySourceInstance instance, long position, long length) {
                owner = instance;
                readPosition = position;
                if (readPosition < 0) readPosition = 0;

                contentLength = owner.getCache().getContentLength();
                // A non-positive cached length is stored as -1.
                if (contentLength <= 0) contentLength = -1;

                // Example: contentLength 10,000, position 4,000, length 0 gives a request length
                // of 6,000. With an unknown content length and a length of 0 or less, it stays -1.
                if (length <= 0) {
                    if (contentLength > 0) {
                        requestLength = contentLength - readPosition;
                    }
                } else {
                    requestLength = length;
                }

                OttLog.error("KKAGE", String.format(Locale.getDefault(), "readPosition:[%d] requestLength:[%d] contentLength:[%d]", readPosition, requestLength, contentLength));
            }

            public long available() {
                if (null != owner) {
                    // Returns 0 when there is no owner.
                    return owner.buffer.cache.getAvailableFrom(readPosition);
                }
                return 0;
            }

            public long getPosition() {
                return readPosition;
            }

            public long getRequestLength() {
                return requestLength;
            }

            public long getContentLength() {
                return contentLength;
            }

            public void seek(long position) {
                // Reporting the new position to the owner can evict data before it if this reader
                // holds the lowest position.
                readPosition = position;
                if (null != owner) {
                    owner.updateReaderPosition(this, position);
                }
            }

            /**
             * 读取缓存数据到 buffer（offset,length）中并返回有效数据
             * 通过 MemorySourceManager 持有的 cache 读取数据
             */
            public long read(byte[] buffer, int offset, int length) {
                long readLength = 0;
                if (null != owner) {
                    // The position advances by the bytes actually copied, and reporting it lets
                    // data behind every reader be evicted.
                    readLength = owner.buffer.cache.readInto(buffer, offset, readPosition, length);
                    readPosition += readLength;
                    owner.updateReaderPosition(this, readPosition);
                }
                return readLength;
            }

            public long remainingInCache() {
                if (null != owner) {
                    // Returns -1 when there is no owner.
                    return owner.buffer.getPositionOffset(readPosition);
                }
                return -1;
            }

            public long getAvailableBytes(long length) {
                if (null != owner) {
                    // Returns -1 when there is no owner.
                    return owner.buffer.readBlock(readPosition, length);
                }
                return -1;
            }

            @Override
            public boolean equals(Object obj) {
                // Identity equality, so the readers map keeps each reader instance as its own
                // entry.
                return super.equals(obj);
            }

            @Override
            public int hashCode() {
                return super.hashCode();
            }
        }
    }
}
