/*
 * A file-backed Cache for one proxied resource. While it is incomplete, data goes to a sibling
 * file with ".d" appended, opened read-write. complete() renames it to the final name, can prepend
 * an MD5 header, and reopens it read-only. A final file that already exists is treated as complete
 * and opened read-only. Reads, appends and completion are synchronized on the instance; the
 * DiskUsageCache gets the file at construction and is touched after completion.
 */
package com.calbetra.m3u8Proxy.file;

import android.text.TextUtils;

import com.calbetra.m3u8Proxy.DebugFlags;
import com.calbetra.m3u8Proxy.PUtils.FileUtils;
import com.calbetra.m3u8Proxy.PUtils.Md5Utils;
import com.calbetra.m3u8Proxy.p2pvideocache.P2PCacheUtils;
import com.calbetra.m3u8Proxy.p2pvideocache.ProxyConfig;
import com.calbetra.m3u8Proxy.videocache.Cache;
import com.calbetra.m3u8Proxy.videocache.ProxyCacheException;
import com.calbetra.ottsdkwrapper.OttLog;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.HashMap;

public class DiscCache implements Cache {
	private final DiskUsageCache diskUsage;
	private RandomAccessFile randomAccessFile;
	public File cacheFile; //rw 状态下，文件命名为xxxxx.d  r状态下，文件命名正常

	/**
	 * Set only inside complete() and used there to decide cleanup; isCompleted instead judges by
	 * the file name.
	 */
	private boolean completed = false;

	public DiscCache(File file,DiskUsageCache diskUsage) throws ProxyCacheException {
		try {
			if (diskUsage == null) {
				throw new NullPointerException();
			}
			
			this.diskUsage = diskUsage;
			FileUtils.ensureDirectory(file.getParentFile());
			// This local shadows the field, so for a file that already exists the field stays
			// false while isCompleted returns true.
			boolean completed = file.exists();
			cacheFile =completed ? file : new File(file.getParentFile(), file.getName() + ".d");
			randomAccessFile = new RandomAccessFile(cacheFile, completed ? "r" : "rw");
			diskUsage.setCurrentFile(file);
		} catch (IOException e) { 
			throw new ProxyCacheException("Error using file " + file + " as disc cache", e);
		}
	}

	@Override
	public synchronized long available() throws ProxyCacheException {
		try {
			long length = randomAccessFile.length();
			return  (int) length;
		} catch (IOException e) {
			throw new ProxyCacheException("Error reading length of file " + cacheFile, e);
		}
	}
	
	@Override
	public synchronized int read(byte[] buffer, long offset, int length) throws ProxyCacheException {
		try {
			randomAccessFile.seek(offset);
			return randomAccessFile.read(buffer, 0, length);
		} catch (IOException e) {
			HashMap<String, String> map = new HashMap<String, String>();
			map.put("99706", "ProxyConst.PROXY_EXTRA_TS_ONLINE_CACHE_FILE_READ_EXCEPTION " + e.getMessage());
			map.put("pk_extra", "99706");
			// The message calls available() again to report the file's current size.
			throw new ProxyCacheException(String.format("Error reading %d bytes with offset %d from file[%d bytes] to buffer[%d bytes]",
					length, offset, available(), buffer.length), e);
		}
	}

	@Override
	public synchronized void append(byte[] data, int length) throws ProxyCacheException {
		try {
			if (isCompleted()) {
				throw new ProxyCacheException("Error append cache: cache file " + cacheFile + " is completed!");
			}
			// Each append goes at the current end of the file, so an earlier read's seek never
			// moves where data is written.
			randomAccessFile.seek(available());
			randomAccessFile.write(data, 0, length);
		} catch (IOException e) {
			HashMap<String, String> map = new HashMap<String, String>();
			map.put("99705", "ProxyConst.PROXY_EXTRA_TS_ONLINE_CACHE_FILE_APPEND_EXCEPTION " + e.getMessage());
			map.put("pk_extra", "99705");
			throw new ProxyCacheException(String.format("Error writing %d bytes to %s from buffer with size %d", length, randomAccessFile, data.length), e);
		}
	}

	@Override
	public synchronized void close() {
		try {
			randomAccessFile.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	public synchronized void complete() throws ProxyCacheException {
		if (!isCompleted()) {
			close();
			// Removes the temporary suffix, so "abc.ts.d" becomes "abc.ts".
			String fileName = cacheFile.getName().substring(0, cacheFile.getName().length() - ".d".length());
			File completedFile = new File(cacheFile.getParentFile(), fileName);
			boolean renamed = cacheFile.renameTo(completedFile);
			if (!renamed) {
				throw new ProxyCacheException("Error renaming file " + this.cacheFile + " to " + completedFile + " for completion!");
			}
			cacheFile = completedFile;
			try {
				boolean usedMD5 = P2PCacheUtils.isMd5Encrypt();
				if (DebugFlags.verbose) {
					OttLog.debug("pp2pcache_FileCache", "complete usedMD5: " + usedMD5);
				}
				// blockSize is reset to the MD5 length plus the proxy key length; if these were 32
				// and 16, a 1000-byte file must grow to exactly 1048 bytes after the header is
				// inserted, or completion fails.
				if (usedMD5) {
					long originFileLength = cacheFile.length();
					String originFileMD5 = Md5Utils.fileMd5(cacheFile);
					if (!TextUtils.isEmpty(originFileMD5) && (originFileMD5.length() + ProxyConfig.proxyKey.length()) != ProxyConfig.blockSize) {
						ProxyConfig.blockSize = originFileMD5.length() + ProxyConfig.proxyKey.length();
					}
					if (DebugFlags.verbose) {
						OttLog.debug("pp2pcache_FileCache", "complete originFileMD5 : " + originFileMD5 + " ,originFileLength : " + originFileLength);
					}
					boolean insert = FileUtils.prependHeader(cacheFile,0, originFileMD5);
					if (insert && (cacheFile.length() == originFileLength + ProxyConfig.blockSize)) {
						completed = true;
					}
					if (DebugFlags.verbose) {
						OttLog.debug("pp2pcache_FileCache", "complete add fileMd5 after, md5FileLength: " + cacheFile.length() + " ,insert : " + insert + " ,fileInsertMD5IsSuccess : " + completed);
					}
					if (!completed) {
						throw new ProxyCacheException("Error adding header to " + cacheFile + " for completion!");
					}
				} else {
					completed = true;
				}
				// The handle was closed before the rename, so it is reopened read-only on the
				// renamed file.
				randomAccessFile = new RandomAccessFile(cacheFile, "r");
				diskUsage.touch(cacheFile);
			} catch (IOException e) {
				HashMap<String, String> map = new HashMap<String, String>();
				map.put("99704", "ProxyConst.PROXY_EXTRA_TS_ONLINE_CACHE_FILE_COMPLETE_EXCEPTION " + e.getMessage());
				map.put("pk_extra", "99704");
				throw new ProxyCacheException("Error opening " + cacheFile + " as disc cache", e);
			} finally {
				// If any step after the rename failed, the renamed file is deleted and the name
				// gets ".d" again, so isCompleted reports false.
				if (!completed) {
					delete();
					cacheFile = new File(cacheFile.getParentFile(), cacheFile.getName() + ".d");
				}
			}

		}
	}

	@Override
	public synchronized boolean isCompleted() {
		return !isTempFile(cacheFile);
	}

	private boolean isTempFile(File file) {
		return file.getName().endsWith(".d");
	}

	@Override
	public void delete() {
		try {
			cacheFile.delete();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	
	/**
	 * Returns true without checking when there is no disk usage or cache file, or when length is 0
	 * or less; otherwise the result comes from checkDiskFull.
	 */
	public boolean reserveSpace(long length) {
		return null != diskUsage && cacheFile != null && length > 0L
			? diskUsage.checkDiskFull(cacheFile, length)
			: true;
	}

	/**
	 * Moves a non-empty file onto the cache file's path; the random access handle stays closed
	 * afterwards.
	 */
	public boolean replaceWith(File file) {
		close();
		boolean success = file != null && file.exists() && file.length() > 0L;
		if(success)
		{
			success = file.renameTo(cacheFile);
		}
		return success;
	}
	
}
