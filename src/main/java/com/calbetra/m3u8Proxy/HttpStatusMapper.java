/*
 * Maps raw request outcomes to numeric error codes. convertCode folds a response code into a block
 * chosen by type, and convertCodeByVia swaps a 403 or 50x code for one carried in a via string.
 * parseIntOrDefault serves convertCodeByVia, and PlayerProxyImpl uses isOne.
 */
package com.calbetra.m3u8Proxy;

import android.text.TextUtils;

import com.calbetra.ottsdkwrapper.OttLog;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class HttpStatusMapper {

    public static String version = "2.0.0.0";
    /**
     * Type 0 returns 0, and any type other than 1 or 2 comes back unchanged. For type 1, 404 gives
     * 34000 + 404 = 34404, and -205 gives 34800 + 2 * 10 + 5 = 34825. Anything at or beyond ±1000
     * gives 34999. Type 2 works the same way from base 31000.
     */
    public static int convertCode(int type, int responseCode) {
        int err = type;
        if (type == 0) {
            return err;
        }
        if (type == 1) {
            if (responseCode >= 0 && responseCode < 1000) {
                err = 34000 + responseCode;
            } else if (responseCode < 0 && responseCode > -1000) {
                err = 34800 + (-responseCode / 100) * 10 + (-responseCode) % 100;
            } else {
                err = 34999;
            }
        } else if (type == 2) {
            if (responseCode >= 0 && responseCode < 1000) {
                err = 31000 + responseCode;
            } else if (responseCode < 0 && responseCode > -1000) {
                err = 31800 + (-responseCode / 100) * 10 + (-responseCode) % 100;
            } else {
                err = 31999;
            }
        }
        return err;
    }


    /**
     * Only 403, 502, 503 and 504 are rewritten, and only when via contains that code's digits. For
     * 503 with a via ending in ",503123]", the six digits lose their 503 prefix and 123 is
     * returned. With no matching fragment, another prefix or an unparsable rest, the code comes
     * back as given.
     */
    public static int convertCodeByVia(int code, String via) {
        if (code == 403 || code == 502 || code == 503 || code == 504) {
            if (TextUtils.isEmpty(via)) {
                OttLog.error("TS_PROXY", "convertCodeByVia via is null, return code : " + code);
                return code;
            } else if (!via.contains(String.valueOf(code))) {
                OttLog.error("TS_PROXY", "convertCodeByVia code is not contains via, return code : " + code + " ,via : " + via);
                return code;
            }

            OttLog.debug("TS_PROXY", "convertCodeByVia code : " + code + " via : " + via);

            try {
                // 取 via 中 ",六位数字]" 片段，去掉状态码前缀后剩下的数字作为新的错误码
                Pattern pattern = Pattern.compile(",\\d{6}]");
                Matcher matcher = pattern.matcher(via);
                if (matcher.find()) {
                    String find = matcher.group();
                    if (!TextUtils.isEmpty(find) && find.startsWith(",") && find.endsWith("]")) {
                        String content = find.substring(1, find.length() - 1);
                        if (content.startsWith(String.valueOf(code))) {
                            content = content.substring(String.valueOf(code).length());
                            int codeChanged = parseIntOrDefault(content, code);
                            OttLog.debug("TS_PROXY", "convertCodeByVia resultCode : " + codeChanged);
                            code = codeChanged;
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
        return code;
    }

    /**
     * Null, empty or unparsable text returns the default. Surrounding spaces are trimmed first, so
     * " 12 " gives 12.
     */
    public static int parseIntOrDefault(String tmp, int defaultValue) {
        if (!TextUtils.isEmpty(tmp)) {
            try {
                defaultValue = Integer.parseInt(tmp.trim());
            } catch (NumberFormatException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return defaultValue;
    }

    /**
     * True only for the exact string "1"; " 1" and "01" give false.
     */
    public static boolean isOne(String checked) {
        return !TextUtils.isEmpty(checked) && checked.equals("1");
    }

}
