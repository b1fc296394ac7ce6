package com.calbetra.m3u8Proxy;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Environment;
import android.os.StatFs;
import android.text.TextUtils;
import android.util.Base64;

import com.calbetra.m3u8Proxy.p2pvideocache.ProxyConfig;
import com.calbetra.ottsdkwrapper.OttLog;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.List;
import java.util.Map;

/**
 * The proxy's small helpers: text and header handling, the one name hash that cache writers and
 * readers share, file and storage helpers, and the network state the P2P paths check.
 */
public class PUtils {
    public static class CommonUtils {
        public static void closeQuietly(Closeable c) {
            if (c != null) {
                try {
                    c.close();
                } catch (Throwable e) {
                }
            }
        }

        /**
         * The text between start and the next end after it; with no end, the rest of the text.
         * forward false searches start from the end of the text. Empty when start is missing.
         */
        public static String substringBetween(String text, String start, String end, boolean forward) {
            if (text == null || start == null) {
                return "";
            }
            int p = forward ? text.indexOf(start) : text.lastIndexOf(start);
            if (p < 0) {
                return "";
            }
            p += start.length();
            int q = TextUtils.isEmpty(end) ? -1 : text.indexOf(end, p);
            return q < 0 ? text.substring(p) : text.substring(p, q);
        }

        public static String substringBetween(String text, String start, String end) {
            return substringBetween(text, start, end, true);
        }

        public static String extractBetween(String text, String start, String end, boolean forward) {
            return substringBetween(text, start, end, forward);
        }

        public static String extractParam(String text, String start, String end, boolean forward) {
            return substringBetween(text, start, end, forward);
        }

        public static String extractValue(String text, String start, String end, boolean forward) {
            return substringBetween(text, start, end, forward);
        }

        public static String getParamValue(String text, String start, String end) {
            return substringBetween(text, start, end, true);
        }

        public static int parseInt(String s, int def) {
            return HttpStatusMapper.parseIntOrDefault(s, def);
        }

        public static int parseIntOrDefault(String s, int def) {
            return parseInt(s, def);
        }

        public static long parseLong(String s, long def) {
            if (!TextUtils.isEmpty(s)) {
                try {
                    return Long.parseLong(s.trim());
                } catch (NumberFormatException e) {
                }
            }
            return def;
        }

        public static long parseLongOrDefault(String s, long def) {
            return parseLong(s, def);
        }

        /**
         * Lower-case hex MD5 of the text: the one name hash of cached segments, shared by every
         * writer and reader of the preload, P2P and history caches.
         */
        public static String md5(String s) {
            if (s == null) {
                return "";
            }
            try {
                return hex(MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8)));
            } catch (Exception e) {
                return "";
            }
        }

        static String hex(byte[] b) {
            StringBuilder sb = new StringBuilder();
            for (byte x : b) {
                sb.append(String.format("%02x", x & 0xff));
            }
            return sb.toString();
        }

        public static String toKey(String s) {
            return md5(s);
        }

        public static String digest(String s) {
            return md5(s);
        }

        public static String encode(String s) {
            return md5(s);
        }

        public static String encodeName(String s) {
            return md5(s);
        }

        public static String encodeUrl(String s) {
            return md5(s);
        }

        /**
         * Vids are compared without the padding some sources append.
         */
        public static String formatVideoId(String vid) {
            return vid == null ? null : vid.replaceAll("=+$", "");
        }

        public static String normalizeVid(String vid) {
            return formatVideoId(vid);
        }

        public static String getUrlPath(String url) {
            try {
                return Uri.parse(url).getPath();
            } catch (Throwable e) {
                return null;
            }
        }

        public static String resolveUrl(String base, String url) {
            try {
                return base == null ? url : new java.net.URL(new java.net.URL(base), url).toString();
            } catch (Throwable e) {
                return url;
            }
        }

        /**
         * The key a stream is known by across hosts and mirrors: its path.
         */
        public static String getMediaKey(String url) {
            String path = getUrlPath(url);
            return TextUtils.isEmpty(path) ? url : path;
        }

        public static String getDrmUrlKey(String url) {
            return getMediaKey(url);
        }

        public static String getDrmTypeKey(String url) {
            return getMediaKey(url);
        }

        public static String headersToString(Map<String, List<String>> headers) {
            StringBuilder sb = new StringBuilder();
            if (headers != null) {
                for (Map.Entry<String, List<String>> en : headers.entrySet()) {
                    sb.append(en.getKey()).append(": ").append(en.getValue() == null ? "" : TextUtils.join(",", en.getValue())).append("\r\n");
                }
            }
            return sb.toString();
        }

        public static String toHeaderString(Map<String, List<String>> headers) {
            return headersToString(headers);
        }

        public static String formatHeaders(Map<String, List<String>> headers) {
            return headersToString(headers);
        }

        /**
         * Copies each header with its values joined by ","; lowerCase turns the names to lower case.
         */
        public static void copyHeaders(Map<String, String> to, Map<String, List<String>> from, boolean lowerCase) {
            if (to == null || from == null) {
                return;
            }
            for (Map.Entry<String, List<String>> en : from.entrySet()) {
                if (en.getKey() != null && en.getValue() != null) {
                    to.put(lowerCase ? en.getKey().toLowerCase() : en.getKey(), TextUtils.join(",", en.getValue()));
                }
            }
        }

        public static String joinLines(List<String> lines) {
            return lines == null ? "" : TextUtils.join("\n", lines);
        }

        public static int getErrorLine(Throwable t, String className) {
            return NetworkUtils.findLineNumber(t, className);
        }

        public static String getErrorClass(Throwable t) {
            return t == null ? "" : t.getClass().getSimpleName();
        }

        public static String getServerName() {
            return SERVER_NAME;
        }

        private static final String SERVER_NAME = "m3u8Proxy/3.0.1.40";

        public static String getUserAgent(Map<String, String> extra) {
            String ua = extra == null ? null : extra.get("User-Agent");
            return TextUtils.isEmpty(ua) ? SERVER_NAME : ua;
        }

        /**
         * The proxy's root: the app's cache directory.
         */
        public static String getRootDir(Context ctx) {
            return getCacheDirPath(ctx);
        }

        public static String getCacheDirPath(Context ctx) {
            return ctx.getCacheDir().getAbsolutePath();
        }

        public static String getChannelDir(Context ctx) {
            return ctx.getFilesDir().getAbsolutePath();
        }

        public static String resolveDir(String dir) {
            if (!TextUtils.isEmpty(dir)) {
                return dir;
            }
            return AppContext.context != null ? getCacheDirPath(AppContext.context) : "";
        }

        /**
         * The name a preloaded playlist is saved and looked up under.
         */
        public static String getFileName(String url) {
            return md5(url) + ".m3u8";
        }

        public static String getPreloadFileName(String url) {
            return getFileName(url);
        }

        public static String getTsFileName(String url, int no) {
            return md5(getUrlPath(url)) + "_" + no + ".ts";
        }

        public static boolean deleteFile(File f) {
            return f != null && f.delete();
        }

        public static void deleteQuietly(File f) {
            try {
                deleteFile(f);
            } catch (Throwable e) {
            }
        }
    }

    public static class FileUtils {
        public static boolean ensureDirectory(File dir) {
            return dir != null && (dir.isDirectory() || dir.mkdirs());
        }

        public static boolean ensureDirectory(String dir) {
            return !TextUtils.isEmpty(dir) && ensureDirectory(new File(dir));
        }

        /**
         * A new empty file dir/name, replacing an old one; null on failure.
         */
        public static File createFile(String dir, String name) {
            try {
                ensureDirectory(dir);
                File f = new File(dir, name);
                if (f.exists()) {
                    f.delete();
                }
                return f.createNewFile() ? f : null;
            } catch (IOException e) {
                return null;
            }
        }

        public static boolean deleteFile(String path) {
            File f = new File(path);
            if (f.isDirectory()) {
                return deleteDirectory(path);
            }
            return f.delete();
        }

        public static void clearDirectory(String path) {
            File[] files = new File(path).listFiles();
            if (files != null) {
                for (File f : files) {
                    deleteFile(f.getAbsolutePath());
                }
            }
        }

        public static boolean deleteDirectory(String path) {
            clearDirectory(path);
            return new File(path).delete();
        }

        /**
         * Inserts header and the proxy key at offset: the cache's segment header, ProxyConfig.blockSize
         * bytes long.
         */
        public static boolean prependHeader(File file, int offset, String header) {
            if (file == null || header == null || !file.exists()) {
                return false;
            }
            try (RandomAccessFile raf = new RandomAccessFile(file, "rw")) {
                byte[] rest = new byte[(int) (raf.length() - offset)];
                raf.seek(offset);
                raf.readFully(rest);
                raf.seek(offset);
                raf.write((header + ProxyConfig.proxyKey).getBytes(StandardCharsets.UTF_8));
                raf.write(rest);
                return true;
            } catch (IOException e) {
                OttLog.errorWithThrowable("FileUtils", "prependHeader", e);
                return false;
            }
        }
    }

    public static class Md5Utils {
        public static String fileMd5(File file) {
            try (InputStream in = new FileInputStream(file)) {
                MessageDigest md = MessageDigest.getInstance("MD5");
                byte[] buf = new byte[8192];
                for (int n; (n = in.read(buf)) > 0; ) {
                    md.update(buf, 0, n);
                }
                return CommonUtils.hex(md.digest());
            } catch (Exception e) {
                return "";
            }
        }
    }

    /**
     * The first line of a cached playlist file holds its source URL in URL-safe Base64.
     */
    public static class M3u8Utils {
        public static String convertUrl(String url) {
            return url == null ? "" : Base64.encodeToString(url.getBytes(StandardCharsets.UTF_8), Base64.URL_SAFE | Base64.NO_WRAP);
        }

        public static String toLocalContent(String url) {
            return convertUrl(url);
        }

        public static String buildM3u8Content(String url) {
            return convertUrl(url);
        }

        public static String decode(String line) {
            try {
                return new String(Base64.decode(line.trim(), Base64.URL_SAFE | Base64.NO_WRAP), StandardCharsets.UTF_8);
            } catch (Throwable e) {
                return "";
            }
        }
    }

    public static class PUtilsUrl {
        /**
         * The stream type (quality) a URL names in its type parameter, or "".
         */
        public static String getUrlType(String url) {
            if (TextUtils.isEmpty(url)) {
                return "";
            }
            int q = url.indexOf('?');
            return q < 0 ? "" : CommonUtils.substringBetween("&" + url.substring(q + 1), "&type=", "&", true);
        }

        public static String parseType(String url) {
            return getUrlType(url);
        }

        public static String getStreamType(String url) {
            return getUrlType(url);
        }

        public static String extractType(String url) {
            return getUrlType(url);
        }

        public static String parseQuality(String url) {
            return getUrlType(url);
        }

        public static String getQualityFromUrl(String url) {
            return getUrlType(url);
        }

        public static String guessQuality(String url) {
            return getUrlType(url);
        }

        /**
         * The type named after marker, the query of a file name such as "x.mp4?...".
         */
        public static String guessQualityAfter(String text, String marker) {
            int p = text == null || marker == null ? -1 : text.indexOf(marker);
            return p < 0 ? "" : getUrlType("?" + text.substring(p + marker.length()));
        }
    }

    public static class DiskUtils {
        /**
         * The size of the external storage, in GiB.
         */
        public static float getDiskSize() {
            return StorageUtils.getAllExternalStorageSize();
        }
    }

    public static class StorageUtils {
        public static boolean isExternalStorageMounted() {
            return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
        }

        public static float getAllExternalStorageSize() {
            if (!isExternalStorageMounted()) {
                return 0;
            }
            StatFs fs = new StatFs(Environment.getExternalStorageDirectory().getPath());
            return fs.getTotalBytes() / (1024F * 1024F * 1024F);
        }

        public static float getAvailableExternalStorageSizeIfMounted() {
            if (!isExternalStorageMounted()) {
                return 0;
            }
            StatFs fs = new StatFs(Environment.getExternalStorageDirectory().getPath());
            return fs.getAvailableBytes() / (1024F * 1024F * 1024F);
        }
    }

    /**
     * Whether the network allows P2P: a network is connected. Refreshed on every connectivity
     * change that NetworkManager receives.
     */
    public static class NetworkStateUtils {
        private static volatile Boolean p2pNetEnabled = null;

        public static boolean isP2PNetEnabled() {
            if (p2pNetEnabled == null) {
                refreshNetEnable();
            }
            return p2pNetEnabled;
        }

        public static void refreshNetEnable() {
            p2pNetEnabled = NetworkUtils.isNetworkConnected();
        }

        public static void reset() {
            p2pNetEnabled = null;
        }
    }

    public static class NetworkManager {
        private static final NetworkManager instance = new NetworkManager();
        private Context registered;
        private final BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                NetworkStateUtils.refreshNetEnable();
            }
        };

        public static NetworkManager getInstance() {
            return instance;
        }

        public synchronized void register(Context ctx) {
            if (ctx != null && registered == null) {
                registered = ctx.getApplicationContext();
                registered.registerReceiver(receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
            }
        }

        public synchronized void unregister() {
            if (registered != null) {
                try {
                    registered.unregisterReceiver(receiver);
                } catch (Throwable e) {
                }
                registered = null;
            }
        }
    }
}
