package com.youku.shuttleproxy.statistics;

import com.alibaba.mtl.appmonitor.AppMonitor;
import com.alibaba.mtl.appmonitor.model.DimensionSet;
import com.alibaba.mtl.appmonitor.model.DimensionValueSet;
import com.alibaba.mtl.appmonitor.model.MeasureSet;
import com.alibaba.mtl.appmonitor.model.MeasureValueSet;
import com.youku.shuttleproxy.ShuttleUtils;

import java.util.Map;

/**
 * MP4 video status to the REQUEST_VIDEO_UT_POINTER monitor point: status 1 when the proxy served
 * the video, 2 when serving it failed.
 */
public class ShuttleVideoTracker extends ShuttleTracker {
    private static boolean sHasRegisterVideoTracker;

    @Override
    public void registerShuttleVPM() {
        synchronized (ShuttleVideoTracker.class) {
            if (!sHasRegisterVideoTracker) {
                sHasRegisterVideoTracker = true;
                AppMonitor.register(MODULE_NAME, REQUEST_VIDEO_UT_POINTER,
                        MeasureSet.create().addMeasure(DIMENSION_REQUEST_TIME),
                        DimensionSet.create().addDimension(DIMENSION_REQUEST_STATUS).addDimension("vid"));
            }
        }
    }

    public void reportShuttleVPM(String url, int status, Map<String, String> bundle) {
        registerShuttleVPM();
        DimensionValueSet dimensionValueSet = DimensionValueSet.create();
        dimensionValueSet.setValue(DIMENSION_REQUEST_STATUS, String.valueOf(status));
        dimensionValueSet.setValue("vid", getVidFromURL(url));
        MeasureValueSet measureValueSet = MeasureValueSet.create();
        measureValueSet.setValue(DIMENSION_REQUEST_TIME,
                ShuttleUtils.strToDouble(bundle == null ? null : bundle.get("req_time"), 0));
        commitShuttleVPM(REQUEST_VIDEO_UT_POINTER, dimensionValueSet, measureValueSet);
    }
}
