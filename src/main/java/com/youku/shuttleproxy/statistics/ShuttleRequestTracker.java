/*
 * Reports m3u8 request timing to the AppMonitor point "YKShuttleProxy_RequestStatus". putValue
 * copies "req_time" and "parse_time" into the inherited measureSet and commits right away when
 * "req_time" is present. The first report registers a fixed schema once per process: dimensions
 * status and preload, measures requestTime and parseTime.
 */
package com.youku.shuttleproxy.statistics;

import android.text.TextUtils;

import com.alibaba.mtl.appmonitor.AppMonitor;
import com.alibaba.mtl.appmonitor.model.DimensionSet;
import com.alibaba.mtl.appmonitor.model.DimensionValueSet;
import com.alibaba.mtl.appmonitor.model.MeasureSet;
import com.alibaba.mtl.appmonitor.model.MeasureValueSet;
import com.calbetra.m3u8Proxy.ErrorCode;
import com.youku.player.util.Logger;
import com.youku.shuttleproxy.ShuttleUtils;

import java.util.Map;

/**
 * M3U8请求的统计
 * 对应的pointerTag = "YKShuttleProxy_RequestStatus"
 */
public class ShuttleRequestTracker extends ShuttleTracker {
    /**
     * volatile, so the unlocked first check in registerShuttleVPM sees a flag set by another
     * thread.
     */
    private static volatile boolean sHasRegisterRequestTracker;

    protected ShuttleVideoTracker shuttleVideoTracker = new ShuttleVideoTracker();

    @Override
    public void putValue(ErrorCode errorCode, String uniqueId, Map<String, String> pkData) {
        super.putValue(errorCode, uniqueId, pkData);
        // Records without a non-empty "req_time" are only stored by the superclass and are not
        // reported from here.
        if(pkData != null && !TextUtils.isEmpty(pkData.get("req_time"))) {
            measureSet.put("requestTime", pkData.get("req_time"));
            measureSet.put("parseTime", pkData.get("parse_time"));
            reportShuttleVPM();
        }
    }

    @Override
    public void registerShuttleVPM() {
        if(!sHasRegisterRequestTracker) {
            synchronized (ShuttleRequestTracker.class) {
                if(!sHasRegisterRequestTracker) {
                    DimensionSet dimensionValueSet = DimensionSet.create()
                            .addDimension("status")
                            .addDimension("preload");

                    MeasureSet measureValueSet = MeasureSet.create()
                            .addMeasure("requestTime")
                            .addMeasure("parseTime");

                    AppMonitor.register("YKShuttleProxy", "YKShuttleProxy_RequestStatus", measureValueSet, dimensionValueSet);
                    sHasRegisterRequestTracker = true;
                }
            }
        }
    }

    @Override
    public void reportShuttleVPM() {
        registerShuttleVPM();
        DimensionValueSet dimensionValueSet = DimensionValueSet.create();
        dimensionValueSet.setValue("status", dimensionSet.get("status"));
        dimensionValueSet.setValue("preload", dimensionSet.get("preload"));

        MeasureValueSet measureValueSet = MeasureValueSet.create();
        // A missing or unparsable time is passed to strToDouble with 0 as its fallback argument.
        measureValueSet.setValue("requestTime",ShuttleUtils.strToDouble(measureSet.get("requestTime"), 0));
        measureValueSet.setValue("parseTime", ShuttleUtils.strToDouble(measureSet.get("parseTime"), 0));
        if(Logger.DEBUG) {
            Logger.d("ShuttleTracker", "dvs: " + dimensionSet + " mvs: " + measureSet);
        }
        commitShuttleVPM("YKShuttleProxy_RequestStatus", dimensionValueSet, measureValueSet);
    }
}
