// Stand-in for the AppMonitor SDK's set of measure names; a() and a(String) are its obfuscated
// names of create() and addMeasure(String).
package com.alibaba.mtl.appmonitor.model;

import java.util.ArrayList;

public class MeasureSet {
    private final ArrayList<String> names = new ArrayList<>();

    public static MeasureSet create() {
        return new MeasureSet();
    }

    public static MeasureSet a() {
        return create();
    }

    public MeasureSet addMeasure(String name) {
        names.add(name);
        return this;
    }

    public MeasureSet a(String name) {
        return addMeasure(name);
    }

    @Override
    public String toString() {
        return names.toString();
    }
}
