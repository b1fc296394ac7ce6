// Stand-in for the AppMonitor SDK's set of dimension names; a() and a(String) are its obfuscated
// names of create() and addDimension(String).
package com.alibaba.mtl.appmonitor.model;

import java.util.ArrayList;
import java.util.Arrays;

public class DimensionSet {
    private final ArrayList<String> names = new ArrayList<>();

    public static DimensionSet create() {
        return new DimensionSet();
    }

    public static DimensionSet create(String[] names) {
        DimensionSet set = new DimensionSet();
        set.names.addAll(Arrays.asList(names));
        return set;
    }

    public static DimensionSet a() {
        return create();
    }

    public DimensionSet addDimension(String name) {
        names.add(name);
        return this;
    }

    public DimensionSet a(String name) {
        return addDimension(name);
    }

    @Override
    public String toString() {
        return names.toString();
    }
}
