/*
 * Process-wide singleton that gathers AppMonitor dimension and measure values per key and commits
 * them under module "YKShuttleProxy". Callers bind a uniqueId to a pointerTag with
 * bindUniqueIDWithPointerTag and fill value maps through the addNew* methods, which create the
 * maps lazily, then call reportShuttleVPM. That method reads the values stored under the uniqueId
 * and the pointerTag bound to it. If needed, it registers the tag's schema from the stored key
 * names, recording the tag in the static S_APP_MONITOR_REGISTER. It then commits and clears every
 * entry for the id. The maps are ArrayMap on API 19 and above and HashMap below; only registration
 * is done under a lock.
 */
package com.youku.shuttleproxy.statistics;

import android.os.Build;
import android.text.TextUtils;
import android.util.ArrayMap;

import com.alibaba.mtl.appmonitor.AppMonitor;
import com.alibaba.mtl.appmonitor.model.DimensionSet;
import com.alibaba.mtl.appmonitor.model.DimensionValueSet;
import com.alibaba.mtl.appmonitor.model.MeasureSet;
import com.alibaba.mtl.appmonitor.model.MeasureValueSet;
import com.youku.player.util.Logger;
import com.youku.shuttleproxy.ShuttleUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Shuttle的通用性的VPM功能
 */
public class ShuttleCommonTracker implements IShuttleCommonTracker {

    protected final String TAG = "ShuttleCommonTracker";

    //缓存UniqueId映射
    protected Map<String, String> uniqueIDWithPointer;

    //用于保存单个uniqueId上报的MeasureValue
    protected Map<String, Map<String, Double>> uniqueMeasureValues;

    protected Map<String, Set<String>> customerUniqueMeasureValues;

    //用于保存单个uniqueId上报的DimenValue
    protected Map<String, Map<String, String>> uniqueDimenValues;

    protected Map<String, Set<String>> customerUniqueDimenValues;

    /**
     * Static, so it is shared by every tracker in the process. It records which pointerTags are
     * already registered with AppMonitor; this class only ever puts true into it, so each tag is
     * registered at most once.
     */
    protected static Map<String, Boolean> S_APP_MONITOR_REGISTER = new HashMap<>();

    /**
     * Private, so the holder's single instance is the only one.
     */
    private ShuttleCommonTracker() {
       if(Build.VERSION.SDK_INT >= 19) {
           uniqueIDWithPointer = new ArrayMap<>();
           uniqueDimenValues = new ArrayMap<>();
           uniqueMeasureValues = new ArrayMap<>();
       } else {
           uniqueIDWithPointer = new HashMap<>();
           uniqueDimenValues = new HashMap<>();
           uniqueMeasureValues = new HashMap<>();
       }
    }

    /**
     * The holder class is initialized by the JVM on first access, which creates the instance
     * lazily and once, without explicit locking.
     */
    public static ShuttleCommonTracker shuttleTrackerReporter() {
        return ShuttleTrackerHolder.INSTANCE;
    }

    /********************************************** new tracker add measure/dimen value start *********************************************************/


    @Override
    public IShuttleCommonTracker addNewMeasureValue(String pointerTag, String measureName, double measureValue) {
        Map<String, Double> uniqueMeasureMap = getUniqueMeasureMap(pointerTag);
        // A repeated measureName overwrites the earlier value. Returning this allows chained
        // calls.
        uniqueMeasureMap.put(measureName, measureValue);
        return this;
    }

    @Override
    public IShuttleCommonTracker addNewMeasureValues(String pointerTag, Map<String, String> measureValues) {
        Map<String, Double> uniqueMeasureMap = getUniqueMeasureMap(pointerTag);
        for (Map.Entry<String,String> entry : measureValues.entrySet()) {
            // Each string goes through ShuttleUtils.strToDouble with 0 as the fallback argument. A
            // null measureValues map makes the loop throw NullPointerException.
            uniqueMeasureMap.put(entry.getKey(), ShuttleUtils.strToDouble(entry.getValue(), 0));
        }
        return this;
    }

    /**
     * Creates and stores an empty map on first use, so callers always get a map they can write
     * into for that key.
     */
    protected Map<String, Double> getUniqueMeasureMap(String pointerTag) {
        Map<String, Double> uniqueMeasureMap = uniqueMeasureValues.get(pointerTag);
        if(uniqueMeasureMap == null) {
            if(Build.VERSION.SDK_INT >= 19) {
                uniqueMeasureMap = new ArrayMap<>();
            } else {
                uniqueMeasureMap = new HashMap<>();
            }
            uniqueMeasureValues.put(pointerTag, uniqueMeasureMap);
        }
        return uniqueMeasureMap;
    }

    @Override
    public IShuttleCommonTracker addNewDimensionValue(String pointerTag, String dimensionName, String dimensionValue) {
         getUniqueDimensionMap(pointerTag).put(dimensionName, dimensionValue);
        return this;
    }

    @Override
    public IShuttleCommonTracker addNewDimensionValues(String pointerTag, Map<String, String> dimensionValues) {
        Map<String, String> uniqueDimensionMap = getUniqueDimensionMap(pointerTag);
        for (Map.Entry<String,String> entry : dimensionValues.entrySet()) {
            uniqueDimensionMap.put(entry.getKey(), entry.getValue());
        }
        return this;
    }

    protected Map<String, String> getUniqueDimensionMap(String pointerTag) {
        Map<String, String> uniqueDimensionMap = uniqueDimenValues.get(pointerTag);
        if(uniqueDimensionMap == null) {
            if(Build.VERSION.SDK_INT >= 19) {
                uniqueDimensionMap = new ArrayMap<>();
            }  else {
                uniqueDimensionMap = new HashMap<>();
            }
            uniqueDimenValues.put(pointerTag, uniqueDimensionMap);
        }
        return uniqueDimensionMap;
    }

    @Override
    public boolean checkNewTrackerPointerEnable(String pointerTag) {
        // A null tag is checked as "YKShuttleProxy_CUSTOMERStatus". The result is true for an
        // empty tag, a registered tag, or a tag that has stored values. For example, a new tag "X"
        // with nothing stored gives false.
        if(pointerTag == null) {
            pointerTag = "YKShuttleProxy_CUSTOMERStatus";
        }
        return TextUtils.isEmpty(pointerTag) || S_APP_MONITOR_REGISTER.get(pointerTag) != null || uniqueDimenValues.get(pointerTag) != null || uniqueMeasureValues.get(pointerTag) != null;
    }
    /********************************************** new tracker add measure/dimen value end *********************************************************/


    @Override
    public boolean hasBindPointer(String uniqueId) {
        return uniqueIDWithPointer.containsKey(uniqueId);
    }

    @Override
    public IShuttleCommonTracker bindUniqueIDWithPointerTag(String pointerTag, String uniqueId) {
        // Null or empty arguments are ignored without notice. Binding the same uniqueId again
        // replaces its earlier tag.
        if(!TextUtils.isEmpty(pointerTag) && !TextUtils.isEmpty(uniqueId)) {
            uniqueIDWithPointer.put(uniqueId, pointerTag);
        }
        return this;
    }

    /**
     * 上报指定AppMonitor对应的数据
     */
    @Override
    public IShuttleCommonTracker reportShuttleVPM(String uniqueId) {
        // With no bound tag, nothing is committed and nothing is cleared, so the stored values
        // stay in place.
        final String pointerTag = uniqueIDWithPointer.get(uniqueId);
        if(TextUtils.isEmpty(pointerTag)) {
            if(Logger.DEBUG) {
                Logger.d(TAG, "Can't report shuttle vpm with no pointerTag for " + uniqueId);
            }
        } else if((S_APP_MONITOR_REGISTER.get(pointerTag) != null && S_APP_MONITOR_REGISTER.get(pointerTag)) || registerShuttleVPM(uniqueId)) {
            if(Logger.DEBUG) {
                Logger.d(TAG, "Begin commit ut data for dimen " + uniqueDimenValues.get(uniqueId) + " and " + uniqueMeasureValues.get(uniqueId));
            }
            DimensionValueSet dimensionValueSet = null;
            Map<String, String> dimensionValues = uniqueDimenValues.get(uniqueId);
            if(dimensionValues != null) {
                dimensionValueSet = DimensionValueSet.create();
                for (Map.Entry<String, String> entry : dimensionValues.entrySet()) {
                    dimensionValueSet.setValue(entry.getKey(), entry.getValue());
                }
            } else {
                if(Logger.DEBUG) {
                    Logger.d(TAG, "No DimenValues need register for " + uniqueId);
                }
            }

            Map<String, Double> measureValues = uniqueMeasureValues.get(uniqueId);
            // A commit happens only with at least one measure, and null measure values are
            // skipped. With no measures, the values and binding are kept for a later call.
            if(measureValues != null && measureValues.size() > 0) {
                MeasureValueSet measureValueSet = MeasureValueSet.create();
                for(Map.Entry<String, Double> entry: measureValues.entrySet()) {
                    if(entry.getValue() != null) {
                        measureValueSet.setValue(entry.getKey(), entry.getValue());
                    }
                }
                // dimensionValueSet is still null when no dimensions were stored for this id.
                AppMonitor.Stat.commit("YKShuttleProxy", pointerTag, dimensionValueSet, measureValueSet);
                if(Logger.DEBUG) {
                    Logger.d(TAG, "End commit ut data for " + uniqueId);
                }
                // Clearing after the commit means the next report for the same id starts empty and
                // needs a new binding.
                cleanUTData(uniqueId);
            }  else {
                if(Logger.DEBUG) {
                    Logger.d(TAG, "No MeasureValues need register for " + uniqueId);
                }
            }
        } else {
            Logger.e(TAG, "Can't report shuttle VPM data for " + pointerTag);
            if(Logger.DEBUG) {
                Logger.e(TAG, "Can't report shuttle VPM data with dimen " + uniqueDimenValues.get(uniqueId) + " and " + uniqueMeasureValues.get(uniqueId));
            }
            // Data that cannot be registered is discarded here, so failed ids do not keep their
            // entries.
            cleanUTData(uniqueId);
        }
        return ShuttleCommonTracker.this;
    }

    @Override
    public IShuttleCommonTracker reportAlarmVPM(String pointerTag, Map<String, String> dimension) {
        // An empty tag does nothing. The commit always targets "YKShuttleProxy_VideoProxyUrl",
        // whatever tag was passed. A null map or status "99971" counts as success. Any other
        // status, including a missing one, commits a failure with status and "proxyMP4UniqueId" as
        // the two failure arguments.
        if (!TextUtils.isEmpty(pointerTag)) {
            Logger.e(TAG, "pointerTag: " + pointerTag + "dimensionValues: " + dimension);
            if (dimension != null && !"99971".equals(dimension.get("status"))) {
                AppMonitor.Alarm.commitFail("YKShuttleProxy", "YKShuttleProxy_VideoProxyUrl", dimension.get("status"), dimension.get("proxyMP4UniqueId"));
            } else {
                AppMonitor.Alarm.commitSuccess("YKShuttleProxy", "YKShuttleProxy_VideoProxyUrl");
            }
        }
        return ShuttleCommonTracker.this;
    }

    public void cleanUTData(String uniqueId) {
        // Removing absent keys has no effect, so calling this twice for the same id is harmless.
        uniqueDimenValues.remove(uniqueId);
        uniqueMeasureValues.remove(uniqueId);
        uniqueIDWithPointer.remove(uniqueId);
    }

    /**
     * Uses double-checked registration: an unlocked check, then a recheck under the lock, so
     * concurrent callers register a tag once. The schema comes from the key names stored under
     * uniqueId, so later commits with other keys do not re-register. It returns false only when no
     * measures are stored.
     */
    public boolean registerShuttleVPM(String uniqueId) {
        boolean hasRegister = true;
        String pointerTag = uniqueIDWithPointer.get(uniqueId);
        if(S_APP_MONITOR_REGISTER.get(pointerTag) != null && S_APP_MONITOR_REGISTER.get(pointerTag)) {
           return true;
        }
            synchronized (S_APP_MONITOR_REGISTER) {
                if(S_APP_MONITOR_REGISTER.get(pointerTag) != null && S_APP_MONITOR_REGISTER.get(pointerTag)) {
                    return true;
                }
                DimensionSet dimensionValueSet = null;
                Map<String, String> dimensionValues = uniqueDimenValues.get(uniqueId);
                if(dimensionValues != null) {
                    dimensionValueSet = DimensionSet.create();
                    for (String key : dimensionValues.keySet()) {
                        dimensionValueSet.addDimension(key);
                    }
                } else {
                    if(Logger.DEBUG) {
                        Logger.d(TAG, "No DimenValues need register for " + pointerTag);
                    }
                }

                Map<String, Double> measureValues = uniqueMeasureValues.get(uniqueId);
                if(measureValues != null && measureValues.size() > 0) {
                    MeasureSet measureValueSet = MeasureSet.create();
                    for(String key: measureValues.keySet()) {
                        measureValueSet.addMeasure(key);
                    }
                    // The dimension set is passed only when dimensions were stored; otherwise the
                    // measure-only register overload is used.
                    if(dimensionValueSet != null) {
                        AppMonitor.register("YKShuttleProxy", pointerTag, measureValueSet, dimensionValueSet);
                    } else {
                        AppMonitor.register("YKShuttleProxy", pointerTag, measureValueSet);
                    }
                    // The tag is marked only after register returns without throwing, so a failure
                    // there leaves it unmarked for a later attempt.
                    S_APP_MONITOR_REGISTER.put(pointerTag, true);
                }  else {
                    if(Logger.DEBUG) {
                        Logger.d(TAG, "No MeasureValues need register for " + pointerTag);
                    }
                    hasRegister = false;
                }
        }
        return hasRegister;
    }

    private static final class ShuttleTrackerHolder {
        private static final ShuttleCommonTracker INSTANCE = new ShuttleCommonTracker();
    }
}
