/*
 * Turns a remote HLS playlist URL into a URL served by the local proxy, keeps per-key state in
 * M3u8Data, and forwards proxy events to one registered listener. getLocalUrl normalizes the URL,
 * applies the DRM and clip-cache extras, and then either reuses a key registered earlier (for
 * example by startPreload2) or takes a new one from nextKey. It builds a loopback URL that carries
 * m3u8_proxy_key and calls startDownload, which marks the key as playing and either reuses a
 * loaded playlist or launches an M3u8Fetcher. That fetcher is recorded in fetchersByKey so that
 * clearByUrl and dropFetchers can cancel it. Released keys wait in recentKeys until a newer
 * fetcher starts and clears their playlist data, while the send methods copy their params, add
 * proxy info and post to CallbackExecutor.
 */
package com.calbetra.m3u8Proxy;

import android.content.Context;
import android.text.TextUtils;
import android.util.SparseArray;

import com.calbetra.drm.base.DrmBase;
import com.calbetra.drm.irdeto.DrmWrapper;
import com.calbetra.m3u8Proxy.PUtils.CommonUtils;
import com.calbetra.m3u8Proxy.cache.CacheManager;
import com.calbetra.m3u8Proxy.p2pvideocache.P2PHotShowIdMTop;
import com.calbetra.m3u8Proxy.p2pvideocache.P2PHotVidMTop;
import com.calbetra.m3u8Proxy.playlist.HlsMediaPlaylist;
import com.calbetra.ottsdkwrapper.CacheKey;
import com.calbetra.ottsdkwrapper.CloudConfigWrapper;
import com.calbetra.ottsdkwrapper.OttLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class ProxyErrorReporter
{
	/**
	 * Only read here: startPreload2 starts LocalProxyServer when this is null or empty.
	 */
	public static String proxyAddress;

	/**
	 * Keys come from getAndIncrement, so each one is distinct and they only grow from 2; 0 is
	 * never handed out and means "no key" in the key > 0 checks below.
	 */
	private static AtomicInteger nextKey = new AtomicInteger(2);

	/**
	 * Fetchers started per key, guarded by locking on this array. dropFetchers signals and empties
	 * a list, and clearByUrl removes the entry.
	 */
	private static SparseArray<List<M3u8Fetcher>> fetchersByKey = new SparseArray<List<M3u8Fetcher>>();

	/**
	 * Single receiver of every callback, read on the callback executor thread; while it is null,
	 * events are dropped silently.
	 */
	static NetWorkListener listener = null;

	/**
	 * Released keys in the order they were last touched, oldest first. startDownload pops keys
	 * smaller than the newly started key from the front and clears their playlist data.
	 */
	private static ArrayList<Integer> recentKeys = new ArrayList<Integer>();

	/**
	 * Key of the most recent preload. When a different preload starts and this one is not playing,
	 * it is queued in recentKeys.
	 */
	private static int lastPreloadKey = 0;

	public static void shutdown()
	{
		Config.stopServices();
		Config.clearState();
		ProxyP2pUtil.shutdownP2p();
	}

	/**
	 * Resolves the key from a local URL (m3u8_proxy_key marker, else a lookup by local URL), stops
	 * its download and fetchers, and forgets its fetcher list. If that key is the one playing,
	 * playback state and P2P are stopped too.
	 */
	public static void clearByUrl(String url)
	{
		int key = findM3u8Key(url, true);
		MemoryReleaser.stopDownload(key);
		dropFetchers(key);

		synchronized (fetchersByKey)
		{
			fetchersByKey.delete(key);
		}

		if (key == M3u8Data.getPlayingKey())
		{
			Config.onPlayingCleared();
			ProxyP2pUtil.stopPlaying();
		}

		M3u8Data.setActive(key, false);
		OttLog.debug("LocalServerHelp", "delay to clear playlist data, info=" + M3u8Data.getInfo(key));
		// Playlist data is not freed here; the key is only queued, and a later startDownload with
		// a larger key clears it.
		touchRecentKey(key);
	}

	public static void touchRecentKey(int key)
	{
		synchronized (recentKeys)
		{
			// remove(Object) is used rather than remove(int), so the key value itself is removed.
			// Re-adding then moves it to the end, which keeps one entry per key in touch order.
			recentKeys.remove(Integer.valueOf(key));
			recentKeys.add(Integer.valueOf(key));
		}
	}

	/**
	 * Replaces any earlier listener; passing null stops event delivery.
	 */
	public static void setListener(NetWorkListener newListener)
	{
		if (listener != null)
			listener = null;
		listener = newListener;
	}

	/**
	 * Proxies on the loopback host and AppContext.proxyPort with segment proxying on, not as an ad
	 * and not as a preload.
	 */
	public static String getLocalUrl(String url)
	{
		return getLocalUrl(url, "127.0.0.1", AppContext.proxyPort, true, null, false);
	}

	public static String getLocalUrl(String url, Map<String, String> extra)
	{
		return getLocalUrl(url, "127.0.0.1", AppContext.proxyPort, true, extra, false);
	}

	public static String getLocalUrl(String url, String host, int port, boolean canTs, Map<String, String> extra, boolean isAd)
	{
		return getLocalUrl(url, host, port, canTs, extra, isAd, false);
	}

	/**
	 * Runs only when DebugFlags.drmEnabled is set; any failure is logged and swallowed so URL
	 * mapping continues.
	 */
	private static void initDrm(String drmType) {
		try {
			if (DebugFlags.drmEnabled) {
				DrmBase drmBase = DrmWrapper.getInstance().initDrm(AppContext.context, drmType);
				if (drmBase != null) {
					drmBase.requestStartup();
				}
			}
		} catch (Throwable ex) {
			OttLog.errorWithThrowable("LocalServerHelp", "error initDrm", ex);
		}
	}

	/**
	 * Returns a copy with the DRM key replaced by "***" for logging, leaving the caller's map
	 * untouched; null or key-less maps come back as given.
	 */
	private static Map<String, String> maskDrmKey(Map<String, String> extra) {
		if (extra == null || !extra.containsKey("source drm key")) {
			return extra;
		}
		Map<String, String> masked = new HashMap<String, String>(extra);
		masked.put("source drm key", "***");
		return masked;
	}

	/**
	 * Returns the local proxy URL, an existing clip cache path, or the input unchanged when the
	 * URL is null, unsupported or mapping fails. Unless preload is set, the mapped key also
	 * becomes the playing key.
	 */
	public static String getLocalUrl(String url, String host, int port, boolean canTs, Map<String, String> extra, boolean isAd, boolean preload)
	{
		String inputUrl = url;
		OttLog.error("LocalServerHelp", "proxy_getLocalURL urlString : " + url + " ,PROXY_LOCAL_HOST : " + host + " ,PROXY_LOCAL_PORT : " + port + " ,startTsProxy : " + canTs + " ,extra : " + maskDrmKey(extra) + " isAd : " + isAd + ", preload=" + preload);

		// A null extra skips this step, but each later block calls extra.get inside its own try,
		// so a null map quietly disables DRM, clip cache and the numeric extras.
		if (extra != null) {
			if (extra.containsKey("proxy_hot_cache_data_show_id")) {
				P2PHotShowIdMTop.handleHotShowIdExtra(extra);
			}
		}

		if (url != null) {
			url = url.trim();
			boolean isFile = false;
			if (url.startsWith("file://") && url.endsWith(".m3u8")) {
				isFile = true;
			}
			else if (!(url.startsWith("http://") || url.startsWith("https://"))) {
				url = "http://" + url;
			}

			// With the cloud switch off, HTTPS is not proxied and the untrimmed input is returned.
			if (url.startsWith("https://") && !CloudConfigWrapper.getBooleanConfig("sysplayer.proxy.support.https", true)) {
				return inputUrl;
			}

			boolean disableDrmDecrypt = false;
			String urlDrmKey = null;
			String drmType = null;
			try {
				String drmKey = extra.get("source drm key");
				String sourceDrmType = extra.get("source drm Type");
				disableDrmDecrypt = "true".equals(extra.get("shuttle_disable_drm_decrypt"));
				if (!disableDrmDecrypt) {
					initDrm(sourceDrmType);
				}
				// The key pair is bound only when a DRM object exists for the type. It is stored
				// under a key derived from the URL, which startDownload then saves on the entry.
				if (DrmWrapper.getInstance().getDrm(sourceDrmType) != null) {
					urlDrmKey = CommonUtils.getDrmUrlKey(url);
					// the type is kept even if registering it below fails
					drmType = sourceDrmType;
					DrmWrapper.getInstance().putTypeValue(urlDrmKey, new DrmWrapper.TypeValue(sourceDrmType, drmKey));
				}
				if (DebugFlags.debugEnabled) {
					// Prints an empty key as is and any non-empty key as "***".
					OttLog.debug("LocalServerHelp", "drmKey=" + (TextUtils.isEmpty(drmKey) ? drmKey : "***") + "; type=" + sourceDrmType);
				}
			} catch (Throwable ex) {
				OttLog.errorWithThrowable("LocalServerHelp", "error init drm", ex);
			}

			String clipMediaKey = null;
			try {
				String cardVideoType = extra.get("card_video_type");
				// When isOne accepts the card type and a clip id is present, a cache task is
				// registered under the URL's media key. An already cached file path is returned
				// directly instead of a proxy URL.
				if (HttpStatusMapper.isOne(cardVideoType)) {
					String clipId = extra.get("clip_id");
					if (!TextUtils.isEmpty(clipId)) {
						String clipFrom = extra.get("clip_from");
						String clipDuration = extra.get("clip_duration");
						String clipDefinition = extra.get("clip_definition");
						CacheKey key2 = new CacheKey(clipFrom, clipId, clipDefinition, clipDuration);
						clipMediaKey = CommonUtils.getMediaKey(url);
						CacheManager.getInstance().putTask(clipMediaKey, key2);
						String cachePath = CacheManager.getInstance().getCachePath(key2);
						if (!TextUtils.isEmpty(cachePath)) {
							return cachePath;
						}
					}
				}
			} catch (Throwable ex) {
				OttLog.errorWithThrowable("LocalServerHelp", "error init clip video", ex);
			}

			// Only URLs containing "m3u8" are proxied; everything else passes through untouched.
			if (TextUtils.isEmpty(url) || (url.indexOf("m3u8") == -1)) {
				return inputUrl;
			}

			// Test playlist URLs are logged and go on. URLs already on the loopback host are
			// returned as they are, so a local URL is never wrapped twice.
			if (ProxyP2pTest.isFakeM3u8Url(url)) {
				OttLog.info("LocalServerHelp", "TEST STARTED, url=" + url);
			} else if (url.startsWith("http://127.0.0.1")) {
				return url;
			}

			// A preload skips initServices, so it neither resets response state nor clears other
			// preloads.
			if (!preload) {
				initServices();
			}

			// A missing or non-numeric value makes parseInt throw, and the field stays 0.
			int videoTailTime = 0;
			try {
				videoTailTime = Integer.parseInt(extra.get("video_tail_time"));
			} catch (Throwable ignore) {
			}

			int startTimeMs = 0;
			try {
				startTimeMs = Integer.parseInt(extra.get("datasource_start_time_ms"));
			} catch (Throwable ignore) {
			}

			boolean disableLoadingCache = false;
			try {
				disableLoadingCache = "true".equals(extra.get("shuttle_disable_loading_cache"));
			} catch (Throwable ex) {
			}

			// The backup URL gets the same scheme prefix as the main URL and is dropped when it
			// equals the main URL ignoring case.
			String backupM3u8Url = null;
			if (extra != null && extra.containsKey("m3u8_request_url_backup")) {
				backupM3u8Url = extra.get("m3u8_request_url_backup");
				if (!TextUtils.isEmpty(backupM3u8Url) && !(backupM3u8Url.startsWith("http://") || backupM3u8Url.startsWith("https://"))) {
					backupM3u8Url = "http://" + backupM3u8Url;
				}
				if (url.equalsIgnoreCase(backupM3u8Url)) {
					OttLog.info("LocalServerHelp", "backup url is same as main url, ignore");
					backupM3u8Url = null;
				}
			}

			// Reuse path: a key found by source URL that already has a local URL is restarted and
			// returns that same local URL. A key without one, such as an entry made by
			// startPreload2, falls through and keeps its number.
			int key = 0;
			try {
				key = M3u8Data.findKeyByUrl(url);
				if (key > 0) {
					String localURL = M3u8Data.getLocalUrl(key);
					OttLog.debug("LocalServerHelp", "getLocalURL find preload key=" + key);
					if (!TextUtils.isEmpty(localURL)) {
						OttLog.debug("LocalServerHelp", "getLocalURL returns preload value: " + localURL);
						String currentBackupUrl = M3u8Data.getBackupUrl(key);
						// A new backup URL is recorded: with no backup key yet, the main entry is
						// rewritten with a freshly allocated backup key; otherwise the existing
						// backup entry gets the new URL.
						if (!TextUtils.isEmpty(backupM3u8Url) && !backupM3u8Url.equals(currentBackupUrl)) {
							int backupKey = M3u8Data.getBackupKey(key);
							if (backupKey == 0) {
								M3u8Data.putUrlInfo(key, isAd, localURL, url, startTimeMs, nextKey.getAndIncrement(), backupM3u8Url);
							} else {
								M3u8Data.putUrlInfo(backupKey, isAd, null, backupM3u8Url, startTimeMs, 0, null);
							}
						}
						M3u8Data.setDisableDrmDecrypt(key, disableDrmDecrypt);
						M3u8Data.setDisableLoadingCache(key, disableLoadingCache);
						startDownload(key, videoTailTime, startTimeMs, urlDrmKey, drmType, clipMediaKey, preload);
						return localURL;
					}
				}
				else {
					// Non-positive lookups are normalized to 0 so that the next block allocates a
					// key; lookup exceptions are ignored.
					key = 0;
				}
			} catch (Throwable ignore) {
			}

			try {
				OttLog.debug("LocalServerHelp", "getLocalURL step 1.");
				if (key == 0) {
					key = nextKey.getAndIncrement();
				}
				int m3u8Key = 0;
				if (!TextUtils.isEmpty(backupM3u8Url)) {
					// A second key is taken only when there is a backup URL to attach to the
					// entry.
					m3u8Key = nextKey.getAndIncrement();
				}

				String newUrl = null;
				if (isFile) {
					newUrl = "http://" + host + ":" + port + "/" + url.substring("file://".length()) + "?a=b&m3u8_proxy_key=" + key;
					OttLog.debug("LocalServerHelp", "getLocalURL step 2.1");
				}
				else {
					String sourceUrl = url;

					// The scheme is dropped from the path; sourceUrl keeps the full URL, which is
					// restored below for storing.
					if (url.indexOf("http://") == 0 && url.length() > "http://".length()) {
						url = url.substring("http://".length());
					} else if (url.indexOf("https://") == 0 && url.length() > "https://".length()) {
						url = url.substring("https://".length());
					}

					// Shape for URLs without a query: "host/a.m3u8" with key 5 gives
					// ".../host/a.m3u8&m3u8_proxy_key=5".
					newUrl = "http://" + host + ":" + port + "/" + url + "&m3u8_proxy_key=" + key;

					int markIndex = url.indexOf("?");
					// With a query, "host/a.m3u8?x=1" gives
					// ".../host/a.m3u8?a=b&m3u8_proxy_key=5&x=1". The a=b pair makes the key
					// follow an "&", matching the marker findM3u8Key searches for.
					if (markIndex > 0) {
						newUrl = "http://" + host + ":" + port + "/" + url.substring(0, markIndex + 1) + "a=b&m3u8_proxy_key=" + key + "&" + url.substring(markIndex + 1, url.length());
					}
					OttLog.debug("LocalServerHelp", "getLocalURL step 2.2");
					// M3u8Data stores the original URL with its scheme, not the stripped path.
					url = sourceUrl;
				}

				M3u8Data.putUrlInfo(key, isAd, newUrl, url, startTimeMs, m3u8Key, backupM3u8Url);
				M3u8Data.setDisableDrmDecrypt(key, disableDrmDecrypt);
				M3u8Data.setDisableLoadingCache(key, disableLoadingCache);
				startDownload(key, videoTailTime, startTimeMs, urlDrmKey, drmType, clipMediaKey, preload);
				OttLog.debug("LocalServerHelp", "getLocalURL version : ts_proxy_version ,localUrl: " + newUrl + " ,backupM3u8Url : ");
				return newUrl;
			} catch (Exception e) {
				OttLog.error("LocalServerHelp", "getLocalURL old url: " + inputUrl);
			}
		}
		return inputUrl;
	}

	/**
	 * Maps a loopback URL back to its source. A URL carrying "&m3u8_proxy_key=" yields the
	 * playlist URL; any other loopback URL is treated as a segment request keyed by "&tpk=" and
	 * needs a segment number above 0. Unknown keys, null input or any error return the input as
	 * given.
	 */
	public static String toOriginalUrl(String url)
	{
		try
		{
			if (url.startsWith("http://127.0.0.1"))
			{
				boolean isMaster = url.indexOf("&m3u8_proxy_key=") > 0;
				int key = findM3u8Key(url, isMaster);
				if (key > 0)
				{
					String originalUrl = "";
					if (isMaster)
					{
						originalUrl = M3u8Data.getM3u8Url(key);
					}
					else
					{
						int output = ClientSocketHttpSession.getRequestTsNo(url);
						if (output > 0)
						{
							originalUrl = M3u8Data.getTsUrl(key, output);
						}
					}
					if (!TextUtils.isEmpty(originalUrl))
						url = originalUrl;
				}
			}
		}
		catch (Throwable ex)
		{
		}
		return url;
	}

	/**
	 * Runs before each non-preload mapping: optionally clears preloads (null list), then resets
	 * shared response state.
	 */
	private static void initServices()
	{
		if (Config.clearPreloadFirst)
			clearPreload((List) null);
		ClientSocketHttpResponse.reset();
	}

	/**
	 * Saves the per-key settings and a step trace, and for preloads stops there. Otherwise the key
	 * becomes the playing key, and the download resumes from a loaded playlist or starts with a
	 * new fetcher.
	 */
	private static void startDownload(int key,
									  int videoTailTime,
									  int startTimeMs,
									  String drmKey,
									  String drmType,
									  String clipMediaKey,
									  boolean preload)
	{
		M3u8Data.setVideoTailTime(key, videoTailTime);
		M3u8Data.setActive(key, true);
		M3u8Data.setDrmKey(key, drmKey);
		M3u8Data.setDrmType(key, drmType);
		M3u8Data.setClipMediaKey(key, clipMediaKey);
		M3u8Data.addStep(key, "requireLocalURL");

		// Returning before setPlayingKey keeps a preload from taking over the playing key.
		if (preload)
			return;
		M3u8Data.setPlayingKey(key);
		Config.onPlayStart();
		P2PHotVidMTop.initHotVideo(M3u8Data.getM3u8Url(key));

		M3u8Data.M3U8STATUS status = M3u8Data.getStatus(key, false);
		OttLog.debug("LocalServerHelp", "download status for key=" + key + ": " + status);
		// A download already running for this key is left alone, so repeated calls do not start a
		// second fetcher.
		if (status == M3u8Data.M3U8STATUS.DOWNLOADING) {
			return;
		}
		HlsMediaPlaylist playlist = M3u8Data.getPlaylist(key);
		// With the playlist loaded, nothing is refetched. The current segment is served from a
		// preloaded ts when one exists; otherwise a first ts downloader is created, unless one
		// already exists.
		if (playlist != null && playlist.isLoaded) {
			String m3u8Url = M3u8Data.getM3u8Url(key);
			int downloadingTsNo = M3u8Data.getDownloadingTsNo(key);
			HlsMediaPlaylist.Segment segment = M3u8Data.getSegment(key, downloadingTsNo);
			String tsUrl = segment != null ? segment.resolveUrl(m3u8Url) : null;
			if (tsUrl != null && PreloadLookup.findPreloadTs(M3u8Data.getM3u8Url(key), tsUrl, downloadingTsNo) != null) {
				M3u8Data.addStep(key, "hasPreloadTs_" + downloadingTsNo);
			} else if (!M3u8Data.hasTsDownloader(key)) {
				M3u8Data.addStep(key, "createFirstTsDownloaderFromCache_" + downloadingTsNo);
				MemoryReleaser.acquireStreamInternal(key, downloadingTsNo, false, true);
			}
			OttLog.debug("LocalServerHelp", "skip duplicated download m3u8 for key=" + key);
		} else {
			M3u8Data.addStep(key, "createM3u8Fetcher");
			M3u8Fetcher fetcher = M3u8Fetcher.create(key, startTimeMs, false);
			TaskExecutor.execute(fetcher);
			// The fetcher is recorded after it is submitted, so dropFetchers can signal it later.
			synchronized (fetchersByKey) {
				List<M3u8Fetcher> list = fetchersByKey.get(key);
				if (list == null) {
					list = new ArrayList<M3u8Fetcher>();
					fetchersByKey.put(key, list);
				}
				list.add(fetcher);
			}
			// Older keys have smaller numbers because nextKey only grows. With recentKeys [3,4,7]
			// and new key 6, keys 3 and 4 are cleared, and 7 is taken off the list as the loop
			// stops.
			synchronized (recentKeys) {
				while (recentKeys.size() > 0) {
					Integer next = recentKeys.remove(0);
					if (next == null)
						continue;
					int value = next.intValue();
					if (value < key) {
						OttLog.debug("LocalServerHelp", "playlist data is cleared, info=" + M3u8Data.getInfo(value));
						M3u8Data.clearPlaylistData(value);
						continue;
					}
					break;
				}
			}
			M3u8Data.markM3u8Fetching(key);
		}
	}

	/**
	 * Preloads a playlist without making it the playing key. A null context throws, and URLs
	 * lacking ".m3u8" (with the dot) are ignored.
	 */
	public static void startPreload2(Context context, String url, int seekPositionSec, Map<String, String> header, PreloadCallback listener)
	{
		if (context == null)
		{
			throw new NullPointerException("Context is null");
		}
		if (TextUtils.isEmpty(url) || (url.indexOf(".m3u8") == -1))
		{
			if (DebugFlags.debugEnabled)
			{
				OttLog.debug("LocalServerHelp", "startPreload() - preload url is not m3u8, preloadUrl:" + url);
			}
			return;
		}

		if (TextUtils.isEmpty(ProxyErrorReporter.proxyAddress))
			LocalProxyServer.start(context, AppContext.cacheDirName, null);

		AppContext.preloading = true;
		OttLog.debug("LocalServerHelp", "startPreload_ Url " + url + " seekSecond " + seekPositionSec);

		// A new entry is registered without a local URL, so a later getLocalUrl for this URL
		// reuses the key but builds the local URL itself.
		int key = M3u8Data.findKeyByUrl(url);
		if (key <= 0) {
			key = nextKey.getAndIncrement();
			M3u8Data.putUrlInfo(key, false, null, url, seekPositionSec, 0, null);
		}

		ProxyPreload preloader = new ProxyPreload(key, seekPositionSec, header, listener);
		TaskExecutor.execute(preloader);
		ProxyPreload.setPreloadEntity(url, preloader);
		// The previous preload is queued for clearing only when it differs from this one and is
		// not the playing key.
		if (ProxyErrorReporter.lastPreloadKey != 0 && ProxyErrorReporter.lastPreloadKey != key && ProxyErrorReporter.lastPreloadKey != M3u8Data.getPlayingKey())
		{
			OttLog.debug("LocalServerHelp", "previous preload is not playing, try to clear" + M3u8Data.getInfo(ProxyErrorReporter.lastPreloadKey));
			touchRecentKey(lastPreloadKey);
		}
		ProxyErrorReporter.lastPreloadKey = key;
	}

	/**
	 * Accepts exactly "ott_player_history:" plus four underscore-separated fields, for example
	 * "ott_player_history:v1_s2_c3_t4". Extra colons or field counts other than four are ignored,
	 * and the load runs against the current playing key.
	 */
	public static void loadHistory(String historyUrl)
	{
		OttLog.debug("LocalServerHelp", "startLoadHistory " + historyUrl);
		if (TextUtils.isEmpty(historyUrl) || !historyUrl.startsWith("ott_player_history:"))
			return;
		try
		{
			String[] splits = historyUrl.split(":");
			if ((splits == null) || (splits.length != 2))
				return;
			splits = splits[1].split("_");
			if ((splits == null) || (splits.length != 4))
				return;
			String videoId = splits[0];
			String seqId = splits[1];
			String clipId = splits[2];
			String videoType = splits[3];
			ProxyHistoryLoad load = new ProxyHistoryLoad(M3u8Data.getPlayingKey(), videoId, seqId, clipId, videoType);
			TaskExecutor.execute(load);
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	/**
	 * Clearing runs asynchronously on TaskExecutor; initServices passes a null list.
	 */
	public static void clearPreload(List<String> urls)
	{
		ProxyPreload.ClearPreload clear = new ProxyPreload.ClearPreload(urls);
		TaskExecutor.execute(clear);
	}

	/**
	 * Each fetcher is told to drop and the list is emptied, but the key's entry stays until
	 * clearByUrl deletes it.
	 */
	public static void dropFetchers(int key)
	{
		synchronized (fetchersByKey)
		{
			List<M3u8Fetcher> list = fetchersByKey.get(key);
			if ((list != null) && (list.size() > 0))
			{
				for (M3u8Fetcher fetcher : list)
					fetcher.shouldDrop();
				list.clear();
			}
		}
	}

	/**
	 * The value sits between the marker and the next "&". A parse failure or null input yields 0.
	 * Without the marker, the key is looked up by local or source URL.
	 */
	public static int findM3u8Key(String input, boolean isMaster)
	{
		int key = 0;
		String keyStr = "";
		try
		{
			// Master URLs use the "&m3u8_proxy_key=" marker and segment URLs "&tpk=". For example,
			// "...?a=b&m3u8_proxy_key=5&x=1" yields 5.
			if ((input != null) && (input.indexOf(isMaster ? "&m3u8_proxy_key=" : "&tpk=") >= 0))
			{
				keyStr = CommonUtils.substringBetween(input, isMaster ? "&m3u8_proxy_key=" : "&tpk=", "&");
				key = Integer.parseInt(keyStr);
			}
			else
			{
				key = M3u8Data.findKeyByLocalUrl(input);
			}
		}
		catch (Throwable ex)
		{
		}
		OttLog.debug("LocalServerHelp", "findM3u8KeyFromLocalUri key string=" + keyStr + "; key value=" + key);
		return key;
	}

	public static void notifyBackupInfo(int m3u8key, final ErrorCode type, final String extra, final Map<String, String> params)
	{
		sendOnBackupInfo(m3u8key, type, extra, params);
	}

	/**
	 * Unlike the other senders, delivery here is not gated on M3u8Data.isRunning. params must be
	 * non-null, because the HashMap copy constructor throws and nothing here catches it.
	 */
	public static void sendOnBackupInfo(int m3u8Key, final ErrorCode type, final String extra, final Map<String, String> params)
	{
		if (ProxyP2pTest.isCurrentPlaybackType(m3u8Key)) {
			return;
		}

		final Map<String, String> extraMap = new HashMap<String, String>(params);
		addProxyInfo(m3u8Key, extraMap);
		CallbackExecutor.getInstance().execute(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					if (ProxyErrorReporter.listener != null)
					{
						ProxyErrorReporter.listener.onBackupInfo(type, extra, extraMap);
						OttLog.debug("LocalServerHelp", "sendOnBackupInfo type=" + type + ", extra=" + extra + ", extraMap=" + extraMap);
					}
				}
				catch (Exception ex)
				{
					ex.printStackTrace();
				}
			}
		});
	}

	/**
	 * Events for the current test playback are dropped. The running check happens on the callback
	 * thread at delivery time, and keys of 0 or less bypass it.
	 */
	public static void sendOnTsInfo(final int m3u8key, final ErrorCode type, final String extra, final Map<String, String> params)
	{
		if (ProxyP2pTest.isCurrentPlaybackType(m3u8key)) {
			return;
		}
		final Map<String, String> extraMap = new HashMap<String, String>(params);
		addProxyInfo(m3u8key, extraMap);
		CallbackExecutor.getInstance().execute(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					if ((m3u8key > 0) && !M3u8Data.isRunning(m3u8key))
					{
						OttLog.error("LocalServerHelp", "sendOnTsInfo server has stop.");
						return;
					}
					if (ProxyErrorReporter.listener != null)
					{
						ProxyErrorReporter.listener.onTsInfo(type, extra, extraMap);
						OttLog.debug("LocalServerHelp", "sendOnTsInfo type=" + type + ", extra=" + extra + ", extraMap=" + extraMap);
					}
				}
				catch (Exception ex)
				{
					ex.printStackTrace();
				}
			}
		});
	}

	/**
	 * Same gating as sendOnTsInfo: test playback is skipped, and a stopped positive key suppresses
	 * delivery.
	 */
	public static void sendOnRunningStatus(final int m3u8key, final ErrorCode status, final String extra, final Map<String, String> params)
	{
		if (ProxyP2pTest.isCurrentPlaybackType(m3u8key)) {
			return;
		}
		final Map<String, String> extraMap = new HashMap<String, String>(params);
		addProxyInfo(m3u8key, extraMap);
		CallbackExecutor.getInstance().execute(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					if ((m3u8key > 0) && !M3u8Data.isRunning(m3u8key))
					{
						OttLog.error("LocalServerHelp", "sendOnRunningStatus server has stop.");
						return;
					}
					if (ProxyErrorReporter.listener != null)
					{
						ProxyErrorReporter.listener.onRunningStatus(status, extra, extraMap);
						OttLog.debug("LocalServerHelp", "sendOnRunningStatus status=" + status + ", extra=" + extra + ", extraMap=" + extraMap);
					}
				}
				catch (Exception ex)
				{
					ex.printStackTrace();
				}
			}
		});
	}

	public static void sendOnM3u8Info(final int m3u8key, final ErrorCode type, final String extra, final Map<String, String> params)
	{
		if (ProxyP2pTest.isCurrentPlaybackType(m3u8key)) {
			return;
		}
		final Map<String, String> extraMap = new HashMap<String, String>(params);
		addProxyInfo(m3u8key, extraMap);
		CallbackExecutor.getInstance().execute(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					if ((m3u8key > 0) && !M3u8Data.isRunning(m3u8key))
					{
						OttLog.error("LocalServerHelp", "sendOnM3u8Info server has stop.");
						return;
					}
					if (ProxyErrorReporter.listener != null)
					{
						// The flag, string and number arguments are passed as the fixed values
						// true, "" and 0.
						ProxyErrorReporter.listener.onM3u8Info(type, extra, true, "", 0, extraMap);
						OttLog.debug("LocalServerHelp", "sendOnM3u8Info type=" + type + ", extra=" + extra + ", extraMap=" + extraMap);
					}
				}
				catch (Exception ex)
				{
					ex.printStackTrace();
				}
			}
		});
	}

	/**
	 * Besides the typed arguments, a copy of each is also put into the map under report keys, with
	 * err_msg holding the full stack trace. The map is logged on the caller's thread before
	 * posting.
	 */
	public static void sendOnNetException(final int m3u8key, final ErrorCode type, final String extra, final Exception e, final int resp_code, final String cdn_ip,
                                          final int seg_no,final int seg_count,final int downloaded_seg_count, final int averAgeSpeed, final int currentSpeed, final int content_length,
                                          final int downloaded_length,final String cdn_url,final Map<String, String> params)
	{
		if (ProxyP2pTest.isCurrentPlaybackType(m3u8key)) {
			return;
		}
        final Map<String, String> extraMap = new HashMap<String, String>(params);
        addProxyInfo(m3u8key, extraMap);
        if(extraMap != null) {
            extraMap.put("exp_code",String.valueOf(resp_code));
            extraMap.put("pk_extra",String.valueOf(extra));
            extraMap.put("err_msg",String.valueOf(e != null ? OttLog.getStackTrace(e) : " exception no data"));
            extraMap.put("ip",String.valueOf(cdn_ip));
            extraMap.put("seg_no",String.valueOf(seg_no));
            extraMap.put("ts_count",String.valueOf(seg_count));
            extraMap.put("downloaded_seg_count",String.valueOf(downloaded_seg_count));
            extraMap.put("average_speed",String.valueOf(averAgeSpeed));
            extraMap.put("current_speed",String.valueOf(currentSpeed));
            extraMap.put("content_length",String.valueOf(content_length));
            extraMap.put("downloaded_length",String.valueOf(downloaded_length));
            extraMap.put("url",String.valueOf(cdn_url));
        }
        OttLog.error("LocalServerHelp", "sendOnNetException sendStreamToPlayer >>>> result[" + type + "]" + ", extraMap=" + extraMap);
        CallbackExecutor.getInstance().execute(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					if ((m3u8key > 0) && !M3u8Data.isRunning(m3u8key))
					{
						OttLog.error("LocalServerHelp", "sendOnNetException server has stop.");
						return;
					}
					if (ProxyErrorReporter.listener != null)
					{
						ProxyErrorReporter.listener.onNetException(type, extra,e,resp_code, cdn_ip,seg_no,seg_count,downloaded_seg_count,averAgeSpeed,currentSpeed,content_length,downloaded_length,cdn_url, extraMap);
					}
				}
				catch (Exception ex)
				{
					ex.printStackTrace();
				}
			}
		});
	}

	/**
	 * Carries no map, so no proxy info is added; the running check is logged at debug level rather
	 * than error.
	 */
	public static void sendOnNetSpeedStatus(final int m3u8key, final int averageSpeed, final int currentSpeed,
											final int seg_no, final int seg_count, final int downloaded_seg_count, final int downloaded_seg_times)
	{
		if (ProxyP2pTest.isCurrentPlaybackType(m3u8key)) {
			return;
		}
		CallbackExecutor.getInstance().execute(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					if ((m3u8key > 0) && !M3u8Data.isRunning(m3u8key))
					{
						OttLog.debug("LocalServerHelp", "sendOnNetSpeedStatus server has stop.");
						return;
					}
					if (ProxyErrorReporter.listener != null)
					{
						ProxyErrorReporter.listener.onNetSpeedStatus(averageSpeed, currentSpeed, seg_no, seg_count, downloaded_seg_count, downloaded_seg_times);
						OttLog.debug("LocalServerHelp", "sendOnNetSpeedStatus averageSpeed=" + averageSpeed +
								", currentSpeed=" + currentSpeed + ", seg_no=" + seg_no + ", seg_count=" + seg_count +
								", downloaded_seg_count=" + downloaded_seg_count + ", downloaded_seg_times=" + downloaded_seg_times);
					}
				}
				catch (Exception ex)
				{
					ex.printStackTrace();
				}
			}
		});
	}

	/**
	 * Adds the proxy version, the fuzzy-match flag as "1" or "0", and the playlist's DRM ECM when
	 * the key has a playlist with a non-empty one.
	 */
	private static void addProxyInfo(int m3u8key, Map<String, String> infoMap) {
		if (infoMap == null) {
			return;
		}
		infoMap.put("ts_proxy_version", "3.0.1.40");
		infoMap.put("PROXY_FUZZY_IS_OPEN", ProxyConfig.fuzzyMatch ? "1" : "0");
		HlsMediaPlaylist playlist = M3u8Data.getPlaylist(m3u8key);
		if (playlist != null && !TextUtils.isEmpty(playlist.drmEcm)) {
			infoMap.put("PROXY_DRM_ECM", playlist.drmEcm);
		}
	}

	/**
	 * Posts the total duration to the listener, skipped once a positive key is no longer running;
	 * it is built and submitted outside this file.
	 */
	static final class DurationReport implements Runnable
	{
		final int m3u8key;
		final double totalDuration;

		DurationReport(int m3u8key, double totalDuration)
		{
			this.m3u8key = m3u8key;
			this.totalDuration = totalDuration;
		}

		@Override
		public void run()
		{
			try
			{
				if ((m3u8key > 0) && !M3u8Data.isRunning(m3u8key))
				{
					OttLog.debug("LocalServerHelp", "sendOnDuration server has stop.");
					return;
				}
				if (ProxyErrorReporter.listener != null)
				{
					ProxyErrorReporter.listener.onDuration(totalDuration);
					OttLog.debug("LocalServerHelp", "sendOnDuration totalDuration : " + totalDuration);
				}
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
			}
		}
	}
}
