package com.youku.playerservice.statistics.proxy;

import com.alibaba.mtl.appmonitor.AppMonitor;
import com.alibaba.mtl.appmonitor.model.DimensionValueSet;
import com.alibaba.mtl.appmonitor.model.MeasureValueSet;

import java.util.Map;

/**
 * Hands the player's performance points (VPM) to the analytics SDK, under the module "vpm".
 */
public class VpmProxy {
    private static final String MODULE = "vpm";

    public static void commit(String monitorPoint, Map<String, String> dimensions, Map<String, Double> measures) {
        AppMonitor.Stat.commit(MODULE, monitorPoint, DimensionValueSet.fromStringMap(dimensions), MeasureValueSet.create(measures));
    }

    public static void commitPlayErrInfoStatistics(Map<String, String> dimensions, Map<String, Double> measures, boolean isStartPlaying) {
        commit(isStartPlaying ? "playErrInfo_playing" : "playErrInfo_beforePlay", dimensions, measures);
    }
}
