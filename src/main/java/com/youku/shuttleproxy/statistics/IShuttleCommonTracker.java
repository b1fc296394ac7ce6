package com.youku.shuttleproxy.statistics;

import java.util.Map;

/**
 * Collects measures and dimensions under a pointer tag and reports them to AppMonitor.
 */
public interface IShuttleCommonTracker {
    IShuttleCommonTracker addNewMeasureValue(String pointerTag, String measureName, double measureValue);

    IShuttleCommonTracker addNewMeasureValues(String pointerTag, Map<String, String> measureValues);

    IShuttleCommonTracker addNewDimensionValue(String pointerTag, String dimensionName, String dimensionValue);

    IShuttleCommonTracker addNewDimensionValues(String pointerTag, Map<String, String> dimensionValues);

    boolean checkNewTrackerPointerEnable(String pointerTag);

    boolean hasBindPointer(String uniqueId);

    IShuttleCommonTracker bindUniqueIDWithPointerTag(String pointerTag, String uniqueId);

    IShuttleCommonTracker reportShuttleVPM(String uniqueId);

    IShuttleCommonTracker reportAlarmVPM(String pointerTag, Map<String, String> dimension);
}
