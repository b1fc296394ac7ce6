// Robolectric shadow standing in for the native DRM libraries (libirdetodrm_jni, libirdetodrm) of the
// irdeto ChinaDrm, which can't be had here: start-up succeeds once the config assets were copied
// into the output path, sessions get handles, and decrypt leaves the buffer as it is.
package com.calbetra.shadows;

import android.content.Context;

import com.calbetra.drm.irdeto.ChinaDrm;
import com.calbetra.drm.irdeto.DrmSession;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;

@Implements(ChinaDrm.class)
public class ShadowIrdetoChinaDrm {

    @Implementation
    protected void native_initIDs() {
    }

    @Implementation
    protected int native_startup(String libPath, String outPath, String deviceInfo, Context context, int isPre) {
        return new File(outPath, "cdrm_config.dat").exists() ? 0 : -1;
    }

    @Implementation
    protected int native_createSession(String ecm, DrmSession session) {
        return ShadowAliDrm.createSession(session);
    }

    @Implementation
    protected int native_updateSession(String ecm, long session) {
        return ShadowAliDrm.isLive(session) ? 0 : -1;
    }

    @Implementation
    protected int native_decryptBuffer(byte[] buf, int len, long session, int ctr) {
        return ShadowAliDrm.decrypt(len, session);
    }

    @Implementation
    protected int native_destroySession(long session) {
        return ShadowAliDrm.destroySession(session);
    }

    @Implementation
    protected int native_setForceQuit() {
        return 0;
    }

    @Implementation
    protected int native_shutdown() {
        return 0;
    }
}
