/*
 * Holds one eagerly created instance of itself, returned by getInstance; the private constructor
 * blocks construction from other classes.
 */
package com.calbetra.drm.irdeto.core;

public class SharedInstance {

    private static SharedInstance instance = new SharedInstance();

    public static SharedInstance getInstance() {
        return instance;
    }

    private SharedInstance() {
    }
}
