/*
 * Wraps a native DRM library through JNI: one process-wide instance keeps sessions keyed by a
 * session id string, each with a native handle, and decrypts buffers using the handle of the
 * requested session. Construction runs the DrmBase sequence, where initDrm marks the object
 * initialized and started before the session map, handler thread and native IDs are set up.
 * Session creation and destruction arrive as messages on that handler thread, while decryptBuffer
 * and updateSession are called directly. The native session and decrypt calls all run under the
 * instance lock, so they execute one at a time.
 */
package com.calbetra.drm.ali;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.text.TextUtils;

import com.calbetra.drm.base.DrmBase;
import com.calbetra.drm.irdeto.DrmHolder;
import com.calbetra.drm.irdeto.DrmSession;
import com.calbetra.drm.irdeto.EventListener;
import com.calbetra.m3u8Proxy.DebugFlags;
import com.calbetra.ottsdkwrapper.OttLog;

public class AliDrm extends DrmBase {
    /**
     * Set once by getInstance; volatile so the double-checked read outside the lock sees a fully
     * constructed object.
     */
    private static volatile AliDrm instance = null;

    @Override
    public DrmBase init(Context context){
        return initDrm(context);
    }

    /**
     * Declared before the static block below, so it is already set when that block logs; moving it
     * after the block would make those log calls see null.
     */
    private static String LOG_TAG = "alidrm_jni";

    public AliDrm(Context context){
        super(context);
    }

    /**
     * Only the first call's context is used; later calls return the existing instance and ignore
     * their argument. The lock is DrmHolder.class, shared with any other code that locks that
     * class. A null context on the first call makes the constructor throw from initDrm, leaving
     * instance null.
     */
    public static AliDrm getInstance(final Context context) {
        if (instance == null) {
            synchronized (DrmHolder.class) {
                if (instance == null) {
                    instance = new AliDrm(context);
                }
            }
        }
        return instance;
    }

    @Override
    protected void initIds() {
        OttLog.debug(LOG_TAG, "ChinaDrm initIDs {");
        if (DebugFlags.DEBUG) {
            OttLog.debug(LOG_TAG, "ChinaDrm context : " + (context == null ? "null" : context));
        }
        native_initIDs();
        OttLog.debug(LOG_TAG, "ChinaDrm initIDs }");
    }

    /**
     * The handler thread is started here, and every message that DrmBase sends runs on it in
     * order, so a create followed by a destroy for the same id is handled in that sequence.
     */
    @Override
    protected void initHandler() {
        HandlerThread handlerThread = new HandlerThread("ChinaDrmWrapper");
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                // Codes match those sent by DrmBase: 0 from requestStartup, 2 from
                // createSessionAsync, 3 from destroySessionAsync. Any other code, such as 4 from
                // postReleaseMessage, reaches no case and does nothing.
                switch (msg.what) {
                    case 0:
                        startup();
                        break;
                    case 2:
                        // A non-String obj becomes null, which createSession rejects as empty and
                        // returns null.
                        String url = msg.obj instanceof String ? (String) msg.obj : null;
                        createSession(url);
                        break;
                    case 3:
                        // An empty or null id here means all sessions: destroySessionAsync(null)
                        // sends an empty string, and destroySession with an empty id releases the
                        // whole map.
                        String sessionId = msg.obj instanceof String ? (String) msg.obj : null;
                        destroySession(sessionId);
                        break;
                }
            }
        };
    }

    /**
     * Returns 0 when the DRM is not started, the id is empty, src is null or empty, len is 0, or
     * no session is stored for the id. Otherwise it records the id as currentEcm and returns the
     * native result unchanged, so 0 is both the refusal value and a possible native result.
     */
    @Override
    public int decryptBuffer(String sessionId, final byte[] src, final int len, final int mode) {
        synchronized (this) {
            if (!isStarted) return 0;
            if (TextUtils.isEmpty(sessionId) || src == null || src.length == 0 || len == 0) return 0;

            DrmSession session = sessions == null ? null : sessions.get(sessionId);
            if (session != null) {
                currentEcm = sessionId;
                return native_decryptBuffer(src, len, session.getHandle(), mode);
            }
            return 0;
        }
    }

    /**
     * 更新session; only done once the DRM is started.
     *
     * @param sessionId ECM data identifying the session
     * @return the stored session, or null if there is none
     */
    @Override
    public DrmSession updateSession(String sessionId) {
        // The session is returned whether or not the DRM is started and whether or not the native
        // update succeeds. A native result of 0 is logged as success and anything else as failure,
        // so callers cannot tell the two apart from the return value.
        synchronized (this) {
            DrmSession session = sessions.get(sessionId);
            if (isStarted) {
                if(session != null){
                    // currentEcm follows the session last used, so a later destroyCurrentSession,
                    // or a createSession for another id, targets this one.
                    currentEcm = sessionId;
                }


                if (session != null && native_updateSession(sessionId, session.getHandle()) == 0) {
                    if (DebugFlags.DEBUG) {
                        OttLog.debug(LOG_TAG, "updateDrmSession() success with: ecmData = [" + sessionId + "] session : " + session.getHandle());
                    }

                } else if (session != null) {
                    if (DebugFlags.DEBUG) {
                        OttLog.debug(LOG_TAG, "updateDrmSession() failed with: ecmData = [" + sessionId + "] session : " + session.getHandle());
                    }
                }
            }
            return session;
        }
    }

    /**
     * 创建session; the current session is destroyed before a new native session is created.
     *
     * @param sessionId ECM data identifying the session
     */
    @Override
    protected DrmSession createSession(String sessionId) {
        // Runs on the handler thread through message 2. Example: for an existing session with a
        // nonzero handle, createIfNeed stays false, nothing is destroyed and that session is
        // returned. With no session, or one whose handle is 0, the current session is destroyed
        // and a new native session is created.
        if (TextUtils.isEmpty(sessionId)) {
            return null;
        }
        boolean createIfNeed = false;
        synchronized (this) {
            if (isStarted) {
                // The id is recorded as pending before the native call and removed only after
                // success, so a failed create leaves it in pendingEcms.
                pendingEcms.add(sessionId);
                DrmSession session = sessions.get(sessionId);
                if (session == null || session.getHandle() == 0) {
                    session = new DrmSession(sessionId);
                    createIfNeed = true;
                }
                if (createIfNeed) {
                    // Frees the previously used session before a new native one is made.
                    // currentEcm is not changed here, and when it is null or empty, as on the
                    // first create, this releases every stored session instead.
                    destroySession(currentEcm);
                }

                // A native result of 0 counts as success. Only then is the callback from
                // createSessionAsync run and cleared, on this thread while the lock is held and
                // before the session is put into sessions.
                if (createIfNeed && native_createSession(sessionId, session) == 0) {
                    if (createCallback != null) {
                        createCallback.run();
                        createCallback = null;
                    }
                    sessions.put(sessionId, session);
                    pendingEcms.remove(sessionId);

                    if (DebugFlags.DEBUG) {
                        OttLog.debug(LOG_TAG, "createDrmSession() success with: ecmData = [" + sessionId + "] session : " + session.getHandle());
                    }
                } else if (session != null) {
                    if (DebugFlags.DEBUG) {
                        OttLog.debug(LOG_TAG, "createDrmSession() alreay with: ecmData = [" + sessionId + "] session : " + session.getHandle());
                    }
                }
                return session;
            }
        }
        // Null only when the DRM is not started; an empty id already returned null above.
        return null;
    }

    /**
     * 删除session: the one for sessionId, or all sessions when sessionId is empty.
     *
     * @param sessionId ECM data identifying the session
     */
    @Override
    public void destroySession(String sessionId) {
        // Called directly or from message 3. The native destroy runs only for a nonzero handle,
        // but release() runs on each session found either way.
        synchronized (this) {
            if (TextUtils.isEmpty(sessionId)) {
                // release all sessions
                if (sessions != null) {
                    for (DrmSession drmSession : sessions.values()) {
                        if (drmSession != null) {
                            OttLog.debug(LOG_TAG, "chinaDestroySession begin ecm : " + drmSession.getEcmData());
                            if (drmSession.getHandle() != 0 && native_destroySession(drmSession.getHandle()) == 0) {
                                OttLog.debug(LOG_TAG, "chinaDestroySession success ecm is " + drmSession.getEcmData());
                            }
                            drmSession.release();
                        }
                    }
                    sessions.clear();
                }

            } else {
                // release one session
                DrmSession drmSession = sessions.get(sessionId);
                if (drmSession != null) {
                    OttLog.debug(LOG_TAG, "destroyDrmSessionAsync is " + drmSession.getEcmData());
                    if (drmSession.getHandle() != 0) {
                        native_destroySession(drmSession.getHandle());
                    }
                    drmSession.release();
                    sessions.remove(sessionId, drmSession);
                    sessions.remove(sessionId);
                }
            }
        }
    }

    /**
     * Initializes the DRM once with the given context and marks it started.
     *
     * @param context context to keep
     * @return this instance
     */
    public AliDrm initDrm(final Context context) {
        // Checked before the lock and the isInit test, so a null context throws even when the DRM
        // is already initialized.
        if (context == null) {
            throw new NullPointerException("context is null");
        }
        synchronized (this) {
            OttLog.debug(LOG_TAG, "initDrm : " + isInit);
            // Only the first call stores the context and listener; later calls keep the first
            // context and just return this. This first call runs from the DrmBase constructor,
            // before sessions and the handler are created, so nothing here may use them.
            if (!isInit) {
                this.context = context;
                // The listener only logs what it receives and changes no state.
                listener = new EventListener() {
                    @Override
                    public void onEvent(int type, String msg1, String msg2, String msg3) {
                        OttLog.debug(LOG_TAG, "onEvent() : type = [" + type + "], msg1 = [" + msg1 + "], msg2 = [" + msg2 + "], msg3 = [" + msg3 + "]");
                    }
                };
                isInit = true;
                // Started is set at once, so a later startup message finds isStarted true.
                isStarted = true;
            }
        }
        return this;
    }

    /**
     * Handles the startup message: marks the DRM started once it is initialized and has a context.
     */
    protected void startup() {
        // Sets isStarted only when the DRM is initialized, not yet started and has a context.
        // Because initDrm already sets isStarted, a requestStartup after construction returns
        // without change.
        synchronized (this) {
            if (DebugFlags.DEBUG) {
                OttLog.debug(LOG_TAG, "CMD_STARTUP start isStartUp : " + isStarted + " mIsInit : " + isInit);
            }
            if (!isInit) return;

            if (isStarted) return;

            if (context == null) {
                OttLog.debug(LOG_TAG, "failed to startup drm, context is null");
                return;
            }

            isStarted = true;

            if (DebugFlags.DEBUG) {
                OttLog.debug(LOG_TAG, "Succeed to startup drm.");
            }
        }
    }

    /**
     * Native entry points bound from the alidrm library. The Java callers above treat a result of
     * 0 as success, except for decryptBuffer, which passes its result back unchanged.
     */
    public native int native_updateSession(String aliDrmSessionId, long session);

    public native int native_decryptBuffer(byte[] src, int len, long session, int mode);

    public native int native_createSession(String aliDrmSessionId, DrmSession session);

    public native void native_initIDs();

    public native int native_destroySession(long session);

    static {//JNI持有类需要显式加载
        // A load failure is caught and only logged, so the class still initializes, but the first
        // native call, native_initIDs during construction, then throws UnsatisfiedLinkError.
        try {
            if (DebugFlags.DEBUG) {
                OttLog.error(LOG_TAG, "System.loadLibrary(\"alidrm\") start");
            }
            System.loadLibrary("alidrm");
            if (DebugFlags.DEBUG) {
                OttLog.error(LOG_TAG, "System.loadLibrary(\"alidrm\") end");
            }
        } catch (Throwable t) {
            OttLog.error(LOG_TAG, t.getMessage());
        }
    }
}
