// Stand-in for the AppMonitor SDK's dimension values; b() and a(String, String) are its obfuscated
// names of create() and setValue(String, String).
package com.alibaba.mtl.appmonitor.model;

import java.util.LinkedHashMap;
import java.util.Map;

public class DimensionValueSet {
    private final LinkedHashMap<String, String> values = new LinkedHashMap<>();

    public static DimensionValueSet create() {
        return new DimensionValueSet();
    }

    public static DimensionValueSet fromStringMap(Map<String, String> map) {
        DimensionValueSet set = new DimensionValueSet();
        set.values.putAll(map);
        return set;
    }

    public static DimensionValueSet b() {
        return create();
    }

    public DimensionValueSet setValue(String name, String value) {
        values.put(name, value);
        return this;
    }

    public DimensionValueSet a(String name, String value) {
        return setValue(name, value);
    }

    @Override
    public String toString() {
        return values.toString();
    }
}
