package com.calbetra.ottsdkwrapper;

/**
 * OttLog under the name the segment cache's request side uses.
 */
public class SdkLog extends OttLog {
    public static void info(String ns, String info, Throwable e) {
        infoWithThrowable(ns, info, e);
    }
}
