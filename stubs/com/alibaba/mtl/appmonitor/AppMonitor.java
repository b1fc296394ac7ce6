// Stand-in for the closed AppMonitor analytics SDK, which can't be had: registrations are dropped
// and each commit is written to the log.
package com.alibaba.mtl.appmonitor;

import android.util.Log;

import com.alibaba.mtl.appmonitor.model.DimensionSet;
import com.alibaba.mtl.appmonitor.model.DimensionValueSet;
import com.alibaba.mtl.appmonitor.model.MeasureSet;
import com.alibaba.mtl.appmonitor.model.MeasureValueSet;

public class AppMonitor {
    private static final String TAG = "AppMonitor";

    public static void register(String module, String monitorPoint, MeasureSet measures) {
    }

    public static void register(String module, String monitorPoint, MeasureSet measures, DimensionSet dimensions) {
    }

    public static void register(String module, String monitorPoint, MeasureSet measures, DimensionSet dimensions, boolean isCommitDetail) {
    }

    public static class Counter {
        public static void commit(String module, String monitorPoint, double value) {
            Log.d(TAG, "counter " + module + "/" + monitorPoint + " " + value);
        }

        public static void commit(String module, String monitorPoint, String arg, double value) {
            Log.d(TAG, "counter " + module + "/" + monitorPoint + " " + arg + " " + value);
        }
    }

    public static class Stat {
        public static void commit(String module, String monitorPoint, DimensionValueSet dimensions, MeasureValueSet measures) {
            Log.d(TAG, "stat " + module + "/" + monitorPoint + " " + dimensions + " " + measures);
        }
    }

    public static class Alarm {
        public static void commitSuccess(String module, String monitorPoint) {
            Log.d(TAG, "alarm " + module + "/" + monitorPoint + " success");
        }

        public static void commitFail(String module, String monitorPoint, String errorCode, String errorMsg) {
            Log.d(TAG, "alarm " + module + "/" + monitorPoint + " fail " + errorCode + " " + errorMsg);
        }
    }
}
