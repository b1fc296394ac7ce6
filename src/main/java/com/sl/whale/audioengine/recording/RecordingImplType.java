/*
 * Lists the recording back ends, each with a display name and an integer code. fromValue matches
 * on the code, and three of the five types count as low-latency.
 */
package com.sl.whale.audioengine.recording;

public enum RecordingImplType {
    AUTO("Auto", 0),
    ANDROID_PLATFORM("Android Platform", 1),
    OBOE_AAUDIO("Oboe-AAudio", 2),
    NATIVE_OPENSLES("Native OpenSLES", 3),
    OBOE_OPENSLES("Oboe-OpenSLES", 4);

    private String name;
    private int    value;

    RecordingImplType(String name, int value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return this.name;
    }

    public int getValue() {
        return this.value;
    }

    /**
     * AUTO and ANDROID_PLATFORM return false, so a studio built with either keeps the existing
     * AudioConfig rate and buffer size.
     */
    public boolean isLowLatencySupported() {
        return this == OBOE_OPENSLES
                || this == OBOE_AAUDIO
                || this == NATIVE_OPENSLES;
    }

    public static RecordingImplType defaultLowLatencyImplType() {
        return NATIVE_OPENSLES;
    }

    /**
     * Scans values() in declaration order. An unknown code such as 9 returns AUTO instead of
     * failing.
     */
    public static RecordingImplType fromValue(int value) {
        for (RecordingImplType implType : RecordingImplType.values()) {
            if (implType.getValue() == value) {
                return implType;
            }
        }
        return RecordingImplType.AUTO;
    }
}
