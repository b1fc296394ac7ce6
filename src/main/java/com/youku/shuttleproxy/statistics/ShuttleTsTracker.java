/*
 * Reports statistics for segment downloads. putValue filters error-code strings, and for the
 * accepted ones it reads retry count, content length and request time from the bundle. It commits
 * those with status and preload dimensions. Registration of the monitor point runs once per
 * process, guarded by a static flag with double-checked locking. Every report calls it first, so
 * the point exists before any commit.
 */
package com.youku.shuttleproxy.statistics;

import android.text.TextUtils;

import com.alibaba.mtl.appmonitor.a;
import com.alibaba.mtl.appmonitor.model.DimensionSet;
import com.alibaba.mtl.appmonitor.model.DimensionValueSet;
import com.alibaba.mtl.appmonitor.model.MeasureSet;
import com.alibaba.mtl.appmonitor.model.MeasureValueSet;
import com.calbetra.m3u8Proxy.ErrorCode;
import com.youku.shuttleproxy.ShuttleUtils;

import java.util.Map;

public class ShuttleTsTracker extends ShuttleTracker {
    /**
     * Volatile so the unlocked first check sees the write another thread made inside the lock.
     */
    private static volatile boolean sHasRegisterTSTracker = false;

    /**
     * Only strings starting with "994" or "997", or exactly "99603" or "99604", are reported.
     * "99410" is excluded even though it matches "994". Null, empty and any other code report
     * nothing. Missing or non-numeric bundle values become 0 through strToInt's default.
     */
    @Override
    public void putValue(ErrorCode errorCode, String errorCodeStr, Map<String, String> bundle) {
        if (!"99410".equals(errorCodeStr)) {
            if (!TextUtils.isEmpty(errorCodeStr) && (errorCodeStr.startsWith("994") || errorCodeStr.startsWith("997") || "99603".equals(errorCodeStr) || "99604".equals(errorCodeStr))) {
                boolean isTestHost = false;
                // Only these two codes set the preload dimension to "true"; every other accepted
                // code reports "false".
                if ("99603".equals(errorCodeStr) || "99604".equals(errorCodeStr)) {
                    isTestHost = true;
                }

                this.reportShuttleVPM(String.valueOf(errorCode.getRequestStatus()),
                        isTestHost,
                        ShuttleUtils.strToInt(bundle.get("retry_count"), 0),
                        ShuttleUtils.strToInt(bundle.get("content_length"), 0),
                        ShuttleUtils.strToInt(bundle.get("req_time"), 0));
            }
        }
    }

    @Override
    public void registerShuttleVPM() {
        if (!sHasRegisterTSTracker) {
            synchronized (ShuttleRequestTracker.class) {
                if (!sHasRegisterTSTracker) {
                    // The flag is set after the register call, so no thread skips the lock
                    // before registration is done.
                    // These names must match the keys set in reportShuttleVPM, or the committed
                    // values do not line up with the registration.
                    MeasureSet measureSet = MeasureSet.a()
                            .a(DIMENSION_RETRY_COUNT)
                            .a(DIMENSION_TS_DOWNLOAD_LENGTH)
                            .a(DIMENSION_TS_DOWNLOAD_TIME);

                    DimensionSet dimensionSet = DimensionSet.a()
                            .a(DIMENSION_REQUEST_STATUS)
                            .a(DIMENSION_IS_PRELOAD);

                    a.a(MODULE_NAME,
                            REQUEST_TS_UT_POINTER,
                            measureSet, dimensionSet);
                    sHasRegisterTSTracker = true;
                }

            }
        }
    }

    /**
     * Registration runs first so the monitor point is set up before the first commit; after the
     * flag is set the call does nothing. Status and preload go in as string dimensions, and the
     * three counts go in as measures under the same keys used at registration.
     */
    public void reportShuttleVPM(String status, boolean isPreload, int retryCount, int tsDownloadLength, int tsDownloadTime) {
        registerShuttleVPM();

        DimensionValueSet dimensionValueSet = DimensionValueSet.b();
        dimensionValueSet.a(DIMENSION_REQUEST_STATUS, String.valueOf(status));
        dimensionValueSet.a(DIMENSION_IS_PRELOAD, String.valueOf(isPreload));

        MeasureValueSet measureValueSet = MeasureValueSet.a();
        measureValueSet.a(DIMENSION_RETRY_COUNT, retryCount);
        measureValueSet.a(DIMENSION_TS_DOWNLOAD_LENGTH, tsDownloadLength);
        measureValueSet.a(DIMENSION_TS_DOWNLOAD_TIME, tsDownloadTime);
        commitShuttleVPM(REQUEST_TS_UT_POINTER, dimensionValueSet, measureValueSet);
    }
}
