package com.youku.playerservice.statistics.proxy;

import com.alibaba.mtl.appmonitor.AppMonitor;
import com.alibaba.mtl.appmonitor.model.DimensionValueSet;
import com.alibaba.mtl.appmonitor.model.MeasureValueSet;
import com.calbetra.ottsdkwrapper.UtWrapper;

import java.util.HashMap;
import java.util.Map;

/**
 * Hands the player's custom user-track events to the analytics SDK, under the module "ut". The
 * proxy SDKs report through the same door.
 */
public class UtProxy {
    private static final UtProxy INSTANCE = new UtProxy();

    public static UtProxy getInstance() {
        return INSTANCE;
    }

    public void sendCustomEvent(String page, String eventId, String arg1, String arg2, long arg3, Map<String, String> args) {
        Map<String, String> dimensions = args != null ? new HashMap<String, String>(args) : new HashMap<String, String>();
        dimensions.put("page", page);
        dimensions.put("arg1", arg1);
        dimensions.put("arg2", arg2);
        AppMonitor.Stat.commit("ut", arg1, DimensionValueSet.fromStringMap(dimensions), MeasureValueSet.create().setValue("arg3", arg3));
    }

    public static UtWrapper.UTReport generateOTTPlayerProxyUTReport() {
        return new UtWrapper.UTReport() {
            @Override
            public void sendCustomerEvent(String event, HashMap<String, String> map) {
                getInstance().sendCustomEvent("OTTPlayerProxy", "", event, null, 0L, map);
            }
        };
    }
}
