/*
 * Static helpers for the player service fall into three groups. Some query network type and local
 * address through Android system services. Some handle strings and URLs: random strings, URL
 * encoding, IP formatting, and vid or show-id checks. The rest inspect SdkVideoInfo and BitStream
 * to decide HLS, master-playlist and subtitle handling. Many methods catch exceptions and return a
 * neutral value such as "", false, NET_NONE, 0 or null rather than throwing. The subtitle checks
 * share one branch structure, which relies on hasHls reading the "sm" query parameter. The class
 * cannot be instantiated; its shared mutable state is the time-seeded Random used by rand and the
 * public, non-final TAG_GLOBAL.
 */
package com.youku.playerservice.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import com.youku.player.util.Logger;
import com.youku.playerservice.data.BitStream;
import com.youku.playerservice.data.SdkVideoInfo;
import com.youku.uplayer.LogTag;
import com.youku.uplayer.NetCacheSource;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Random;

@SuppressLint({"NewApi"})
public final class PlayerUtil {
    private static final int GET_FINAL_URL_CONNECT_TIMEOUT = 3000;
    private static final int GET_FINAL_URL_READ_TIMEOUT = 3000;
    // Seeded once, when the class loads, and shared by every call to rand.
    private static Random random = new Random(System.currentTimeMillis());
    private static final String TAG = "PlayerUtil";
    public static final int EXCEPTION = -1;
    public static final int NET_NONE = 0;
    public static final int NET_WIFI = 1;
    public static final int NET_2G = 2;
    public static final int NET_3G = 3;
    public static final int NET_4G = 4;
    static char[] hexDigits = new char[]{'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};
    // Log tag used by out(); it is public and not final, so other code can reassign it.
    public static String TAG_GLOBAL = "UPlayer";

    private PlayerUtil() {
    }

    public static boolean isNull(String str) {
        return str == null || str.length() == 0;
    }

    // The check is case-insensitive and ignores surrounding whitespace, so " A.MP4 " passes. A
    // null url throws NullPointerException.
    public static boolean isFinalUrl(String url) {
        url = url.toLowerCase().trim();
        return url.endsWith(".3gp") || url.endsWith(".mp4") || url.endsWith(".3gphd") || url.endsWith(".flv") || url.endsWith(".3gp") || url.endsWith(".m3u8");
    }

    // The shift pair clears the sign bit, so n is never negative and the result lies in 0..foo-1
    // for a positive foo. For example, -5 becomes 2147483643, and with foo 10 that gives 3. A foo
    // of zero throws ArithmeticException.
    public static int rand(int foo) {
        int n = random.nextInt();
        n <<= 1;
        n >>>= 1;
        return n % foo;
    }

    // Each character is drawn from the 36 lowercase letters and digits using a fresh Random. A
    // length of zero or less yields "".
    public static String getRandomString(int length) {
        String base = "abcdefghijklmnopqrstuvwxyz0123456789";
        Random random = new Random();
        StringBuffer sb = new StringBuffer();

        for(int i = 0; i < length; ++i) {
            int number = random.nextInt(base.length());
            sb.append(base.charAt(number));
        }

        return sb.toString();
    }

    // A level of -1 logs at error level; every other value, including 0, logs at debug level.
    public static void out(int fpsLevel, String str) {
        switch(fpsLevel) {
            case -1:
                Logger.e(TAG_GLOBAL, "F.out()," + str);
                break;
            case 0:
                Logger.d(TAG_GLOBAL, "F.out()," + str);
                break;
            default:
                Logger.d(TAG_GLOBAL, "F.out()," + str);
        }

    }

    // Reads the whole file and decodes it with the platform default charset. Any failure, such as
    // a missing file, returns null, and both streams are closed in every case.
    public static String getM3u8File(String filePath) {
        String body = null;
        FileInputStream in = null;
        ByteArrayOutputStream out = null;

        try {
            in = new FileInputStream(filePath);
            byte[] buffer = new byte[1024];
            out = new ByteArrayOutputStream();

            int count;
            while((count = in.read(buffer, 0, buffer.length)) > 0) {
                out.write(buffer, 0, count);
            }

            body = new String(out.toByteArray());
        } catch (Exception ignored) {
            // unreadable file yields null
        } finally {
            if(in != null) {
                try {
                    in.close();
                } catch (IOException closeInError) {
                    closeInError.printStackTrace();
                }
            }

            if(out != null) {
                try {
                    out.close();
                } catch (IOException closeOutError) {
                    closeOutError.printStackTrace();
                }
            }

        }

        return body;
    }

    public static String intToIP(int i) {
        return (i & 255) + "." + (i >> 8 & 255) + "." + (i >> 16 & 255) + "." + (i >> 24 & 255);
    }

    public static String getIp(Context context) {
        String ip = "";
        boolean isWifiNetwork;

        try {
            ConnectivityManager connectivityManager = (ConnectivityManager)context.getSystemService("connectivity");
            if(connectivityManager.getActiveNetworkInfo() == null) {
                return ip;
            }

            WifiManager wifiManager = (WifiManager)context.getSystemService("wifi");
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            ip = Formatter.formatIpAddress(wifiInfo.getIpAddress());
            isWifiNetwork = !TextUtils.isEmpty(ip);
            if(isWifiNetwork && !"0.0.0.0".equals(ip)) {
                return ip;
            }

            ip = "";
            Enumeration interfaces = NetworkInterface.getNetworkInterfaces();

            while(interfaces.hasMoreElements()) {
                NetworkInterface intf = (NetworkInterface)interfaces.nextElement();
                Enumeration enumIpAddr = intf.getInetAddresses();

                while(enumIpAddr.hasMoreElements()) {
                    InetAddress inetAddress = (InetAddress)enumIpAddr.nextElement();
                    if(!inetAddress.isLoopbackAddress() && !inetAddress.isLinkLocalAddress() && inetAddress.isSiteLocalAddress() && inetAddress instanceof Inet4Address) {
                        ip = inetAddress.getHostAddress();
                        return ip;
                    }
                }
            }
        } catch (SocketException socketError) {
            socketError.printStackTrace();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return ip;
    }

    // Runs the getprop shell command and returns only the first line of its output. The result is
    // null when nothing is printed, when the command cannot start, or when reading fails. The
    // process is destroyed after each read attempt.
    public static String getSystemProperty(String propName) {
        String ret;
        try {
            Process process = Runtime.getRuntime().exec("getprop " + propName);
            BufferedReader input = new BufferedReader(new InputStreamReader(process.getInputStream()), 1024);

            try {
                ret = input.readLine();
            } catch (IOException readError) {
                Logger.e("getSystemProperty", "Unable to read sysprop " + propName, readError);
                ret = null;
            } finally {
                try {
                    input.close();
                } catch (IOException closeError) {
                    Logger.e("getSystemProperty", "Exception while closing InputStream", closeError);
                }
                process.destroy();

            }

            return ret;
        } catch (IOException execError) {
            Logger.e("getSystemProperty", "Unable to read sysprop " + propName, execError);
            ret = null;
            return ret;
        }
    }

    @SuppressLint({"MissingPermission"})
    public static boolean hasInternet(Context context) {
        ConnectivityManager mgr = (ConnectivityManager)context.getSystemService("connectivity");
        if(mgr == null) {
            return false;
        }

        try {
            NetworkInfo[] infos;
            if((infos = mgr.getAllNetworkInfo()) != null) {
                for(int i = 0; i < infos.length; ++i) {
                    if(infos[i].getState() == NetworkInfo.State.CONNECTED) {
                        return true;
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return false;
    }

    @SuppressLint({"MissingPermission"})
    public static boolean isWifi(Context context) {
        try {
            ConnectivityManager connectivityManager = (ConnectivityManager)context.getSystemService("connectivity");
            NetworkInfo info = connectivityManager.getActiveNetworkInfo();
            return info != null && info.getType() == ConnectivityManager.TYPE_WIFI;
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
    }

    public static String getStackTraceInfo(Throwable t) {
        String text = "";

        try {
            if(t == null) {
                return text;
            }

            text = Log.getStackTraceString(t);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return text;
    }

    @SuppressLint({"MissingPermission"})
    public static int getNetType(Context context) {
        try {
            ConnectivityManager connectivityManager = (ConnectivityManager)context.getSystemService("connectivity");
            NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
            if(activeNetInfo != null && activeNetInfo.isAvailable() && activeNetInfo.isConnected()) {
                if(activeNetInfo.getType() == 1) {
                    return NET_WIFI;
                }

                if(activeNetInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
                    TelephonyManager mTelephony = (TelephonyManager)context.getSystemService("phone");
                    return mTelephony != null?getNetworkClassByType(mTelephony.getNetworkType()):NET_NONE;
                }
            } else {
                return NET_NONE;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            return NET_NONE;
        }

        return NET_NONE;
    }

    // Codes not listed, including 0 and anything unknown, fall to the default and count as NET_4G.
    private static int getNetworkClassByType(int networkType) {
        switch(networkType) {
            case 1:
            case 2:
            case 4:
            case 7:
            case 11:
                return NET_2G;
            case 3:
            case 5:
            case 6:
            case 8:
            case 9:
            case 10:
            case 12:
            case 14:
            case 15:
                return NET_3G;
            default:
                return NET_4G;
        }
    }

    // Returns the smaller screen dimension, so a 1920x1080 display yields 1080 in either
    // orientation. A null context or a failed lookup yields 0.
    public static int getScreentResolutionHeight(Context context) {
        int screentResolutionHeight = 0;

        try {
            if(context != null) {
                WindowManager windowManager = (WindowManager)context.getSystemService("window");
                Display display = windowManager.getDefaultDisplay();
                Point point = new Point();
                display.getSize(point);
                screentResolutionHeight = point.x > point.y?point.y:point.x;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return screentResolutionHeight;
    }

    // Null or empty text returns "". If UTF-8 encoding fails, the original text is returned
    // unchanged. URLEncoder turns a space into "+".
    public static String urlEncoder(String text) {
        String result = "";
        if(text != null && text.length() != 0) {
            result = text;
            try {
                result = URLEncoder.encode(text, "UTF-8");
            } catch (UnsupportedEncodingException encodingError) {
                encodingError.printStackTrace();
            }

            return result;
        } else {
            return result;
        }
    }

    // Empty or null input counts as a vid. Anything else is a vid exactly when it is not a show
    // id.
    public static boolean isVid(String vidOrShowId) {
        return TextUtils.isEmpty(vidOrShowId) || !isShowid(vidOrShowId);
    }

    // A leading "z" is excluded from the length count, so "z" plus 20 hex digits (21 characters)
    // passes, while a 20-digit string with no prefix also passes. Null input throws.
    public static boolean isShowid(String vidOrShowId) {
        boolean result = false;
        int length = vidOrShowId.length();
        int offset;
        if(vidOrShowId.startsWith("z")) {
            offset = 1;
        } else {
            offset = 0;
        }

        // a show id is 20 hex characters, optionally prefixed with "z"
        if(length - offset == 20) {
            for(int i = offset; i < length; ++i) {
                char c = vidOrShowId.charAt(i);
                if(c < 48 || c > 57) {
                    if(c < 65 || c > 70) {
                        if(c < 97 || c > 102) {
                            return false;
                        }
                    }
                }
            }

            result = true;
        }

        return result;
    }

    // RTMP and business-DRM videos never qualify. Self-DRM videos qualify only when both
    // OrangeUtil switches are on, and all other videos qualify.
    public static boolean supportMaster(SdkVideoInfo videoInfo) {
        boolean result = false;
        if(!videoInfo.isRTMP() && !videoInfo.isBusinessfDrm()) {
            if(videoInfo.isSelfDrm()) {
                if(OrangeUtil.enableTsDrm()) {
                    if(OrangeUtil.enableMasterDrm()) {
                        result = true;
                    } else {
                        result = false;
                    }
                } else {
                    result = false;
                }
            } else {
                result = true;
            }

            return result;
        } else {
            return result;
        }
    }

    @Deprecated
    public static boolean supportHls(SdkVideoInfo videoInfo) {
        return !videoInfo.isBusinessfDrm() && (!videoInfo.isSelfDrm() || OrangeUtil.enableTsDrm()) && !videoInfo.isRTMP();
    }

    // Checks run in order. A DRM key, RTMP, or quality 99 rules HLS out. Quality 3 with non-empty
    // m3u8 text counts as HLS. Otherwise the bitstream's m3u8 URL decides: "...?sm=1" is HLS, and
    // a missing or different "sm" is not.
    public static boolean isHls(SdkVideoInfo videoInfo) {
        boolean hls = false;
        int currentQuality = videoInfo.getCurrentQuality();
        if(videoInfo.getDrmKey() != null) {
            return false;
        } else if(videoInfo.isRTMP()) {
            return false;
        } else if(currentQuality == 99) {
            return false;
        } else {
            String m3u8Text = videoInfo.getCurrentBitStream().getM3u8Text();
            if(currentQuality == 3 && !TextUtils.isEmpty(m3u8Text)) {
                hls = true;
            } else {
                String m3u8Url = videoInfo.getCurrentBitStream().getM3u8Url();
                if(!TextUtils.isEmpty(m3u8Url)) {
                    Uri uri = Uri.parse(m3u8Url);
                    hls = "1".equals(uri.getQueryParameter("sm"));
                }
            }

            return hls;
        }
    }

    @Deprecated
    public static boolean isShowSubtitle(BitStream bs, SdkVideoInfo videoInfo) {
        if(bs != null && bs.getQualityType() != videoInfo.getCacheVideoQuality()) {
            String hlsSubtitle = bs.getHlsSubtitle();
            String mp4Subtitle = bs.getSubtitleLang();
            if(bs.getQualityType() == 3) {
                if("none".equals(hlsSubtitle)) {
                    Logger.d("PlayerUtil", "master hlsSubtitle is none!");
                    return true;
                }
            } else if(hasHls(bs.getM3u8Url())) {
                if(!TextUtils.isEmpty(hlsSubtitle)) {
                    if("none".equals(hlsSubtitle)) {
                        Logger.d("PlayerUtil", "hlsSubtitle is none!");
                        return true;
                    }
                } else if("none".equals(mp4Subtitle)) {
                    Logger.d("PlayerUtil", "no hlsSubtitle, mp4Subtitle is none!");
                    return true;
                }
            } else if("none".equals(mp4Subtitle)) {
                Logger.d("PlayerUtil", "mp4 bitstream subtitle is none!");
                return true;
            }
        }

        return false;
    }

    // Same rules as the deprecated overload, with the arguments in the other order.
    public static boolean isShowSubtitle(SdkVideoInfo videoInfo, BitStream bs) {
        if(bs != null && bs.getQualityType() != videoInfo.getCacheVideoQuality()) {
            String hlsSubtitle = bs.getHlsSubtitle();
            String mp4Subtitle = bs.getSubtitleLang();
            if(bs.getQualityType() == 3) {
                if("none".equals(hlsSubtitle)) {
                    Logger.d("PlayerUtil", "master hlsSubtitle is none!");
                    return true;
                }
            } else if(hasHls(bs.getM3u8Url())) {
                if(!TextUtils.isEmpty(hlsSubtitle)) {
                    if("none".equals(hlsSubtitle)) {
                        Logger.d("PlayerUtil", "hlsSubtitle is none!");
                        return true;
                    }
                } else if("none".equals(mp4Subtitle)) {
                    Logger.d("PlayerUtil", "no hlsSubtitle, mp4Subtitle is none!");
                    return true;
                }
            } else if("none".equals(mp4Subtitle)) {
                Logger.d("PlayerUtil", "mp4 bitstream subtitle is none!");
                return true;
            }
        }

        return false;
    }

    // The two flags are exclusive: a cached video uses its cache info's subtitle flag, and
    // anything else uses the network check.
    public static boolean isShowSubtitle(SdkVideoInfo videoInfo) {
        boolean isCached = videoInfo.isCached();
        boolean isShowSubtitleForNet = false;
        boolean isShowSubtitleForCache = false;
        if(!isCached) {
            isShowSubtitleForNet = isShowSubtitleForNet(videoInfo);
        }

        if(isCached) {
            isShowSubtitleForCache = videoInfo.getCacheInfo().isEnableSubtitle();
        }

        return isShowSubtitleForNet || isShowSubtitleForCache;
    }

    // An HLS video with a first subtitle URL returns true at once, before the cached check.
    // Otherwise an uncached video's current bitstream goes through the same "none" branch rules as
    // isShowSubtitle, and a missing bitstream yields false.
    public static boolean isShowSubtitleForNet(SdkVideoInfo videoInfo) {
        if(videoInfo.isHLS() && videoInfo.getFirstSubtitleUrl() != null) {
            return true;
        } else if(videoInfo != null && !videoInfo.isCached()) {
            BitStream bs = videoInfo.getCurrentBitStream();
            if(bs == null) {
                return false;
            } else {
                String hlsSubtitle = bs.getHlsSubtitle();
                String mp4Subtitle = bs.getSubtitleLang();
                if(bs.getQualityType() == 3) {
                    if("none".equals(hlsSubtitle)) {
                        Logger.d("PlayerUtil", "master hlsSubtitle is none!");
                        return true;
                    }
                } else if(hasHls(bs.getM3u8Url())) {
                    if(!TextUtils.isEmpty(hlsSubtitle)) {
                        if("none".equals(hlsSubtitle)) {
                            Logger.d("PlayerUtil", "hlsSubtitle is none!");
                            return true;
                        }
                    } else if("none".equals(mp4Subtitle)) {
                        Logger.d("PlayerUtil", "no hlsSubtitle, mp4Subtitle is none!");
                        return true;
                    }
                } else if("none".equals(mp4Subtitle)) {
                    Logger.d("PlayerUtil", "mp4 bitstream subtitle is none!");
                    return true;
                }

                return false;
            }
        } else {
            return false;
        }
    }

    // True only when the URL's "sm" query parameter is exactly "1"; an empty URL is false.
    private static boolean hasHls(String url) {
        if(TextUtils.isEmpty(url)) {
            return false;
        } else {
            Uri uri = Uri.parse(url);
            return "1".equals(uri.getQueryParameter("sm"));
        }
    }

    // Builds a cache path of the form init path + "/using/" + the URL-encoded vid without its last
    // two characters + "/" + the last path segment up to its first dot. For vid "abcd12" and
    // segment "seg-07.ts", this gives [init + "/using/abcd/seg-07", "seg"].
    public static String[] getCachedUrl(String url) {
        String[] playUrl = new String[2];
        try {
            String initPath = NetCacheSource.getInitPath();
            String path = initPath + "/using/";
            String vid = Uri.parse(url).getQueryParameter("vid");
            String vid_enc = URLEncoder.encode(vid, "utf-8");
            String last = Uri.parse(url).getLastPathSegment();
            String curDir = vid_enc.substring(0, vid_enc.length() - 2);
            path = path + curDir + "/";
            path = path + last.substring(0, last.indexOf("."));
            Logger.d(LogTag.TAG_PLAYER, "init path:" + initPath + " vid:" + vid + " lastPath:" + last);
            playUrl[0] = path;
            // The second element is the segment name up to its first "-". If there is no "-",
            // substring throws, leaving element 0 filled and element 1 null.
            playUrl[1] = last.substring(0, last.indexOf("-"));
        } catch (Exception ex) {
            // On any failure the array is still returned, with null in each element not yet
            // assigned.
            ex.printStackTrace();
        }

        Logger.d(LogTag.TAG_PLAYER, "cache url is:" + Arrays.toString(playUrl));
        return playUrl;
    }
}
