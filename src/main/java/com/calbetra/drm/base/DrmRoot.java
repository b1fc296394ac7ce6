/*
 * Abstract base with no members; DrmBase extends it and holds all the state.
 */
package com.calbetra.drm.base;

public abstract class DrmRoot {
}
