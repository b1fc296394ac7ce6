package com.calbetra.m3u8Proxy;

import android.net.Uri;
import android.text.TextUtils;

import java.util.regex.Pattern;

public class IpUtil {
    /*
     * Whether the host is an IPv4 address in one of the private ranges
     * 10/8, 172.16/12 or 192.168/16.
     */
    public static boolean isIpLiteral(final String host) {
        boolean localhost = false;
        try {
            final byte[] address = IpUtil.IpAddressParser.parseIpAddress(host);
            localhost = address != null && IpUtil.isPrivateIp(address);
        } catch (Throwable t) {
            t.printStackTrace();
        }
        return localhost;
    }

    public static boolean isIpHostUrl(String url) {
        boolean result = false;
        if (!TextUtils.isEmpty(url)) {
            try {
                result = isIpHost(Uri.parse(url));
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }
        return result;
    }

    public static boolean isIpHost(final Uri uri) {
        boolean ret = false;
        if (null != uri) {
            try {
                final String domain = (null != uri) ? uri.getHost() : null;
                ret = isIpString(domain);
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
        return ret;
    }

    static boolean isIpString(String str) {
        if (TextUtils.isEmpty(str)) {
            return false;
        }
        final String strv4 = str + ".";
        if (Pattern
            .matches(
                "((25[0-5]|2[0-4]\\d|((1\\d{2})|([1-9]?\\d)))\\.){4}",
                strv4)) {
            return true;
        }
        if ("::".equals(str)) {
            return true;
        }
        final String strv6 = str + ":";
        // A full IPv6 address needs eight groups of 1–4 hex digits, tested with a trailing ":"
        // added.
        if (Pattern.matches("(([\\da-fA-F]{1,4}):){8}", strv6)) {
            return true;
        }
        // For a "::" form, the two halves are rejoined with ":" and must hold 1–7 groups: "::1" is
        // tested as "1:", and "fe80::1" as "fe80:1:".
        final String[] split = str.split("::", -1);
        if (split.length == 2) {
            final String strv62 =
                ((split[0] == null || split[0].length() <= 0) ? ("" + split[1])
                    : (split[1].length() <= 0 ? split[0] : (split[0] + ":" + split[1])))
                    + ":";
            if (Pattern.matches("(([\\da-fA-F]{1,4}):){1,7}", strv62)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Java bytes are signed, so 172 and 192 are compared as (byte) casts. The second byte of
     * 172.16/12 is 16–31, below 128, so plain comparison works. The array needs at least two
     * bytes.
     */
    public static boolean isPrivateIp(final byte[] ip) {
        // 10/8 prefix
        if(ip[0] == 10) {
            return true;
            // 172.16/12 prefix
        }else if(ip[0] == ((byte) 172) && (ip[1] >= 16) && (ip[1] < 32)) {
            return true;
            // 192.168/16 prefix
        }else if(ip[0] == ((byte) 192) && (ip[1] == ((byte) 168))) {
            return true;
        }
        else {
            return false;
        }
    }

    /**
     * Forward returns the text after the first startKey up to endKey, or to the end if endKey is
     * absent. Backward returns the text before startKey from one character past the last endKey.
     * Empty text or a missing startKey gives "".
     */
    public static synchronized String extractBetween(final String text, final String
            startKey, final String endKey, final boolean findForward) {
        String result = "";
        if(!TextUtils.isEmpty(text)) {
            try {
                int start = text.indexOf(startKey);
                if (start != -1) {
                    if (findForward) {
                        String temp = text.substring(start + startKey.length());
                        int end = temp.indexOf(endKey);
                        if (end != -1) {
                            temp = temp.substring(0, end);
                            result = temp;
                        } else {
                            result = temp;
                        }
                    } else {
                        String temp = text.substring(0, start);
                        int end = temp.lastIndexOf(endKey);
                        if (end != -1) {
                            temp = temp.substring(end + 1, temp.length());
                            result = temp;
                        } else {
                            result = temp;
                        }
                    }
                } else {
                    result = "";
                }
            }catch (Exception e){
                e.printStackTrace();
                result ="";
            }
        }
        return result;
    }
    /**Parser class to parses '*.*.*.*' address string
     * into binary address.
     */
    public static class IpAddressParser {

        /**
         * Parses an IPv4 address.
         *
         * @param text a {@link String} containing the text to be parsed.
         * @return a byte[] containing the parsed address in network byte order,
         *         or null if the text is not a valid IPv4 address.
         */
        public static byte[] parseIpAddress(final String text) {
            // Empty text gives null; null text throws.
            if (text.length() == 0) {
                return null;
            }

            byte[] bytes = new byte[4];
            // The limit -1 keeps trailing empty parts, so "1.2.3." has four elements and the empty
            // last one fails to parse, giving null.
            final String[] elements = text.split("\\.", -1);
            try {
                long l;
                int i;

                switch (elements.length) {
                    case 1:
                        l = Long.parseLong(elements[0]);
                        if ((l < 0L) || (l > 4294967295L)) {
                            return null;
                        }
                        bytes[0] = (byte) ((l >> 24) & 0xFF);
                        bytes[1] = (byte) (((l & 0xFFFFFF) >> 16) & 0xFF);
                        bytes[2] = (byte) (((l & 0xFFFF) >> 8) & 0xFF);
                        bytes[3] = (byte) (l & 0xFF);
                        break;
                    case 2:
                        l = Integer.parseInt(elements[0]);
                        // Each leading part must fit one byte. The last part may span the
                        // remaining bytes: 24 bits for two parts, 16 bits for three.
                        if ((l < 0L) || (l > 255L)) {
                            return null;
                        }
                        bytes[0] = (byte) (l & 0xFF);
                        l = Integer.parseInt(elements[1]);
                        if ((l < 0L) || (l > 16777215L)) {
                            return null;
                        }
                        bytes[1] = (byte) ((l >> 16) & 0xFF);
                        bytes[2] = (byte) (((l & 0xFFFF) >> 8) & 0xFF);
                        bytes[3] = (byte) (l & 0xFF);
                        break;
                    case 3:
                        for (i = 0; i < 2; ++i) {
                            l = Integer.parseInt(elements[i]);
                            if ((l < 0L) || (l > 255L)) {
                                return null;
                            }
                            bytes[i] = (byte) (l & 0xFF);
                        }
                        l = Integer.parseInt(elements[2]);
                        if ((l < 0L) || (l > 65535L)) {
                            return null;
                        }
                        bytes[2] = (byte) ((l >> 8) & 0xFF);
                        bytes[3] = (byte) (l & 0xFF);
                        break;
                    case 4:
                        for (i = 0; i < 4; ++i) {
                            l = Integer.parseInt(elements[i]);
                            if ((l < 0L) || (l > 255L)) {
                                return null;
                            }
                            bytes[i] = (byte) (l & 0xFF);
                        }
                        break;
                    default:
                        return null;
                }
            } catch (NumberFormatException e) {
                return null;
            }

            return bytes;
        }
    }
}
