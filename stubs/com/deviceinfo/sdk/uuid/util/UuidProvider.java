// Stand-in for the closed device-info SDK: one random id per process.
package com.deviceinfo.sdk.uuid.util;

import java.util.UUID;

public class UuidProvider {
    private static final String uuid = UUID.randomUUID().toString();

    public static String getUuid() {
        return uuid;
    }
}
