/*
 * Collects the device model and OS version from Build and renders them as a three-field JSON
 * string, which ChinaDrm passes to native_startup.
 */
package com.calbetra.drm.irdeto;

import android.content.Context;
import android.os.Build;

public class DeviceInfo {
    public String model = "";
    public String osName = "";
    public String osVersion = "";

    public static DeviceInfo create(Context context) {
        DeviceInfo deviceInfo = new DeviceInfo();
        deviceInfo.model = Build.MODEL;
        // The OS name is a fixed label, not read from the device.
        deviceInfo.osName = "Android Phone";
        deviceInfo.osVersion = Build.VERSION.RELEASE;
        return deviceInfo;
    }

    public String toJsonString() {
        return "{\"DMDeviceModel\":\"" + model + "\","
                + "\"DMOS\":\"" + osName + "\","
                + "\"DMOSVersion\":\"" + osVersion + "\"}";
    }
}
