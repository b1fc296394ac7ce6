/*
 * Keeps a record of each stopped video (by vid) and moves its cached media file into a "history"
 * folder under the player's cache path, then trims that folder by size. Every file and map update
 * runs on one private HandlerThread: the constructor queues a load of the saved records, and then
 * a single size-based cleanup 15 seconds later. onVideoStop queues saves onto the same thread.
 * Records live in memory in mCachedInfo, which both that thread and callers of getHistoryInfo
 * touch under its lock. On disk they are kept as one JSON line per save in the app-private file
 * play_history.
 */
package com.youku.playerservice.history;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.youku.player.util.Logger;
import com.youku.player.util.OrangeConfigProxy;
import com.youku.playerservice.util.HistoryUtil;
import com.youku.uplayer.NetCacheSource;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;

public class HistoryManager {
	private static final String TAG = "HistoryManager";
	private static final String HISTORY_FILE = "play_history";
	/**
	 * Upper bound in bytes for the history folder; the default is 100 MB, and the constructor may
	 * replace it from config.
	 */
	private int mMaxCacheSize = 100 * 1024 * 1024;
	private static final int MSG_INIT_DATA = 1;
	private static final int MSG_SAVE_HISTORY = 2;
	private static final int MSG_CLEAN_CACHE = 3;
	/**
	 * Delay in milliseconds (15 s) before the single cleanup pass.
	 */
	private static final int CLEAN_TASK_DELAY = 15 * 1000;
	private Context mContext;
	/**
	 * Maps vid to its latest record; it is written on the handler thread and read by callers, so
	 * every access locks on the map itself.
	 */
	private HashMap<String, HistoryInfo> mCachedInfo;
	private Handler mHandler;
	private HandlerThread mHandlerThread;
	private static HistoryManager instance;

	private HistoryManager(Context context) {
		mCachedInfo = new HashMap<String, HistoryInfo>();
		mContext = context.getApplicationContext();
		mHandlerThread = new HandlerThread("HistoryManager");
		try {
			// The config value is in megabytes, e.g. "200" gives 200 * 1024 * 1024 bytes; zero or
			// negative keeps the default, and a parse failure is caught and also keeps it.
			int size = Integer.valueOf(OrangeConfigProxy.getInstance().getConfig("youku_player_config", "history_cache_size", "100"));
			if (size > 0) {
				mMaxCacheSize = size * 1024 * 1024;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// The thread must be started before getLooper, which waits for a looper to exist.
		mHandlerThread.start();
		mHandler = new Handler(mHandlerThread.getLooper()) {

			@Override
			public void handleMessage(Message msg) {
				internalHandleMessage(msg);
			}
		};
		// The load is queued first, so the single thread replays saved records before it handles
		// any save posted later.
		mHandler.sendEmptyMessage(MSG_INIT_DATA);
		// The cleanup is not re-posted, so it runs once per instance.
		mHandler.sendEmptyMessageDelayed(MSG_CLEAN_CACHE,CLEAN_TASK_DELAY);
	}

	/**
	 * The context is used only by the call that creates the instance; later calls ignore it.
	 */
	public static HistoryManager getInstance(Context context) {
		if (instance == null) {
			synchronized (HistoryManager.class) {
				if (instance == null) {
					instance = new HistoryManager(context);
				}
			}
		}
		return instance;
	}

	private void internalHandleMessage(Message message) {
		switch (message.what) {
		case MSG_INIT_DATA:
			loadData(mContext, mCachedInfo);
			break;
		case MSG_SAVE_HISTORY:
			saveHistory((HistoryInfo) message.obj);
			break;
		case MSG_CLEAN_CACHE:
			cleanCache();
			break;

		default:
			break;
		}
	}

	private void saveHistory(HistoryInfo info) {
		try {
			// A record is kept only for a positive start position with a non-empty url and vid;
			// anything else is dropped without a trace.
			if (info.startPosition > 0 && !TextUtils.isEmpty(info.url)
					&& !TextUtils.isEmpty(info.vid)) {
				long time1 = System.currentTimeMillis();
				if (!TextUtils.isEmpty(info.url)) {
					File dir = new File(NetCacheSource.getInitPath()
							+ "/history/");
					if(!dir.exists()) {
						dir.mkdir();
					}
					if(dir.exists()) {
						File cFile = new File(dir+"/"+info.vid);
						// This moves the file at url into the history folder, named by vid. The
						// url is updated only if the move worked; otherwise the record is still
						// saved with the old url.
						if(new File(info.url).renameTo(cFile)){
						   if(cFile.exists()) {
							   info.url = cFile.getAbsolutePath();
						   }
						}
					}
				}
				synchronized (mCachedInfo) {
					mCachedInfo.put(info.vid, info);
				}
				// Each save appends a new line rather than rewriting the file, so the file holds
				// one line per save, including repeats for the same vid.
				HistoryUtil.writeFile(mContext, HISTORY_FILE,
					JSON.toJSONString(info), Context.MODE_APPEND);
				Logger.d(TAG,"save history "+JSON.toJSONString(info)+" use time "+ (System.currentTimeMillis()-time1));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private void cleanCache() {
		try {
			File dir = new File(NetCacheSource.getInitPath()
					+ "/history/");
			File[] files = dir.listFiles();
			Logger.d(TAG,"history file num "+files.length);
			// Sorts oldest-modified first, so the deletion loop below removes the oldest files
			// first.
			Arrays.sort(files, new Comparator<File>() {

				@Override
				public int compare(File lhs, File rhs) {
					long flag = lhs.lastModified() - rhs.lastModified();
					// Returns the sign of the long difference without casting it to int.
					return flag > 0 ? 1 : flag == 0 ? 0 : -1;
				}
			});
			long totalSize = 0;
			for (File file : files) {
				Logger.d(TAG,"file time " + file.lastModified());
				totalSize+=file.length();
			}
			Logger.d(TAG,"cache files size "+totalSize);
			// Deletes from the oldest file until the total fits. For example, with a 100 MB limit
			// and files of 40, 50 and 30 MB (oldest first), 120 becomes 80 after one delete, and
			// the loop stops.
			for (File file : files) {
				if(totalSize>mMaxCacheSize) {
					totalSize-=file.length();
					file.delete();
					Logger.d(TAG,"delete old file "+file.getAbsolutePath());
				}else {
					break;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void loadData(Context context, HashMap<String, HistoryInfo> list) {
		FileInputStream inputStream = null;
		try {
			inputStream = context.openFileInput(HISTORY_FILE);
			BufferedReader bufferedReader = new BufferedReader(
					new InputStreamReader(inputStream));
			String line;
			// Each line is parsed on its own, so a bad line is skipped. A later line for the same
			// vid replaces an earlier one, which leaves the latest save in the map.
			while((line=bufferedReader.readLine())!=null){
				try {
					Logger.d(TAG,"load history " + line);
					HistoryInfo info = JSON.parseObject(line, HistoryInfo.class);
					synchronized (list) {
						list.put(info.vid, info);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Returns null for an unknown vid, or before the queued load has run.
	 */
	public HistoryInfo getHistoryInfo(String vid) {
		synchronized (mCachedInfo) {
			return mCachedInfo.get(vid);
		}
	}

	public void onVideoStop(HistoryInfo info) {
		if(!TextUtils.isEmpty(info.fileId)) {
			// The message carries a new HistoryInfo built from info, not the caller's object;
			// records without a fileId are not queued.
			HistoryInfo newInfo = new HistoryInfo(info);
			mHandler.sendMessage(Message.obtain(mHandler, MSG_SAVE_HISTORY,
				newInfo));
		}
	}
}
