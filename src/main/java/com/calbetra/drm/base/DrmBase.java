/*
 * Holds state and message plumbing shared by DRM wrappers: started and init flags, the context, a
 * session map keyed by id, pending ids and the current id. The constructor fixes the order: the
 * subclass init runs first, then the map and pending list are created, then initHandler and
 * initIds run. So init must not touch sessions, and every async method relies on initHandler
 * having set handler. The async methods post numbered messages that the subclass handler maps to
 * its own methods.
 */
package com.calbetra.drm.base;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.calbetra.drm.irdeto.DrmSession;
import com.calbetra.drm.irdeto.EventListener;
import com.calbetra.ottsdkwrapper.OttLog;

import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;

public abstract class DrmBase extends DrmRoot {
    private static String TAG = "DrmBase";
    protected Handler handler;
    protected EventListener listener;
    protected boolean isStarted, isInit;
    protected Context context;
    protected String currentEcm;
    //异步创建DrmSession的callback执行标志
    protected Runnable createCallback = null;

    //drm session 结构的集合
    protected ConcurrentHashMap<String, DrmSession> sessions;
    protected ArrayList<String> pendingEcms;

    protected DrmBase(Context context) {
        super();
        init(context);
        sessions = new ConcurrentHashMap();
        pendingEcms = new ArrayList<>();
        initHandler();
        initIds();
    }

    protected abstract void initIds();

    protected abstract void initHandler();
    
    /**
     * Looks only at sessions while the map exists, which the constructor ensures; pendingEcms is
     * checked only when sessions is null.
     */
    public boolean hasSession(String ecm){
        synchronized (this) {
            if(sessions != null){
                return sessions.get(ecm) != null;
            }
            else if(pendingEcms.contains(ecm)){
                return true;
            }
        }
        return false;
    }

    public void requestStartup() {
        handler.sendEmptyMessage(0);
    }

    // Creates the session on the handler thread; cb runs once the native session is created
    public void createSessionAsync(String url, Runnable cb) {
         if (TextUtils.isEmpty(url)) {
            OttLog.debug(TAG, "createSession is null ");
            return;
         }
        // Only one callback is kept, so a second call made before the first message is handled
        // replaces the first callback.
        createCallback = cb;
        Message msg = Message.obtain();
        msg.what = 2;
        msg.obj = url;
        handler.sendMessage(msg);
    }

    public abstract int decryptBuffer(String ecm, byte[] src, int len, int mode);

    public abstract DrmSession updateSession(String ecmData);

    public void postReleaseMessage() {
        handler.sendEmptyMessage(4);
    }

    public void destroyCurrentSession() {
        destroySessionAsync(currentEcm);
    }

    public void destroySessionAsync(String ecmData) {
        Message msg = Message.obtain();
        msg.what = 3;
        // Null becomes an empty string, which AliDrm.destroySession reads as releasing every
        // session, so destroyCurrentSession with no current id clears them all.
        msg.obj = ecmData == null ? "" : ecmData;
        handler.sendMessage(msg);
    }

    protected abstract DrmSession createSession(String url);

    public abstract void destroySession(String sessionId);

    protected abstract DrmBase init(Context context);
}
