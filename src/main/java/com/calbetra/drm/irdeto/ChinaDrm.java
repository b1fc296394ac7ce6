/*
 * Bridges a native DRM library to Java: a lazily created singleton loads the native libraries,
 * prepares device data in initDrm, and then drives startup, session creation, decryption and
 * shutdown through native calls. Startup, forced quit, session creation, session destruction and
 * shutdown run as integer-coded messages on a dedicated handler thread, while updateSession,
 * hasSession and decryptBuffer are called directly. Sessions are keyed by their ECM string: a
 * successfully created session becomes mainSession when none is set, and otherwise goes into the
 * inherited sessions map. Each method that reads or changes the sessions does so while holding the
 * instance lock, and no session is created until startupDrm has set isStarted.
 */
package com.calbetra.drm.irdeto;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.text.TextUtils;

import com.calbetra.drm.base.DrmBase;
import com.calbetra.drm.irdeto.core.SharedInstance;
import com.calbetra.drm.irdeto.util.AssetCopier;
import com.calbetra.m3u8Proxy.DebugFlags;
import com.calbetra.ottsdkwrapper.CloudConfigWrapper;
import com.calbetra.ottsdkwrapper.OttLog;

import dalvik.system.BaseDexClassLoader;

public class ChinaDrm extends DrmBase {
    private static String TAG2 = "ChinaDrm";

    /**
     * Despite its name, this holds the path returned by AssetCopier.getDataDirPath; it is the
     * asset copy target and is passed to native_startup as its output path.
     */
    private String deviceId;
    private EventListener eventListener;

    private DeviceInfo deviceInfo;
    private SharedInstance drmHelper;
    private DrmHolder holder;
    /**
     * Path of the native library handed to native_startup; it falls back to the bare file name
     * when the class loader cannot resolve it.
     */
    private String libPath = null;

    /**
     * The first session created while none is set; it is kept outside the sessions map and skipped
     * by destroySession, so every lookup checks the map first and then compares this session's
     * ECM.
     */
    protected DrmSession mainSession = null;

    static {
        // Both native libraries are loaded once, when the class loads; a failure is only logged,
        // so the class still loads and the first native call would then throw
        // UnsatisfiedLinkError.
        try {
            System.loadLibrary("irdetodrm_jni");
        } catch (Throwable e) {
            OttLog.error(TAG2, e.getMessage());
        }

        try {
            System.loadLibrary("irdetodrm");
        } catch (Throwable e) {
            OttLog.error(TAG2, e.getMessage());
        }
    }

    /**
     * Set by getInstance and cleared by postReleaseMessage, so the next getInstance builds a fresh
     * object.
     */
    private static volatile ChinaDrm sInstance = null;

    @Override
    public DrmBase init(Context context) {
        return initDrm(context);
    }

    ChinaDrm(Context context) {
        super(context);
        this.holder = DrmHolder.getInstance();
        // The app class loader on Android is normally a BaseDexClassLoader, whose findLibrary
        // returns the absolute path of the bundled library, or null when it is not found.
        ClassLoader clsLoader = getClass().getClassLoader();
        if (clsLoader instanceof BaseDexClassLoader) {
            BaseDexClassLoader cl = (BaseDexClassLoader) clsLoader;
            libPath = cl.findLibrary("irdetodrm");
        }
        if (TextUtils.isEmpty(libPath)) {
            libPath = "libirdetodrm.so";
        }
        OttLog.debug(TAG2, "libDrmPath : " + libPath);
    }

    /**
     * 获取Lazy单例
     *
     * @param context 上下文
     * @return ChinaDrm 实例
     */
    public static ChinaDrm getInstance(Context context) {
        // Double-checked lazy creation: the context of the first call goes to the constructor, and
        // later calls ignore their argument.
        if (sInstance == null) {
            synchronized (DrmHolder.class) {
                if (sInstance == null) {
                    sInstance = new ChinaDrm(context);
                }
            }
        }
        return sInstance;
    }

    @Override
    protected void initIds() {
        OttLog.debug(TAG2, "ChinaDrm initIDs {");
        if (DebugFlags.debug)
            OttLog.debug(TAG2, "ChinaDrm context : " + (context == null ? "null" : context));
        native_initIDs();
        OttLog.debug(TAG2, "ChinaDrm initIDs }");
    }

    /**
     * 初始化对象
     *
     * @param context 上下文
     * @return 当前对象
     */
    public ChinaDrm initDrm(Context context) {
        // Setup runs only once; isInit is checked under the instance lock, so repeated calls
        // return the same object without recopying assets or replacing the context.
        if (context == null) throw new NullPointerException("context is null");
        synchronized (this) {
            OttLog.debug(TAG2, "initDrm : " + isInit);
            if (!isInit) {
                this.context = context;
                this.eventListener = new EventListener() {
                    @Override
                    public void onEvent(int event, String msg1, String msg2, String msg3) {
                        OttLog.debug(TAG2, "onEvent() : type = [" + event + "], msg1 = [" + msg1 + "], msg2 = [" + msg2 + "], msg3 = [" + msg3 + "]");
                    }
                };
                this.deviceId = AssetCopier.getDataDirPath(context);
                // The copy must finish before startupDrm, which passes this same path to
                // native_startup.
                AssetCopier.copyAssetDir(context, deviceId);
                this.deviceInfo = DeviceInfo.create(context);
                this.drmHelper = SharedInstance.getInstance();
                // Setting isInit last means startupDrm proceeds only after deviceId and deviceInfo
                // are filled.
                isInit = true;
            }
            return this;
        }
    }

    @Override
    protected void initHandler() {
        // All command messages are handled one at a time on this single background thread, so a
        // queued startup finishes before any later create or destroy message runs.
        HandlerThread wrapperThread = new HandlerThread("ChinaDrmWrapper");
        wrapperThread.start();
        handler = new Handler(wrapperThread.getLooper()) {

            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                String ecm;
                // Codes are 0 startup, 1 forced quit, 2 create session, 3 destroy session and 4
                // shutdown; for codes 2 and 3, an obj that is not a String becomes null.
                switch (msg.what) {
                    case 0:
                        startupDrm();
                        break;
                    case 2:
                        ecm = msg.obj instanceof String ? (String) msg.obj : null;
                        createSession(ecm);
                        break;
                    case 3:
                        ecm = msg.obj instanceof String ? (String) msg.obj : null;
                        destroySession(ecm);
                        break;
                    case 1:
                        forceQuit();
                        break;
                    case 4:
                        shutdownDrm();
                        break;
                    default:
                        break;
                }
            }
        };
    }

    @Override
    public void destroySession(String ecmData) {
        synchronized (this) {
            // An empty or null ECM tears down every session in the map and then clears it. For
            // example, destroySessionAsync(null) sends an empty string that arrives here.
            // mainSession is skipped in both branches.
            if (TextUtils.isEmpty(ecmData)) {
                if (sessions != null) {
                    for (DrmSession son : sessions.values()) {
                        if (son != null && mainSession != son) {
                            OttLog.debug(TAG2, "chinaDestroySession begin ecm : " + son.getEcmData());
                            // The native call is made only for a nonzero handle, and release runs
                            // whatever it returns, so the Java object is always reset.
                            if (son.getHandle() != 0 && native_destroySession(son.getHandle()) == 0) {
                                OttLog.debug(TAG2, "chinaDestroySession success ecm is " + son.getEcmData());
                            }
                            son.release();
                        }
                    }
                    sessions.clear();
                }
            } else {
                // Only the map entry for this ECM is removed; for the ECM of mainSession the
                // lookup normally returns null, so nothing happens.
                DrmSession son = sessions.get(ecmData);
                if (son != null && mainSession != son) {
                    OttLog.debug(TAG2, "destroyDrmSessionAsync is " + son.getEcmData());
                    if (son.getHandle() != 0)
                        native_destroySession(son.getHandle());
                    son.release();
                    sessions.remove(ecmData, son);
                    sessions.remove(ecmData);
                }
            }
        }
    }

    @Override
    protected DrmSession createSession(String ecmData) {
        DrmSession son = null;
        if (!TextUtils.isEmpty(ecmData)) {
            boolean newSession = false;
            synchronized (this) {
                // Before startup, the ECM is not recorded as pending and the method returns null.
                if (isStarted) {
                    // The ECM is marked pending first, so hasSession reports it while creation is
                    // in progress. It is removed when a live session is reused or native creation
                    // succeeds, and it stays pending if creation fails.
                    pendingEcms.add(ecmData);
                    son = sessions.get(ecmData);
                    if (son == null && mainSession != null) {
                        String sessionEcm = mainSession.getEcmData();
                        if (!TextUtils.isEmpty(sessionEcm) && sessionEcm.equals(ecmData)) {
                            son = mainSession;
                        }
                    }
                    // A session found with handle 0 has no live native session, so it is dropped
                    // (from the map, or by clearing mainSession) and a new one is built below.
                    if (son != null && son.getHandle() == 0) {
                        destroySession(ecmData);
                        if (son == mainSession) {
                            mainSession = null;
                        }
                        son = null;
                    }
                    if (son == null || son.getHandle() == 0) {
                        newSession = true;
                        son = new DrmSession(ecmData);
                    }
                    // Reusing a live session returns it without any native call.
                    if (!newSession) {
                        pendingEcms.remove(ecmData);
                    }
                    // Before a new session is created, the one last used for update or decryption
                    // is destroyed unless it belongs to mainSession. Example: with main A and
                    // currentEcm B, a new ECM C destroys B first; if currentEcm were A, nothing
                    // would be destroyed.
                    if (newSession && mainSession != null && mainSession.getEcmData() != null && currentEcm != null && !currentEcm.equals(mainSession.getEcmData())) {
                        destroySession(currentEcm);
                    }
                    OttLog.debug(TAG2, "createDrmSession() with: ecmData = [" + ecmData + "]"
                            + " session : " + son);
                    // A native result of 0 means success; the one-shot createCallback then runs
                    // and is cleared. On failure, the new session is still returned but is stored
                    // nowhere.
                    if (newSession && native_createSession(ecmData, son) == 0) {
                        if (createCallback != null) {
                            createCallback.run();
                            createCallback = null;
                        }
                        // Example: a first ECM A succeeds and becomes mainSession; a later ECM B
                        // is stored in sessions under key B.
                        if (mainSession == null) {
                            mainSession = son;
                        } else {
                            sessions.put(ecmData, son);
                        }
                        pendingEcms.remove(ecmData);
                        OttLog.debug(TAG2, "createDrmSession() success");
                    }
                }
            }
        }
        return son;
    }

    @Override
    public boolean hasSession(String ecmData) {
        // A session counts as present if it is in the map, is mainSession by ECM, or is still
        // pending creation, so a failed create keeps reporting true.
        synchronized (this) {
            boolean existSes = true;
            if ((sessions == null) || (sessions.get(ecmData) == null)) {
                existSes = false;
            }
            if (!existSes && mainSession != null) {
                String sessionEcm = mainSession.getEcmData();
                if (!TextUtils.isEmpty(sessionEcm) && sessionEcm.equals(ecmData)) {
                    existSes = true;
                }
            }
            if (!existSes && pendingEcms.contains(ecmData)) {
                existSes = true;
            }
            return existSes;
        }
    }

    @Override
    public DrmSession updateSession(String ecmData) {
        synchronized (this) {
            // currentEcm changes only when a session is found and the DRM is started; before
            // startup, the found session is still returned, but without a native call.
            DrmSession son = sessions.get(ecmData);
            if (son == null && mainSession != null) {
                String sessionEcm = mainSession.getEcmData();
                if (!TextUtils.isEmpty(sessionEcm) && sessionEcm.equals(ecmData)) {
                    son = mainSession;
                }
            }
            if (isStarted) {
                if (son != null)
                    currentEcm = ecmData;
                OttLog.debug(TAG2, "updateDrmSession() with: ecmData = [" + ecmData + "]"
                        + " session : " + son);
                if (son != null && native_updateSession(ecmData, son.getHandle()) == 0) {
                    OttLog.debug(TAG2, "updateDrmSession() success");
                }
            }
            return son;
        }
    }

    /**
     * Runs for message 4; isStarted is cleared whatever native_shutdown returns, so create and
     * decrypt calls are refused until another startup.
     */
    private void shutdownDrm() {
        synchronized (this) {
            OttLog.debug(TAG2, "CMD_QUIT start");
            int res = native_shutdown();
            if (res == 0)
                OttLog.debug(TAG2, "Succeed to shutDown drm.");
            else
                OttLog.debug(TAG2, "Failed to shutDown drm.");
            isStarted = false;
            OttLog.debug(TAG2, "shutDown result : " + res);
        }
    }

    /**
     * Runs for message 1; like shutdownDrm, it clears isStarted regardless of the native result.
     */
    private void forceQuit() {
        synchronized (this) {
            OttLog.debug(TAG2, "CMD_QUIT start");
            int res = native_setForceQuit();
            if (res == 0)
                OttLog.debug(TAG2, "Succeed to quit drm.");
            else
                OttLog.debug(TAG2, "Failed to quit drm.");
            isStarted = false;
            OttLog.debug(TAG2, "shutDown result : " + res);
        }
    }

    /**
     * Does nothing unless initDrm has completed and the DRM is not already running. A 0 from
     * native_startup marks it started; any other value leaves it stopped, so a later request can
     * try again.
     */
    void startupDrm() {
        synchronized (this) {
            OttLog.debug(TAG2, "CMD_STARTUP start isStartUp : " + isStarted + " mIsInit : " + isInit);
            if (isInit && !isStarted) {
                if (context == null) {
                    OttLog.debug(TAG2, "failed to startup drm, context is null");
                    return;
                }
                if (deviceInfo == null) {
                    OttLog.debug(TAG2, "failed to startup drm, deviceInfo is null");
                    return;
                }
                // The cloud setting irdeto_root_check decides the last native argument; its
                // default is 0 on Android 7.0 (API 24) and newer, and 1 on older versions.
                boolean rootCheck = CloudConfigWrapper.getBoolean("irdeto_root_check", Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? 0 : 1);
                String libPath2 = libPath;
                if (TextUtils.isEmpty(libPath2)) {
                    libPath2 = "libirdetodrm.so";
                }
                int res = native_startup(libPath2, deviceId, deviceInfo.toJsonString(),
                        context.getApplicationContext(), rootCheck ? 1 : 0);
                if (res == 0) {
                    isStarted = true;
                    OttLog.debug(TAG2, "Succeed to startup drm.");
                } else {
                    OttLog.debug(TAG2, "Failed to startup drm.");
                    isStarted = false;
                }
                OttLog.debug(TAG2, "startup result : " + res);
            }
        }
    }

    @Override
    public void requestStartup() {
        // Startup is asynchronous: isStarted becomes true only after the handler thread has run
        // message 0, so a createSession or decryptBuffer called right after this may still see it
        // false.
        handler.sendEmptyMessage(0);
    }

    @Override
    public void postReleaseMessage() {
        // The singleton reference is dropped right away, before the queued shutdown runs, so the
        // next getInstance builds a new object.
        handler.sendEmptyMessage(4);
        if (sInstance != null)
            sInstance = null;
    }

    @Override
    public int decryptBuffer(String ecm, byte[] buf, int len, int ctr) {
        // Returns 0 when the DRM is not started, when the ECM or buffer is empty, or when no
        // session matches; otherwise it returns the result of native_decryptBuffer.
        if (isStarted) {
            if (TextUtils.isEmpty(ecm)) {
                OttLog.debug(TAG2, "decryptBuffer ecmData is null fail ");
                return 0;
            }
            if (buf == null || buf.length == 0 || len == 0) {
                OttLog.debug(TAG2, "decryptBuffer buffer is empty");
                return 0;
            }
            synchronized (this) {
                DrmSession son = null;
                if (sessions != null)
                    son = sessions.get(ecm);
                if (son == null && mainSession != null) {
                    String sessionEcm = mainSession.getEcmData();
                    if (!TextUtils.isEmpty(sessionEcm) && sessionEcm.equals(ecm)) {
                        son = mainSession;
                    }
                }
                if (son != null) {
                    // Records the session in use; destroyCurrentSession and createSession act on
                    // this value.
                    currentEcm = ecm;
                    return native_decryptBuffer(buf, len, son.getHandle(), ctr);
                }
            }
        }
        return 0;
    }

    @Override
    public void destroyCurrentSession() {
        // A null currentEcm becomes an empty string in destroySessionAsync, so it destroys every
        // session in the map.
        destroySessionAsync(currentEcm);
    }

    @Override
    public void destroySessionAsync(String ecmData) {
        Message msg = Message.obtain();
        msg.what = 3;
        // Mapping null to an empty string still reaches the destroy-all branch of destroySession.
        msg.obj = ecmData == null ? "" : ecmData;
        handler.sendMessage(msg);
    }

    public native void native_initIDs();

    public native int native_startup(String lib_path, String outPath, String device_info, Context context, int is_pre);

    public native int native_createSession(String ecm, DrmSession session);

    public native int native_updateSession(String ecm, long session);

    public native int native_decryptBuffer(byte[] buf, int len, long session, int ctr);

    public native int native_destroySession(long session);

    public native int native_setForceQuit();

    public native String native_queryinfo(String msg);

    public native int native_acquireLicenseByUrl(String url, String contentId);

    public native int native_acquireLicense(String keyId, String nonce);

    public native int native_shutdown();
}
