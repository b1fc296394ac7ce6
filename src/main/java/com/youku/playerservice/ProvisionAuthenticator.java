package com.youku.playerservice;

import android.content.Context;
import android.media.MediaDrm;
import android.media.NotProvisionedException;
import android.os.Build;

/**
 * Finds out whether this device's Widevine DRM is provisioned: it opens a DRM session once, and a
 * device that is not provisioned refuses it.
 */
public class ProvisionAuthenticator {
    private static volatile boolean sProvisioned;

    public ProvisionAuthenticator(Context context) {
    }

    public static boolean isProvisioned() {
        return sProvisioned;
    }

    public void checkProvision() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT || !MediaDrm.isCryptoSchemeSupported(PlayVideoInfo.WIDEVINE_UUID)) {
            return;
        }
        MediaDrm drm = null;
        try {
            drm = new MediaDrm(PlayVideoInfo.WIDEVINE_UUID);
            drm.closeSession(drm.openSession());
            sProvisioned = true;
        } catch (NotProvisionedException e) {
            sProvisioned = false;
        } catch (Exception e) {
            sProvisioned = false;
        } finally {
            if (drm != null) {
                drm.release();
            }
        }
    }
}
