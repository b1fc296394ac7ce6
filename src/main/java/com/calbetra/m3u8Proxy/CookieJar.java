package com.calbetra.m3u8Proxy;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class CookieJar implements Iterable<String> {
    private final Map<String, String> cookies = new ConcurrentHashMap<>();

    private final ArrayList<SetCookie> setCookies = new ArrayList<>();

    /**
     * Splits the "Cookie" header on ';' and trims each token. A token is kept only if splitting on
     * '=' yields exactly two parts, so "a=b=c" and "flag" are dropped. For a repeated name the
     * later value wins.
     */
    public CookieJar(Map<String, String> httpRequestHeader) {
        String raw = httpRequestHeader.get("Cookie");
        if (raw != null) {
            String[] atoms = raw.split(";");
            for (String token : atoms) {
                String[] atom = token.trim().split("=");
                if (atom.length == 2) {
                    cookies.put(atom[0], atom[1]);
                }
            }
        }
    }

    @Override
    public Iterator<String> iterator() {
        return cookies.keySet().iterator();
    }

    public static class SetCookie {
        private String name;
        private String value;
        private String expires;

        /**
         * Internally used by the webserver to add all queued cookies into the Response's HTTP Headers.
         *
         * @return Cookie header string
         *
         */
        public String toHeaderValue() {
            return String.format("%s=%s; expires=%s", this.name, this.value, this.expires);
        }
    }

    /**
     * Internally used by the webserver to add all queued cookies into the Response's HTTP Headers.
     *
     * @param response
     *            The Response object to which headers the queued cookies will be added.
     */
    public void addSetCookieHeaders(ClientSocketHttpResponse response) {
        // Emits one Set-Cookie header per queued cookie, in list order.
        for (SetCookie setCookie : this.setCookies) {
            response.addHeader("Set-Cookie", setCookie.toHeaderValue());
        }
    }
}
