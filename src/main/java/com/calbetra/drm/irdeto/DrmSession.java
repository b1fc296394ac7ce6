/*
 * Pairs the ECM string that identifies a session with its native handle, where 0 means the session
 * has no live native session.
 */
package com.calbetra.drm.irdeto;

import com.calbetra.drm.base.DrmRoot;

public final class DrmSession extends DrmRoot {
    private String ecmData;
    private long handle = 0;

    public String getEcmData() {
        return ecmData;
    }

    public long getHandle() {
        return handle;
    }

    /**
     * After release, the object matches no ECM, and ChinaDrm treats it as having no native
     * session.
     */
    public void release(){
        this.ecmData = null;
        this.handle = 0;
    }

    @Override
    public String toString(){
        return "DrmSession(this=0x" + Integer.toHexString(hashCode())+
                ", handle=0x" + Long.toHexString(handle) + ")";
    }

    public DrmSession(String ecmData) {
        super();
        this.ecmData = ecmData;
    }
}
