// Stand-in for the closed TV SDK's DNS helper: answers the host-to-address mappings it is given,
// and asks the system resolver for every other name.
package com.yunos.tv.common.http;

import android.content.Context;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import okhttp3.Dns;

public class HttpDnsLookupHelper implements Dns {
    private static final Map<String, String> domainMap = new ConcurrentHashMap<>();

    public HttpDnsLookupHelper(Context context, boolean enabled) {
    }

    public static void addDomainMap(String host, String ip) {
        domainMap.put(host, ip);
    }

    @Override
    public List<InetAddress> lookup(String hostname) throws UnknownHostException {
        String ip = domainMap.get(hostname);
        if (ip != null) {
            return Collections.singletonList(InetAddress.getByName(ip));
        }
        return Dns.SYSTEM.lookup(hostname);
    }
}
