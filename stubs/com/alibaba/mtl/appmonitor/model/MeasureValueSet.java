// Stand-in for the AppMonitor SDK's measure values; a() and a(String, double) are its obfuscated
// names of create() and setValue(String, double).
package com.alibaba.mtl.appmonitor.model;

import java.util.LinkedHashMap;
import java.util.Map;

public class MeasureValueSet {
    private final LinkedHashMap<String, Double> values = new LinkedHashMap<>();

    public static MeasureValueSet create() {
        return new MeasureValueSet();
    }

    public static MeasureValueSet create(Map<String, Double> map) {
        MeasureValueSet set = new MeasureValueSet();
        set.values.putAll(map);
        return set;
    }

    public static MeasureValueSet a() {
        return create();
    }

    public MeasureValueSet setValue(String name, double value) {
        values.put(name, value);
        return this;
    }

    public MeasureValueSet a(String name, double value) {
        return setValue(name, value);
    }

    @Override
    public String toString() {
        return values.toString();
    }
}
