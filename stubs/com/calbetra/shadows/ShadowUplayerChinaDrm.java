// Robolectric shadow standing in for the native player library that registers the natives of
// com.youku.uplayer.ChinaDrm, which can't be had here: init succeeds once the config assets were
// copied into the secure path.
package com.calbetra.shadows;

import android.content.Context;

import com.youku.uplayer.ChinaDrm;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;

@Implements(ChinaDrm.class)
public class ShadowUplayerChinaDrm {

    @Implementation
    protected int native_init(String securePath, String deviceInfo, Context context, String drmLibName, String wrapperLibName) {
        return new File(securePath, "cdrm_config.dat").exists() && new File(securePath, "acv.dat").exists() ? 0 : -1;
    }
}
