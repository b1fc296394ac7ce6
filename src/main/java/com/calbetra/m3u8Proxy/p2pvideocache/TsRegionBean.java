package com.calbetra.m3u8Proxy.p2pvideocache;

/**
 * A cached video's stream as reported to the hot-list service: its key, quality level and
 * definition.
 */
public class TsRegionBean {
    public String key;
    public String level;
    public String definition;

    public TsRegionBean(String key, String level, String definition) {
        this.key = key;
        this.level = level;
        this.definition = definition;
    }
}
