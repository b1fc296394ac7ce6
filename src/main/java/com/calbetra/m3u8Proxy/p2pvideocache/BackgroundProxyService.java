/*
 * Runs a bound service that starts a P2P cache proxy in its own process, but only when the app's
 * main process is absent, and stops the proxy once the main process connects. onCreate does two
 * things: it schedules startIfNeeded to run 30 seconds later, and on a pool thread it renames the
 * process when it is not the main one. The Binder handles three transaction codes: hand over the
 * main process binder, pass location info, or reload configs. Start and stop share the static
 * started flag, which is guarded by the class lock, and the static mainProcessBinder. A death link
 * on that binder restarts the proxy when the main process dies.
 */
package com.calbetra.m3u8Proxy.p2pvideocache;

import android.app.ActivityManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;
import android.os.SystemClock;
import android.text.TextUtils;

import com.calbetra.m3u8Proxy.AppContext;
import com.calbetra.m3u8Proxy.P2pWrapper;
import com.calbetra.m3u8Proxy.SystemProperty;
import com.calbetra.ottsdkwrapper.CloudConfigWrapper;
import com.calbetra.ottsdkwrapper.OttLog;
import com.calbetra.p2p.OttP2PRemote;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class BackgroundProxyService extends Service{

    /**
     * Read once at class load; when the property is "1", the proxy starts regardless of the main
     * process and is never stopped on connect.
     */
    private static final boolean debugP2p = "1".equals(SystemProperty.getPropertyWithDefault("debug.p2p.accs", "0"));

    /**
     * Static, so every instance in this process shares it; it is set only by same-uid callers of
     * code 1 and cleared in onMainProcessDied.
     */
    private static IBinder mainProcessBinder = null;

    /**
     * True from a start attempt until the next stop; the start and stop tasks read and write it
     * only while holding the BackgroundProxyService class lock.
     */
    private static boolean started = false;

	@Override
    public void onCreate() {
        OttLog.debug("BackgroundProxyService", "onCreate()");
        super.onCreate();
        AppContext.context = getApplicationContext();
        // The Handler binds to the looper of the thread running onCreate, so startIfNeeded runs
        // there 30 seconds later, giving the main process time to bind and hand over its binder
        // first.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                startIfNeeded();
            }
        }, 30*1000);//delay 30 seconds
        P2PThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                int pid = android.os.Process.myPid();
                String myProcessName = BackgroundProxyService.this.getPackageName();
                ActivityManager manager = (ActivityManager) BackgroundProxyService.this.getSystemService(Context.ACTIVITY_SERVICE);
                // Stays empty if the list is null or no entry matches the pid, and that then
                // counts as "not the main process" below, so the rename is attempted.
                String processName = "";
                List<ActivityManager.RunningAppProcessInfo> list = manager.getRunningAppProcesses();
                if (list != null) {
                    for (ActivityManager.RunningAppProcessInfo info : list) {
                        if (info.pid == pid) {
                            processName = info.processName;
                            break;
                        }
                    }
                }
                // rename the process when not running as the main process
                if (!myProcessName.equals(processName)) {
                    try {
                        // setArgV0 is a hidden method reached by reflection; a missing method or a
                        // denied call is caught as Throwable and only logged.
                        Method method = android.os.Process.class.getDeclaredMethod("setArgV0", String.class);
                        method.setAccessible(true);
                        method.invoke(null, "yk_sht_" + pid);
                        OttLog.debug("BackgroundProxyService", "change name successfully");
                    } catch (Throwable t) {
                        OttLog.errorWithThrowable("BackgroundProxyService", "error change name", t);
                    }
                }
            }
        });
    }

    private Binder binder = new Binder() {

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply,
                int flags) throws RemoteException {
            // Each code first checks the interface token; enforceInterface throws
            // SecurityException on a mismatch, so the payload is read only from callers using this
            // token. Code 1 carries a strong binder, code 2 a string, and code 3 nothing.
            if (1 == code) {
                data.enforceInterface("com.shuttle.bgservice");
                IBinder b = data.readStrongBinder();
                onMainProcessConnected(b);
                reply.writeNoException();
                return true;
            } else if (2 == code) {
                data.enforceInterface("com.shuttle.bgservice");
                String locationInfo = data.readString();
                onLocationInfoReceived(locationInfo);
                reply.writeNoException();
                return true;
            } else if (3 == code) {
                data.enforceInterface("com.shuttle.bgservice");
                postConfigUpdate();
                reply.writeNoException();
                return true;
            }
            // Codes other than 1, 2 and 3 go to the default Binder handling.
            return super.onTransact(code, data, reply, flags);
        }
    };

    @Override
    public IBinder onBind(Intent arg0) {
        return binder;
    }

    private void onMainProcessConnected(IBinder main) {
        // Binder.getCallingUid is meaningful here because onTransact calls this method
        // synchronously on the incoming binder thread.
        int callingUid = Binder.getCallingUid();
        int callingPid = Binder.getCallingPid();
        int myuid = android.os.Process.myUid();
        OttLog.debug("BackgroundProxyService", "get calling uid=" + callingUid + "; pid=" + callingPid + "; myuid=" + myuid);
        // A caller with another uid is ignored without error: the binder is not stored, no death
        // link is made, and no stop is scheduled.
        if(callingUid == myuid){//can't set if call by other process
            mainProcessBinder = main;
            OttLog.debug("BackgroundProxyService", "onMainProcessConnected, main=" + mainProcessBinder);
            try{
                // linkToDeath throws if the binder is already dead; that is caught and logged, and
                // the stop below is still scheduled.
                mainProcessBinder.linkToDeath(new IBinder.DeathRecipient() {
                    @Override
                    public void binderDied() {
                        onMainProcessDied();
                    }
                }, 0);
            } catch (Throwable t) {
                OttLog.errorWithThrowable("BackgroundProxyService", "error linkToDeath", t);
            }

            P2PThreadPool.execute(new Runnable() {
                @Override
                public void run() {
                    if (debugP2p) {
                        OttLog.debug("BackgroundProxyService", "debuging background p2p, do not exit");
                        return;
                    }
                    // Clearing started under the class lock lets a later startBackgroundProxy run
                    // again once the main process dies.
                    synchronized (BackgroundProxyService.class) {
                    if (started == false) {
                        OttLog.debug("BackgroundProxyService", "background proxy is already stopped");
                        return;
                    }
                    started = false;
                    P2pCacheScheduler.getInstance().stopTimers();
                    }
                }
            });
        }
    }

    private void onLocationInfoReceived(String locationInfo) {
        OttLog.debug("BackgroundProxyService", "onLocationInfoReceived=" + locationInfo);
        OttP2PRemote.getInstance().setLocationInfo(locationInfo);
    }

    /**
     * Called from the death notification on a binder thread; clearing the binder first keeps the
     * alive check in the start task from skipping the start.
     */
    private void onMainProcessDied() {
        OttLog.debug("BackgroundProxyService", "onMainProcessDied");
        mainProcessBinder = null;
        startBackgroundProxy();
    }

    /**
     * Decision order: if the main binder is alive (non-debug), return; if this process is itself
     * the main process, return; if a main process exists but has not sent its binder (non-debug),
     * return; otherwise start. For example, with no process named after the package, the loop
     * finds nothing and the proxy starts.
     */
    private void startIfNeeded() {
        if(!debugP2p && mainProcessBinder!=null&&mainProcessBinder.isBinderAlive()){
            //main已启动
            OttLog.debug("BackgroundProxyService", "main process existed");
            return;
        }
        String myProcessName = BackgroundProxyService.this.getPackageName();
        int pid = android.os.Process.myPid();
        ActivityManager manager = (ActivityManager) BackgroundProxyService.this.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> list = manager.getRunningAppProcesses();
        if (list != null) {
            for (ActivityManager.RunningAppProcessInfo info : list) {
                // An entry whose name equals the package name is the main process; the first such
                // entry decides the outcome.
                if (myProcessName.equals(info.processName)) {
                    if (pid == info.pid) {
                        OttLog.debug("BackgroundProxyService", "skip initialization in main process");
                        return;
                    }
                    if (!debugP2p) {
                        OttLog.debug("BackgroundProxyService", "main process existed, but not set binder");
                        return;
                    }
                }
            }
        }
        // Debug and non-debug both end in a start here; they differ only in the log line.
        if (debugP2p) {
            OttLog.debug("BackgroundProxyService", "debuging background p2p, always start backgroud p2p");
            startBackgroundProxy();
            return;
        }
        OttLog.debug("BackgroundProxyService", "main process is not existed. background is started by other process");
        startBackgroundProxy();
    }

    private void startBackgroundProxy() {
        // The task runs 10 seconds later and rechecks both started and the binder, because either
        // may have changed during the delay. started is set to true before the init steps, so an
        // exception later in the try block is swallowed and the proxy still counts as started.
        P2PThreadPool.schedule(new Callable() {
            @Override
            public Object call() throws Exception {
                synchronized (BackgroundProxyService.class) {
                try {
                    if (started) {
                        OttLog.debug("BackgroundProxyService", "background proxy is already started");
                        return null;
                    }
                    if (!debugP2p) {
                        if (mainProcessBinder != null && mainProcessBinder.isBinderAlive()) {
                            OttLog.debug("BackgroundProxyService", "main process started again");
                            return null;
                        }
                    }
                    started = true;
                    initOttPlayer();
                    updateConfigs();
                    OttLog.debug("BackgroundProxyService", "start background service successfully");
                    // p2p init
                    if (TextUtils.isEmpty(OttP2PRemote.getInstance().getLocationInfo()) && locationFetcher == null) {
                        locationFetcher = new LocationFetcher();
                        P2PThreadPool.schedule(locationFetcher, 5, TimeUnit.SECONDS);
                    }
                    P2pCacheScheduler.getInstance().startUpCache();
                } catch (Throwable t) {
                }
                }
                return null;
            }
        }, 10, TimeUnit.SECONDS);
    }

    /**
     * Loads the player class by name and calls its static initContext(Context); a missing class or
     * method is only logged.
     */
    private void initOttPlayer() {
        try {
            Class cl = Class.forName("com.yunos.tv.player.OTTPlayer");
            Method method = cl.getDeclaredMethod("initContext", Context.class);
            method.invoke(null, getApplicationContext());
            OttLog.debug("BackgroundProxyService", "init ottplayer successfully");
        } catch (Throwable t) {
            OttLog.errorWithThrowable("BackgroundProxyService", "error init ottplayer", t);
        }
    }

    /**
     * Runs the reload on the pool so the code 3 transaction returns without waiting for it.
     */
    private void postConfigUpdate() {
        P2PThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                updateConfigs();
            }
        });
    }

    /**
     * Reads a JSON object string and maps each top-level key to optString of its value, so
     * {"a":1,"b":"x"} becomes {a="1", b="x"}, and a nested object becomes its JSON text. A missing
     * or empty string still applies an empty map. A parse error is logged and nothing is applied.
     */
    private void updateConfigs() {
        HashMap<String, String> cfgs = new HashMap<String, String>();
        long now = SystemClock.elapsedRealtime();
        // Mode 0 is MODE_PRIVATE.
        SharedPreferences preferences = getSharedPreferences("orange_key_video_data_params", 0);
        if (preferences == null) {
            return;
        }
        try {
            String jsonString = preferences.getString("orange_key_video_data_values", "");
            if (!TextUtils.isEmpty(jsonString)) {
                JSONObject jsonObject = new JSONObject(jsonString);
                Iterator<String> iterator = jsonObject.keys();
                while (iterator.hasNext()) {
                    String key = iterator.next().toString();
                    String value = jsonObject.optString(key);
                    cfgs.put(key, value);
                }
            }
            CloudConfigWrapper.applyParams(cfgs);
            P2pWrapper.getInstance().setConfigs2(cfgs);
            OttLog.debug("BackgroundProxyService", "updateConfigs : " + cfgs + " cost time : " + (SystemClock.elapsedRealtime() - now));
        } catch (Throwable t) {
            OttLog.errorWithThrowable("BackgroundProxyService", "error updateConfigs", t);
        }
    }

    /**
     * Also serves as the scheduled task for its own retries; once non-null, it stops
     * startBackgroundProxy from scheduling another fetcher.
     */
    LocationFetcher locationFetcher = null;

    private class LocationFetcher implements Callable {
        @Override
        public Object call() throws Exception {
            // The first run is 5 seconds after the start. While the result is empty, the fetcher
            // reschedules itself every 10 seconds with no retry limit; the first non-empty value
            // is stored in OttP2PRemote and ends the polling.
            String info = LocationInfoManager.getLocationInfo();
            OttLog.debug("BackgroundProxyService", "location info=" + info);
            if (TextUtils.isEmpty(info)) {
                P2PThreadPool.schedule(locationFetcher, 10, TimeUnit.SECONDS);
                return null;
            }
            OttP2PRemote.getInstance().setLocationInfo(info);
            return null;
        }
    }

}
