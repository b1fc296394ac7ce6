// Stand-in for the closed HttpDNS SDK (obfuscated name): keeps the hosts it is asked to resolve
// ahead; resolving is left to the system.
package com.spdu.httpdns;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class b {
    private static final b instance = new b();
    private final List<String> hosts = new ArrayList<>();
    private boolean persistent;

    public static b a() {
        return instance;
    }

    public void a(Context context) {
    }

    public void turnOnPersistenceStorage() {
        persistent = true;
    }

    public synchronized void a(ArrayList<String> list) {
        hosts.addAll(list);
    }
}
