/*
 * Decides, for each TS segment being sent to the player, whether sending should be held back. It
 * weighs the player buffer, the segments already finished, the segment currently downloading and a
 * configured speed-limit mode. Per-instance state is read and updated inside synchronized(this),
 * and notify() wakes a thread waiting on this instance. The static vid and segment pair is guarded
 * by the class lock. The class also reports the source URL of the current segment or of a cached
 * one.
 */
package com.calbetra.m3u8Proxy;

import android.text.TextUtils;
import android.util.SparseArray;
import android.util.SparseBooleanArray;
import android.util.SparseIntArray;
import com.calbetra.m3u8Proxy.PUtils.CommonUtils;
import com.calbetra.ottsdkwrapper.OttLog;

public class TsMemoryCache {
	public static String logTag = "TsMemoryThread";
	private static long lastCheckTime = 0L;
	private final int sessionId;

	/**
	 * Exposes the index of the wrapped tsFile through the IP2p.ITsData interface.
	 */
	private class TsDataAdapter implements IP2p.ITsData {
		private TsFile tsFile;

		@Override
		public int getIndex() {
			return tsFile.index;
		}
	}

	private final boolean isLive;
	private boolean isStopped, hotVideoSaved;
	private final long createTime2;
	private float sendDelay;
	private int lastErrorCode, seekIndex;
	private long lastSpeedCheck;
	private boolean isSeeking;
	private int downloadWindow;
	private boolean flagStarted;
	private int lastTsCost;
	private boolean closed;
	private int averageTsSize;
	private int bufferMax;
	private SparseArray<TsFile> finishedTs;
	private SparseIntArray cachedStatus;
	private SparseBooleanArray failedIndexes;
	private TsFile currentTs;
	private static int instanceCount = 0;
	TsFile currentSegment;
	private static String cachedVid = null;
	private static TsFile cachedSegment = null;
	/**
	 * Returns "" when the play URL is empty. Returns the cached segment's sourceUrl only when the
	 * vid parsed from the URL matches cachedVid, and null otherwise.
	 */
	public static String getVidHost(int index) {
		String url = M3u8Data.getPlayUrl(index);
		if(TextUtils.isEmpty(url)) {
			return "";
		}
		String vid = CommonUtils.substringBetween(url, "vid=", "&", true);
		synchronized (TsMemoryCache.class) {
			if(cachedVid != null && cachedVid.equals(vid) && cachedSegment != null && !TextUtils.isEmpty(cachedSegment.sourceUrl)) {
				url = cachedSegment.sourceUrl;
			} else {
				url = null;
			}
		}
		return url;
	}
	/**
	 * Returns fixed marker strings when there is no current segment or its sourceUrl is empty, so
	 * callers always get a non-null value.
	 */
	public String getIpAddress(long offset) {
		synchronized (this) {
			String ip = null;
			if(currentSegment == null) {
				ip = "255.255.255.253";
			} else if(TextUtils.isEmpty(currentSegment.sourceUrl)) {
				ip = "255.255.255.254";
			} else {
				ip = currentSegment.sourceUrl;
			}
			return ip;
		}
	}
	/**
	 * Stays -1 until setLimitEnabled is called, then holds 1 for enabled or 0 for disabled.
	 */
	private static int historyIndex = -1;
	public static void setLimitEnabled(boolean enabled) {
		historyIndex = enabled ? 1 : 0;
	}
	/**
	 * Returns true to hold back sending segment index at byte offset, false to send now. Index
	 * below 1, live streams and hotVideoSaved are never delayed.
	 */
	public boolean shouldDelaySending(int index, int offset) {
		if (index < 1 || isLive || hotVideoSaved) {
			return false;
		}
		if(!closed && !isStopped) {
			synchronized (this){
				// The first phase checks the buffer only when not seeking and index has reached
				// lastTsCost.
				if(!isSeeking && lastTsCost > 0 && index >= lastTsCost){
					long bufferAA = computePlayerBuffer();
					long afterThis = 0;
					// When computePlayerBuffer returns -2147483647, the buffer is estimated
					// locally instead. Finished segments after index add their full duration, and
					// the unsent part of index adds its share: size 1000, offset 250 and a 4 s
					// segment give 750/1000*4000 = 3000 ms.
					if(bufferAA == -2147483647) {
						bufferAA = computeBuffer();
						// the estimate is best-effort: a failure keeps what was computed so far
						try {
							int i = 1;
							while(finishedTs.get(index + i) != null) {
								afterThis += M3u8Data.getTsInfo(sessionId, index + i).duration * 1000.0F;
								i ++;
							}
							TsFile ts = finishedTs.get(index);
							int currentTsDuration = (int) (M3u8Data.getTsInfo(sessionId, index).duration * 1000.0F);
							if(ts != null && ts.size > 0) {
								afterThis += (ts.size - offset) * 1.0F / ts.size * currentTsDuration;
								if(DebugFlags.logEnabled) {
									OttLog.debug(logTag, "player buffer is enough, sending data("+index+") bufferAA=" +bufferAA+ "; after this=" + afterThis);
								}
							} else if(index == this.currentTs.index && this.currentTs.size > 0){
								long previousBuffer = bufferAA;
								bufferAA += currentTsDuration * (offset * 1.0F / this.currentTs.size);
								if(DebugFlags.logEnabled) {
									OttLog.debug(logTag, "player buffer is enough, sending data("+index+") bufferBB=" +previousBuffer+ "/" +bufferAA+ "; after this=" + afterThis);
								}
							}
						} catch (Throwable e) {
						}
					}
					// For example, buffer 20000, afterThis 3000 and bufferTimeUnit 1000 give 17
					// units; above bufferMax, sending is delayed and lastTsCost moves to index.
					if((long) ((bufferAA - afterThis) / ProxyConfig.bufferTimeUnit) > bufferMax){
						lastTsCost = index;
						flagStarted = true;
						if(DebugFlags.logEnabled){
							OttLog.debug(logTag, "player buffer is enough, sending data("+index+") will be slowly. buffer=" +bufferAA+ "; after this=" + afterThis);
						}
						return true; // 延迟下载
					}
				}
			}
		}
		// The second phase runs only while closed. Each early return that sets closed to false
		// ends this throttling until closed is set again.
		if(closed && !isStopped) {
			if(M3u8Data.isFullyLoaded(sessionId)) {
				return false;
			}
			synchronized (this) {
				long curTime = System.currentTimeMillis();
				// No delay within 10 seconds of createTime2.
				if(curTime - createTime2 < 10000) {
					OttLog.verbose(logTag, "loading of vvbegin3");
					closed = false;
					return false;
				}

				// downloadWindow -1 records the first index. A repeat of that index sets it to -2,
				// after which neither branch matches.
				if(downloadWindow == -1){
					downloadWindow = index;
					OttLog.verbose(logTag, "loading of vvbegin1");
					closed = false;
					return false;
				} else if(downloadWindow == index){
					downloadWindow = -2;
					OttLog.verbose(logTag, "loading of vvbegin2");
					closed = false;
					return false;
				}

				// Modes 1 and 3 push lastTsCost two segments ahead, reopen and notify a waiter.
				// Mode 1 does this only when index is finished or downloading. Mode 2 only lets
				// the segment through.
				if(ProxyConfig.limitSpeedMode == 1) {
					if((lastTsCost == index && (finishedTs.get(index) != null || currentTs.index == index))) {
						OttLog.debug(logTag, "loading1 due to limit speed");
						lastTsCost = index+2;
						closed = false;
						notify();
						return false;
					}
				} else if(ProxyConfig.limitSpeedMode == 2) {
					if(lastTsCost > 0 && lastTsCost <= index) {
						OttLog.debug(logTag, "loading2 due to limit speed");
						return false;
					}
				} else if(ProxyConfig.limitSpeedMode == 3) {
					if(lastTsCost > 0 && lastTsCost <= index) {
						OttLog.debug(logTag, "loading3 due to limit speed");
						lastTsCost = index+2;
						closed = false;
						notify();
						return false;
					}
				} else if((lastTsCost == index && (finishedTs.get(index) != null || currentTs.index == index))) {
					OttLog.debug(logTag, "loading due to limit speed");
					return false;
				}
				// Gives up delaying when the same index keeps arriving past maxLoadingTime;
				// otherwise restarts the timer.
				if(System.currentTimeMillis() - lastSpeedCheck > ProxyConfig.maxLoadingTime) {
					if(lastErrorCode == index) {
						OttLog.debug(logTag, "loading time exceeds " + ProxyConfig.maxLoadingTime + "ms");
						return false;
					}
					lastSpeedCheck = System.currentTimeMillis();
				}
				lastErrorCode = index;
				// Indexes marked in failedIndexes are never delayed.
				if(failedIndexes.get(index, false)) {
					if(DebugFlags.seekLogEnabled) {
						OttLog.debug(logTag, "delaySending: user seeked=" + failedIndexes);
					}
					return false;
				}
				float delay = sendDelay;
				this.flagStarted = false;
				if(index == seekIndex && isSeeking) {
					delay = 0.1F;
					this.flagStarted = true;
					OttLog.debug(logTag, "delaySending: user seeked, waiting=" + delay);
				}
				// Adds the cached fraction already received: sendDelay 2.0, status 500,
				// averageTsSize 1000 give delay 2.5.
				if(averageTsSize > 0) {
					int status = cachedStatus.get(index, -1);
					if(status < 0) {
						status = 0;
						if(index == currentTs.index) {
							status = currentTs.receivedSize;
						}
						cachedStatus.put(index, status);
					}
					delay += status * 1.0F / averageTsSize;
				}
				// With delay 2.5, n is 2. Segments index and index+1 must be finished, and
				// index+2, if downloading, needs at least 0.5*1000 bytes.
				int n = (int) delay;
				int total = M3u8Data.getTsCount(sessionId);
				for(int i = 0; i < n && index + i < total; i ++) {
					if(finishedTs.get(index + i) == null) {
						OttLog.verbose(logTag, "delaySending: ts("+i+"/sending="+index+") is downloading");
						return true;
					}
				}
				if(index + n < total && finishedTs.get(index + n) == null && index + n == currentTs.index && currentTs.receivedSize < (delay - n) * averageTsSize) {
					OttLog.verbose(logTag, "delaySending: ts("+n+"/sending="+index+") is downloading");
					return true;
				}
			}
			OttLog.verbose(logTag, "delaySending: enough data to stop loading" + "(sending ts=" + index + ")");
			closed = false;
		}
		return false;
	}

	/**
	 * True after a buffer-based delay or at a seek target. Cleared at each second-phase evaluation
	 * that gets past the early returns.
	 */
	public boolean isSlowSending() {
		return flagStarted;
	}
	private static class DownloadControl {
		private boolean ready = false;
		private boolean finished = false;
		private boolean failed = false;
		private TsMemoryHighStream owner = null;
	}
	/**
	 * Plain holder for a download's readiness, speed flag and start time.
	 */
	private static class DownloadResult {
		boolean ready = false;
		boolean slowSpeed = false;
		long startTime = 0L;
	}
	public boolean isStopped() {
		return isStopped;
	}
}
