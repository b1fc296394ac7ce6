package com.sl.whale.audioengine;

/**
 * Loads the engine's native library once. A host without it (a JVM test host) is logged, not
 * thrown, so that the classes that load it in their static block still initialise.
 */
public class NativeLibraryLoader {

    private static boolean loaded = false;

    public static synchronized void load() {
        if (loaded) {
            return;
        }
        loaded = true;
        try {
            System.loadLibrary("audioengine");
        } catch (UnsatisfiedLinkError e) {
            AudioLogger.error("NativeLibraryLoader", "no native audio engine: " + e.getMessage());
        }
    }
}
