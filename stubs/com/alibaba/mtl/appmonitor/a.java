// Stand-in for the AppMonitor SDK's obfuscated entry class: a.a registers and a.d.a commits a
// statistic, as AppMonitor.register and AppMonitor.Stat.commit do.
package com.alibaba.mtl.appmonitor;

import com.alibaba.mtl.appmonitor.model.DimensionSet;
import com.alibaba.mtl.appmonitor.model.DimensionValueSet;
import com.alibaba.mtl.appmonitor.model.MeasureSet;
import com.alibaba.mtl.appmonitor.model.MeasureValueSet;

public class a {
    public static final a d = new a();

    public static void a(String module, String monitorPoint, MeasureSet measures, DimensionSet dimensions) {
        AppMonitor.register(module, monitorPoint, measures, dimensions);
    }

    public void a(String module, String monitorPoint, DimensionValueSet dimensions, MeasureValueSet measures) {
        AppMonitor.Stat.commit(module, monitorPoint, dimensions, measures);
    }
}
