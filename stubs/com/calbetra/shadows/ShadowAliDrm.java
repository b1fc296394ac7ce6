// Robolectric shadow standing in for the native DRM library (libalidrm) of AliDrm, which can't be
// had here: sessions get handles, and decrypt leaves the buffer as it is, since no key system exists.
package com.calbetra.shadows;

import com.calbetra.drm.ali.AliDrm;
import com.calbetra.drm.irdeto.DrmSession;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.lang.reflect.Field;
import java.util.HashSet;

@Implements(AliDrm.class)
public class ShadowAliDrm {
    private static final HashSet<Long> liveHandles = new HashSet<>();
    private static long nextHandle = 1;

    @Implementation
    protected void native_initIDs() {
    }

    @Implementation
    protected int native_createSession(String sessionId, DrmSession session) {
        return createSession(session);
    }

    @Implementation
    protected int native_updateSession(String sessionId, long session) {
        return isLive(session) ? 0 : -1;
    }

    @Implementation
    protected int native_decryptBuffer(byte[] src, int len, long session, int mode) {
        return decrypt(len, session);
    }

    @Implementation
    protected int native_destroySession(long session) {
        return destroySession(session);
    }

    /**
     * Gives the session a new handle, written into its field as the native code does.
     */
    static synchronized int createSession(DrmSession session) {
        try {
            Field handle = DrmSession.class.getDeclaredField("handle");
            handle.setAccessible(true);
            handle.setLong(session, nextHandle);
        } catch (ReflectiveOperationException e) {
            return -1;
        }
        liveHandles.add(nextHandle++);
        return 0;
    }

    static synchronized boolean isLive(long handle) {
        return liveHandles.contains(handle);
    }

    static int decrypt(int len, long handle) {
        return isLive(handle) ? len : -1;
    }

    static synchronized int destroySession(long handle) {
        return liveHandles.remove(handle) ? 0 : -1;
    }
}
