package com.calbetra.m3u8Proxy.p2pvideocache;

import java.util.Locale;
import java.util.TimeZone;

/**
 * Where the device is, as far as it tells: the country of its locale and its time zone. The P2P
 * engine groups peers by it.
 */
public class LocationInfoManager {
    private static volatile String locationInfo = "";

    public static void requestLocation() {
        locationInfo = "country=" + Locale.getDefault().getCountry() + ";timezone=" + TimeZone.getDefault().getID();
    }

    /**
     * The location found by the last request, or "" before one.
     */
    public static String getLocationInfo() {
        return locationInfo;
    }
}
