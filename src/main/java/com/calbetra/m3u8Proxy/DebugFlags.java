/*
 * Turns system properties into debug switches, each read once through
 * SystemProperty.getPropertyWithDefault when the class is first loaded. A switch is on only when
 * its value is exactly "true". Because the fields are final, changing a property afterwards has no
 * effect until the process restarts, and the alias fields below copy the values settled at that
 * moment. Only p2pOn can change at run time.
 */
package com.calbetra.m3u8Proxy;

public class DebugFlags {
    /**
     * Unlike the other switches, this one defaults to "true", so the DRM branches in
     * PlayerProxyImpl run unless the property is set to something else.
     */
    public static final boolean drmDebug = "true".equals(SystemProperty.getPropertyWithDefault("debug.proxy.drm", "true"));
    public static final boolean debug = "true".equals(SystemProperty.getPropertyWithDefault("debug.proxy.debug", "false"));
    /**
     * A constant false that no property controls.
     */
    public static final boolean reserved = false;
    public static final boolean sendDebug = "true".equals(SystemProperty.getPropertyWithDefault("debug.proxy.send.debug", "false"));
    public static final boolean downloadDebug = "true".equals(SystemProperty.getPropertyWithDefault("debug.proxy.dload.debug", "false"));
    public static final boolean p2pCacheLocalFile = "true".equals(SystemProperty.getPropertyWithDefault("debug.proxy.p2pcache.local.file", "false"));
    public static final boolean pp2pDebug = "true".equals(SystemProperty.getPropertyWithDefault("debug.proxy.pp2p.debug", "false"));
    public static final boolean pp2pSetEnv = "true".equals(SystemProperty.getPropertyWithDefault("debug.proxy.pp2p.set.evn", "false"));
    public static final boolean pp2pHotTest = "true".equals(SystemProperty.getPropertyWithDefault("debug.proxy.pp2p.hot.test", "false"));
    public static final boolean pp2pUtLog = "true".equals(SystemProperty.getPropertyWithDefault("debug.proxy.pp2p.ut.log", "false"));
    public static final boolean catonIp = "true".equals(SystemProperty.getPropertyWithDefault("debug.proxy.caton.ip", "false"));
    // The names the other files read: each one is the debug switch, or the flag above that it
    // stands for.
    public static final boolean isDebug = debug, DEBUG = debug, debugLog = debug, logEnabled = debug, enabled = debug,
            verbose = debug, verboseLog = debug, isVerbose = debug, detail = debug, detailed = debug, debugTs = debug,
            debugEnabled = debug, traceEnabled = debug, logReadDetails = debug, logBuffer = debug, seekLogEnabled = debug,
            p2pStat = debug, logTsUrl = debug, debugLogEnabled = debug, debugM3u8 = debug, dumpDebugTs = downloadDebug;
    /**
     * These are copies taken at class load, so each always equals the switch it names.
     */
    public static final boolean drmEnabled = drmDebug, mtopEnvDebug = pp2pSetEnv, debugEnv = pp2pSetEnv,
            mockHotVideo = pp2pHotTest, localFile = p2pCacheLocalFile;
    /**
     * Read by FeatureFlags on every call; on unless a caller turns it off.
     */
    public static boolean p2pOn = true;
}
