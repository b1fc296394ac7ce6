/*
 * Tracks the segment files for one cache key and joins them into one file in a shared clip
 * directory, named by the MD5 of the key. Segment paths take the form dir/md5_index, and the
 * merged file is dir/md5. getCachedPath reports the merged file only once it exists and is
 * non-empty. Files are kept in the order addClipFile received them, and mergeClips deletes them
 * after copying.
 */
package com.calbetra.m3u8Proxy.cache;

import android.text.TextUtils;

import com.calbetra.m3u8Proxy.LocalServerHelp;
import com.calbetra.m3u8Proxy.PUtils.CommonUtils;
import com.calbetra.m3u8Proxy.PUtils.FileUtils;
import com.calbetra.ottsdkwrapper.CacheKey;
import com.calbetra.ottsdkwrapper.OttLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;

class ClipCache {
	private static String tsSuffix=".ts";
	
	/**
	 * Shared by all instances and reassigned by each constructor whenever proxyAddress is
	 * non-empty; otherwise it keeps its earlier value.
	 */
	public static String cacheDir;
	
	ArrayList<File> clipFiles=new ArrayList<File>();
	
	CacheKey task;

	public ClipCache(CacheKey task) {
		super();
		this.task = task;
		initPath();
	}
	
	private void initPath() {
		if(!TextUtils.isEmpty(LocalServerHelp.proxyAddress)) {
			// For example, "/data/p/" and "/data/p" both give "/data/p/clip".
			if(LocalServerHelp.proxyAddress.endsWith("/")) {
				cacheDir=LocalServerHelp.proxyAddress+"clip";
			}else {
				cacheDir=LocalServerHelp.proxyAddress+File.separator+"clip";
			}
			
		}
		
		OttLog.debug("ClipCache", "ClipCache init path "+cacheDir);
		
		FileUtils.ensureDirectory(cacheDir);
	}
	
	public String getCachedPath() {
		String path="";
		String MD5Name=null;
		if(task==null) {
			return path;
		}
		MD5Name=CommonUtils.md5(task.getKey());
		StringBuilder sb = new StringBuilder(cacheDir)
								.append(File.separator)
								.append(MD5Name);
		File file=new File(sb.toString());
		if(file!=null) {
			if(file.exists()&&file.length()>0) {
				return sb.toString();
			}
		}
		return path;
	}
	
	public File getClipFile(int index) {
		if(task==null) {
			return null;
		}
		if(!(index>=0)) {
			return null;
		}
		String MD5Name=null;
		MD5Name=CommonUtils.md5(task.getKey());
		StringBuilder sb = new StringBuilder(cacheDir)
								.append(File.separator)
								.append(MD5Name)
								.append("_")
								.append(index);
		return new File(sb.toString());
	}
	
	public void addClipFile(int index, File file) {
		if(clipFiles!=null&&file!=null) {
			// The index is only logged; merge order is the order of the calls, not the index.
			clipFiles.add(file);
			OttLog.debug("ClipCache", "addCacheFile :  "+"index : "+index+(file==null?"null":file.getPath()));
		}
	}
	
	/**
	 * Copies at most clipCount files in list order; with five files and a clipCount of 3, the loop
	 * breaks after i = 2. A clipCount of 1 or less copies only the first file. Every listed clip
	 * is deleted whichever way it goes. On any exception the partial merged file is deleted and
	 * null is returned.
	 */
	public File mergeClips(int clipCount) {
		File mergeFile=null;
		if(clipFiles.isEmpty()) {
			return mergeFile;
		}
		String MD5Name=null;
		MD5Name=CommonUtils.md5(task.getKey());
		StringBuilder sb = new StringBuilder(cacheDir)
								.append(File.separator)
								.append(MD5Name);
		mergeFile = new File(sb.toString());
		FileOutputStream fos = null;
		FileInputStream fis = null;
		try {
			if(mergeFile.exists()) {
				mergeFile.delete();
			}
			
		    fos = new FileOutputStream(mergeFile);
		    fis = null;
		    int len = 0;
		    byte[] buf = null;
		    for (int i = 0; i < clipFiles.size(); i++) {
		        fis = new FileInputStream(clipFiles.get(i));
		        // Each read buffer is sized from what the stream reports as available.
		        buf = new byte[fis.available()];
		        while ((len = fis.read(buf)) > 0) {
		            fos.write(buf, 0, len);
		        }
		        fos.flush();
		        fis.close();
		        
		        if(i+1>=clipCount) {
		        	break;
		        }
		    }
		    fos.close();
		    OttLog.warn("ClipCache","mergeFile："+mergeFile.getName()+" has saved on path ："+mergeFile.getAbsolutePath());
		} 
		catch (Exception e) { 
		    e.printStackTrace();
		    CommonUtils.closeQuietly(fis);
		    CommonUtils.closeQuietly(fos);
		    mergeFile.delete();
		    mergeFile=null;
		}
		
		// This runs whether or not the merge succeeded, so the clips are lost after a failed merge
		// as well.
		for(File clipFile:clipFiles) {
			if(clipFile.exists()) {
				clipFile.delete();
			}
		}
		
		clipFiles.clear();
		return mergeFile;
	}
	
	
	public int getClipCount() {
		return clipFiles==null?0:clipFiles.size();
	}
}
