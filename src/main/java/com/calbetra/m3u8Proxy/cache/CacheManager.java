/*
 * Keeps one process-wide CacheManager that maps each cache key to a ClipCache, which holds that
 * key's clip segment files, and maps task IDs to cache keys. A caller registers a task with
 * putTask, adds clip files by key and index, merges them with mergeClips, and then calls
 * removeTask, which also drops the key's ClipCache entry. A ClipCache is created on the first
 * lookup by any per-key method. Disk usage is sized once, at construction, from a cloud config
 * value.
 */
package com.calbetra.m3u8Proxy.cache;

import android.text.TextUtils;

import com.calbetra.m3u8Proxy.AppContext;
import com.calbetra.m3u8Proxy.file.DiskUsage;
import com.calbetra.m3u8Proxy.file.SizeLimitedDiskUsage;
import com.calbetra.ottsdkwrapper.CacheKey;
import com.calbetra.ottsdkwrapper.CloudConfigWrapper;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.ConcurrentHashMap;

public class CacheManager {
	private static CacheManager instance=null;
	
	private ConcurrentHashMap<CacheKey, ClipCache> clipCaches=new ConcurrentHashMap<CacheKey, ClipCache>();
	
	private ConcurrentHashMap<String, CacheKey> taskKeys=new ConcurrentHashMap<String, CacheKey>();
	
	private DiskUsage diskUsage;
	
	public static CacheManager getInstance() {
		if(instance==null) {
			synchronized (CacheManager.class) {
				if(instance==null) {
					instance=new CacheManager();
				}
			}
		}
		return instance;
	}
	
	private CacheManager() {
		initDiskUsage();
	}
	
	private void initDiskUsage() {
		int maxCacheSize=AppContext.defaultClipCacheSize;
		int higherOrder = CloudConfigWrapper.getIntConfig("video_clip_cache_size",0);
		// the cloud value is given in megabytes
		long higherOrderBytes = higherOrder * 1024L * 1024L;
		// A cloud value replaces the default only when it is non-zero and not smaller than the
		// default; for example, 4096 MB is 4294967296 bytes, which is clamped to 2147483647.
		if (higherOrder != 0 && higherOrderBytes >= AppContext.defaultClipCacheSize) {
			maxCacheSize = (int) Math.min(higherOrderBytes, Integer.MAX_VALUE);
		}
		
		diskUsage= new SizeLimitedDiskUsage(maxCacheSize);
	}
	
	/**
	 * Nulls are ignored, and an IOException from the disk usage is only printed and never reaches
	 * the caller.
	 */
	public void touchFile(File f) {
		try {
			if(f!=null&&null!=diskUsage)
				diskUsage.touch(f);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns null only for a null key; otherwise any key, even an unknown one, gets a ClipCache.
	 */
	protected ClipCache getClipCache(CacheKey key) {
		ClipCache clip=null;
		
		if(clipCaches==null) {
			return clip;
		}
		
		if(key==null) {
			return clip;
		}
		
		
		clip=clipCaches.get(key);
		if(clip==null) {
			ClipCache created=new ClipCache(key);
			// putIfAbsent makes concurrent callers with the same key share one ClipCache; the
			// losing thread's instance is discarded.
			clip=clipCaches.putIfAbsent(key, created);
			if(clip==null) {
				clip=created;
			}
		}
		return clip;
	}
	
	
	
	
	
	public String getCachePath(CacheKey key) {
		ClipCache clip=getClipCache(key);
		return clip!=null?clip.getCachedPath():"";
	}
	
	public void putTask(String taskID,CacheKey task) {
		if(taskKeys!=null) {
			taskKeys.put(taskID, task);
		}
	}
	
	public boolean hasTask(String taskID) {
		return taskKeys!=null?taskKeys.containsKey(taskID):false;
	}
	
	public CacheKey getTask(String taskID) {
		return taskKeys!=null?taskKeys.get(taskID):null;
	}
	
	public File getClipFile(CacheKey key,int index) {
		ClipCache clip=getClipCache(key);
		return clip==null?null:clip.getClipFile(index);
	}
	
	public void addClipFile(CacheKey key,int index, File file) {
		ClipCache clip=getClipCache(key);
		if(clip!=null) {
			clip.addClipFile(index, file);
		}
	}
	
	public File mergeClips(CacheKey key, int clipCount ) {
		ClipCache clip=getClipCache(key);
		return clip!=null?clip.mergeClips(clipCount):null;
	}
	
	public int getClipCount(CacheKey key) {
		ClipCache clip=getClipCache(key);
		return clip!=null?clip.getClipCount():0;
	}
	
	/**
	 * The entry is removed only if it still maps to the key read just above, and the key's
	 * ClipCache entry is removed with it; an empty or unknown ID does nothing.
	 */
	public void removeTask(String taskID) {
		if(taskKeys!=null&&!TextUtils.isEmpty(taskID)) {
			CacheKey task=taskKeys.get(taskID);
			if(task!=null) {
				taskKeys.remove(taskID, task);
				removeClipCache(task);
			}
		}
	}
	
	public void removeClipCache(CacheKey key) {
		if(clipCaches!=null) {
			clipCaches.remove(key);
		}
	}
}
