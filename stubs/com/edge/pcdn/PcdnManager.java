// Stand-in for the closed native PCDN SDK: there is no PCDN here, so every lookup answers "" and
// the proxy falls back to the CDN.
package com.edge.pcdn;

public class PcdnManager {
    public static String PCDNGet(String type, String url, String params) {
        return "";
    }
}
