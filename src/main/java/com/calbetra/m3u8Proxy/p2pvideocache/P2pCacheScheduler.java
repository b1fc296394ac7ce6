/*
 * Drives the life cycle of a P2P video cache through one main-looper Handler and four message
 * codes. startTimer clears the cache on a pool thread and posts a start-up message after a
 * configurable number of minutes. Start-up re-registers broadcast receivers, checks the force-stop
 * flag, an installed-package check, config and region, and posts the first cache run. A separate
 * start-up task loads local playlists and may begin hourly polling. Each cache run starts the
 * cache manager and reposts itself. Any failed check unregisters the receiver and drops every
 * pending message, and screen and dream broadcasts can stop the engines and restart the sequence.
 */
package com.calbetra.m3u8Proxy.p2pvideocache;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.calbetra.m3u8Proxy.AppContext;
import com.calbetra.m3u8Proxy.DebugFlags;
import com.calbetra.m3u8Proxy.ErrorCode;
import com.calbetra.m3u8Proxy.ProxyP2pUtil;
import com.calbetra.m3u8Proxy.SystemProperty;
import com.calbetra.m3u8Proxy.PUtils.CommonUtils;
import com.calbetra.m3u8Proxy.PUtils.NetworkStateUtils;
import com.calbetra.ottsdkwrapper.CloudConfigWrapper;
import com.calbetra.ottsdkwrapper.OttLog;

import java.io.File;
import java.util.HashMap;
import java.util.Random;

/**
 * Schedules start-up, polling and restart of the P2P cache.
 */
public class P2pCacheScheduler {

    private static final String TAG = "pp2pcache_P2PFetchTimer";

    /**
     * Minutes between hourly publish polls, written by schedulePolling and reused by
     * onPollingMessage to repost the same interval; the initial 0 keeps onPollingMessage from
     * reposting until schedulePolling has run once.
     */
    private int mPollingTimerMinutes = 0;
    /**
     * Application context from init, or the global one filled in lazily by ensureContext; used for
     * cache directory lookups and for unregistering the receiver.
     */
    private Context mContext;

    // shut down broadcast.
    private IntentFilter mRegisterFilter = new IntentFilter(Intent.ACTION_SHUTDOWN);
    /**
     * Guards startTimer so the start sequence is queued once; only stopTimers sets it back to
     * false, which lets a later startTimer call run again.
     */
    private boolean mTimerIsStart = false;
    /**
     * The live receiver, replaced on each registration and set to null after a successful
     * unregister, so a second unregister is a no-op.
     */
    private BroadcastReceiver mActionReceiver = null;

    /**
     * Holder idiom: the instance is built when getInstance first touches this class, and JVM class
     * initialization makes that creation happen once even across threads.
     */
    private static class SingletonHolder {
        private static P2pCacheScheduler instance = new P2pCacheScheduler();
    }

    public static P2pCacheScheduler getInstance() {
        return P2pCacheScheduler.SingletonHolder.instance;
    }

    public void init(Context context) {
        // Keeping the application context stops the singleton from holding an Activity; a null
        // argument falls back to AppContext.context, which ensureContext retries later if it is
        // still null.
        mContext = (context != null ? context.getApplicationContext() : AppContext.context);
    }

    public void startTimer() {
        // 如果没有联网 ,则不启动缓存
        if(!NetworkStateUtils.isP2PNetEnabled()){
            OttLog.debug(TAG, " startTimer no network");
            return;
        }

        if(!mTimerIsStart){
            mTimerIsStart = true;
            // Cache clearing and scheduling run on a pool thread; clearAllCache(false) completes
            // before the start-up delay is posted, so start-up never sees old cache contents from
            // this run.
            P2PThreadPool.execute(new Runnable() {
                @Override
                public void run() {
                    P2PCacheUtils.clearAllCache(false);
                    scheduleStartupDelay();
                }
            });
        }
    }

    /**
     * 确保context不为空,如果为空使用全局Context.
     */
    private boolean ensureContext() {
        if (mContext == null) {
            mContext = AppContext.context;
        }
        // False only when both the stored and global contexts are null; every caller treats that
        // as a failed start and tears down.
        return mContext != null;
    }

    private void runStart() {
        // Receivers are registered before the checks so broadcasts are heard once started; if
        // startCacheByType fails, its finally block unregisters them again.
        OttLog.debug(TAG, "runStartAB");
        // 注册广播监听
        registerShutdownReceiver();
        startCacheByType();
    }

    private void startCacheByType() {
        // Stays false on every early return and on any exception; the finally block reads it, so
        // only an enabled, in-region config keeps the receiver and pending timers alive.
        boolean isStart = false;
        try {
            if (!ensureContext()) {
                OttLog.error(TAG, "runStartA mContext is null,clear.");
                isStart = false;
                return;
            }

            // Yingshi force stop flag.
            if (P2PCacheUtils.isCacheForceStopped()) {
                OttLog.error(TAG, "runStartA isForceStop, true.");
                isStart = false;
                return;
            }

            // check cibn package. Yingshi exist, no cache.
            if (P2PCacheUtils.isYingshiInstalled()) {
                OttLog.error(TAG, "runStartA cibn package, yingshi is Exist, no cache.");
                isStart = false;
                return;
            }

            // Config is reloaded before the switches are read so they reflect the latest values.
            ProxyP2pUtil.loadConfig(false);
            boolean pp2pCacheIsEnable = ProxyP2pUtil.isPp2pCacheEnabled();
            boolean isRegion = ProxyP2pUtil.isRegion();

            OttLog.debug(TAG, "runStartA pp2pCacheIsEnable : " + pp2pCacheIsEnable + " ,isRegion : "+isRegion);
            HashMap<String, String> dataMap = new HashMap<String, String>();
            StringBuilder sbStartInfo = new StringBuilder();
            // Reported value: 1 when a cache run was scheduled, 0 when disabled or out of region;
            // the catch block reports 2.
            int startType = 0;
            if (pp2pCacheIsEnable) {
                if (isRegion) {
                    isStart = true;
                    startType = 1;
                    // start cache after one minute.
                    if (mTimerHandler != null) {
                        OttLog.debug(TAG, "runStartA hour  : ");
                        // Dropping any pending cache run first keeps exactly one queued when
                        // start-up repeats after screen or dream events.
                        mTimerHandler.removeMessages(EVENT_START_CACHE);
                        // Cache start is first attempted one minute after a successful check
                        // (the start delay setting, in seconds). Later runs are scheduled by
                        // onStartCacheMessage itself.
                        mTimerHandler.sendEmptyMessageDelayed(EVENT_START_CACHE, startCacheDelaySeconds() * 1000L);
                    }
                } else {
                    // 非地域，不启动.
                    isStart = false;
                    startType = 0;
                }
            } else {
                isStart = false;
                startType = 0;
            }

            // yes or no start .
            sbStartInfo.append("startType:").append(startType);
            // Event 99850 carries the check time in epoch milliseconds and the startType, e.g.
            // "startType:1".
            dataMap.put("pp2p_cache_alarm_start_time", String.valueOf(System.currentTimeMillis()));
            dataMap.put("pp2p_cache_start_info", sbStartInfo.toString());
            ProxyP2pUtil.reportEvent(ErrorCode.PROXY_TS_CACHE_DOWNLOAD, "99850", dataMap);
        } catch (Exception e) {
            e.printStackTrace();
            isStart = false;

            HashMap<String, String> dataMap = new HashMap<String, String>();
            StringBuilder sbStartInfo = new StringBuilder();
            // Exception text and type are appended with no separator, e.g. a message "boom" gives
            // "exception:boomstartType:2".
            sbStartInfo.append("exception:").append(e.getMessage());
            sbStartInfo.append("startType:").append(2);
            dataMap.put("pp2p_cache_alarm_start_time", String.valueOf(System.currentTimeMillis()));
            dataMap.put("pp2p_cache_start_info", sbStartInfo.toString());
            ProxyP2pUtil.reportEvent(ErrorCode.PROXY_TS_CACHE_DOWNLOAD, "99863", dataMap);
        } finally {
            // Runs after the early returns as well; stopTimers removes every pending message,
            // including polling and start-up from earlier runs, and resets mTimerIsStart.
            if (!isStart) {
                unregisterShutdownReceiver();
                stopTimers();
            }
        }
    }

    /****************************************
     * Shut down broadcast action.
     ****************************************/
    private void registerShutdownReceiver() {
        try {
            if (DebugFlags.verboseLog) {
                OttLog.debug(TAG, "registerShutDownBroadCastReceiver enter");
            }
            // Unregistering the previous receiver first leaves one live receiver per registration;
            // otherwise each start-up would add another receiver that also calls
            // handleIntentAction.
            unregisterShutdownReceiver();
            mActionReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // Registered without a Handler, so onReceive runs on the main thread;
                    // handleIntentAction only stops engines or posts work, and heavy start-up goes
                    // to the pool.
                    if (intent != null) {
                        OttLog.debug(TAG, "registerShutDownBroadCastReceiver intent : " + intent.getAction());
                        handleIntentAction(intent);
                    }
                }
            };

            // With no global context nothing is registered, yet mActionReceiver is already set and
            // unregister will still try to remove it.
            if (AppContext.context != null) {
                // 广播注册
                // Package broadcasts carry a package: data URI, so they need their own filter.
                IntentFilter packageFilter = new IntentFilter();
                packageFilter.addAction(Intent.ACTION_PACKAGE_REPLACED);
                packageFilter.addAction(Intent.ACTION_PACKAGE_REMOVED);
                packageFilter.addDataScheme("package");
                // The same receiver object is registered twice, once with this data-scheme filter
                // and once with the plain action filter below.
                AppContext.context.registerReceiver(mActionReceiver, packageFilter);

                // dream action
                mRegisterFilter.addAction(Intent.ACTION_DREAMING_STARTED);
                mRegisterFilter.addAction(Intent.ACTION_DREAMING_STOPPED);

                // screen on/off
                mRegisterFilter.addAction(Intent.ACTION_SCREEN_ON);
                mRegisterFilter.addAction(Intent.ACTION_SCREEN_OFF);

                AppContext.context.registerReceiver(mActionReceiver, mRegisterFilter);
            }
        } catch (Throwable e) {
            e.printStackTrace();
            OttLog.error(TAG, "registerShutDownBroadCastReceiver Exception : " + e.getMessage());
        }
    }


    /**
     * Message codes for mTimerHandler; handleMessage maps each one to a handler method.
     */
    private static final int EVENT_STARTUP = 1;
    private static final int EVENT_POLLING = 2;
    // start cache and reschedule.
    private static final int EVENT_START_CACHE = 3;
    // restart after screen on or dream start.
    private static final int EVENT_START_UP_AFTER = 4;

    private void scheduleStartupDelay() {
        try {
            if (mTimerHandler != null) {
                // The debug system property wins; an empty value falls back to the cloud setting,
                // whose default is "5".
                String startupTimeInterval = SystemProperty.getPropertyWithDefault("debug.proxy.pp2p.startup.delay","");
                if(TextUtils.isEmpty(startupTimeInterval)){
                    startupTimeInterval = CloudConfigWrapper.getStringConfig("proxy.pp2p.cache.startup.delay","5");
                }
                int minutes = CommonUtils.parseInt(startupTimeInterval,5);
                // Minutes to milliseconds in int math; the default 5 gives 5 * 60 * 1000 = 300000
                // ms before onStartUpMessage runs.
                mTimerHandler.sendEmptyMessageDelayed(EVENT_STARTUP,  minutes * 60 * 1000);
                OttLog.debug(TAG, "runStartTimerStartUp  interval(m) : " + minutes);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Seconds from a successful start-up check to the first cache run: the debug property, else
     * the cloud setting, else 60.
     */
    private static int startCacheDelaySeconds() {
        String seconds = SystemProperty.getPropertyWithDefault("debug.proxy.pp2p.cache.start.delay", "");
        if (TextUtils.isEmpty(seconds)) {
            seconds = CloudConfigWrapper.getStringConfig("proxy.pp2p.cache.start.delay", "60");
        }
        // 60 is passed as parseInt's fallback; the caller multiplies by 1000L, so the default
        // gives 60000 ms as a long.
        return CommonUtils.parseInt(seconds, 60);
    }

    private void schedulePolling() {
        try {
            if (mTimerHandler != null) {
                // Same lookup order as the start-up delay: debug property, then cloud setting,
                // then 120.
                String pollIntervalStr = SystemProperty.getPropertyWithDefault("debug.proxy.pp2p.poll.time","");
                if(TextUtils.isEmpty(pollIntervalStr)){
                    pollIntervalStr = CloudConfigWrapper.getStringConfig("proxy.pp2p.cache.poll.time","120");
                }
                // Stored so onPollingMessage can repost with the same interval; the default 120
                // minutes is 7200000 ms.
                mPollingTimerMinutes = CommonUtils.parseInt(pollIntervalStr,120);
                mTimerHandler.sendEmptyMessageDelayed(EVENT_POLLING, mPollingTimerMinutes * 60 * 1000);
                OttLog.warn(TAG, "runStartTimerInterval2Hour  mPollingTimer(m) : " + mPollingTimerMinutes);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void handleIntentAction(Intent intent) {
        if (intent == null) {
            return;
        }

        // Each branch reads the action, and only the exact string "true" from the property or
        // cloud setting turns a screen or dream branch on.
        try {
            // App replace, uninstall, shutdown, need stop P2P.
            if ((Intent.ACTION_PACKAGE_REPLACED.equals(intent.getAction()) || Intent.ACTION_PACKAGE_REMOVED.equals(intent.getAction())
                    ||  Intent.ACTION_SHUTDOWN.equals(intent.getAction()))) {
                // Package replace, package remove and shutdown stop all engines and schedule
                // nothing, so the cache stays down until another start.
                OttLog.debug(TAG, "onIntentReceiveAction  Intent.action : " + intent.getAction());
                // kill p2p.
                PP2PEngineManager.getInstance().stopAll();
            }else if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {//处理屏幕关闭
                // Screen off defaults to "true": engines stop and start-up reruns at once on a
                // pool thread, re-registering the receiver and rescheduling the first cache run.
                String screen = SystemProperty.getPropertyWithDefault("debug.proxy.pp2p.cache.scnoff", "");
                if (TextUtils.isEmpty(screen)) {
                    screen = CloudConfigWrapper.getStringConfig("proxy.pp2p.cache.screen.off", "true");
                }
                OttLog.debug(TAG, "onIntentReceiveAction  Intent.action : " + intent.getAction() + " screen.off : "+screen);
                if("true".equals(screen)){
                    // kill p2p.
                    PP2PEngineManager.getInstance().stopAll();
                    onStartUpMessage();
                }

            }else if(Intent.ACTION_DREAMING_STOPPED.equals(intent.getAction())){ //屏幕保护程序关闭
                // Screen saver stop defaults to "false"; when on, it acts like screen off with an
                // immediate restart.
                String dream = SystemProperty.getPropertyWithDefault("debug.pp2p.cache.dream.stop", "");
                if (TextUtils.isEmpty(dream)) {
                    dream = CloudConfigWrapper.getStringConfig("proxy.pp2p.cache.dream.stop", "false");
                }
                OttLog.debug(TAG, "onIntentReceiveAction  Intent.action : " + intent.getAction() + " dream.stop : "+dream);
                if("true".equals(dream)){
                    // kill p2p.
                    PP2PEngineManager.getInstance().stopAll();
                    onStartUpMessage();
                }
            }else if(Intent.ACTION_SCREEN_ON.equals(intent.getAction())){
                // Screen on defaults to "true"; engines stop and start-up is delayed through
                // EVENT_START_UP_AFTER rather than run at once.
                String screenOn = SystemProperty.getPropertyWithDefault("debug.proxy.pp2p.cache.scnon", "");
                if (TextUtils.isEmpty(screenOn)) {
                    screenOn = CloudConfigWrapper.getStringConfig("proxy.pp2p.cache.screen.on", "true");
                }

                OttLog.debug(TAG, "onIntentReceiveAction  Intent.action : " + intent.getAction() + " screen.on : "+screenOn);
                if("true".equals(screenOn)){
                    // kill p2p.
                    PP2PEngineManager.getInstance().stopAll();
                    // restart after one minute.
                    if (mTimerHandler != null) {
                        // Removing the pending restart first means repeated screen-on or
                        // dream-start events push the restart to 60000 ms after the latest one.
                        mTimerHandler.removeMessages(EVENT_START_UP_AFTER);
                        mTimerHandler.sendEmptyMessageDelayed(EVENT_START_UP_AFTER, 60 * 1000);
                    }
                }
            }else if(Intent.ACTION_DREAMING_STARTED.equals(intent.getAction())){
                // Dream start defaults to "false"; when on, it follows the same
                // stop-then-restart-after-one-minute path as screen on.
                String dream = SystemProperty.getPropertyWithDefault("debug.pp2p.cache.dream.start", "");
                if (TextUtils.isEmpty(dream)) {
                    dream = CloudConfigWrapper.getStringConfig("proxy.pp2p.cache.dream.start", "false");
                }
                OttLog.debug(TAG, "onIntentReceiveAction  Intent.action : " + intent.getAction() + " dream.start : "+dream);
                if("true".equals(dream)){
                    // kill p2p.
                    PP2PEngineManager.getInstance().stopAll();
                    // restart after one minute.
                    if (mTimerHandler != null) {
                        mTimerHandler.removeMessages(EVENT_START_UP_AFTER);
                        mTimerHandler.sendEmptyMessageDelayed(EVENT_START_UP_AFTER, 60 * 1000);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * 处理缓存启动消息并重新设置定时器
     */

    private void onStartCacheMessage() {
        // Runs on the main thread for EVENT_START_CACHE; decides whether to start the cache now
        // and always posts the next run, so the cycle keeps itself going until stopTimers.
        boolean noStartRegion = P2PCacheUtils.isNoStartRegion();
        boolean isPlaying = P2PCacheUtils.isPlaying();
        OttLog.warn(TAG, "onReceiveActionStartCache  enter noStartRegion : " + noStartRegion + " ,isPlaying : "+isPlaying);

        if (noStartRegion) {
            boolean isRemoteCopy = P2PCacheUtils.isRemoteCopy();
            OttLog.warn(TAG, "onReceiveActionStartCache busying remoteCopy : " + isRemoteCopy);
            // In a no-start region the cache only starts when remote copy is on and nothing is
            // playing.
            if (isRemoteCopy && !isPlaying) {
                startP2PCacheAsync(false);
                //计算下一个时间段的上传点
                if (mTimerHandler != null) {                
                    int tmp1= P2PCacheUtils.getPollCount();
                    // Integer division spreads runs over a day: a poll count of 3 gives 8 hours,
                    // 28800000 ms; a count of 5 gives 4 hours.
                    int intervalHour =24/tmp1;
                    OttLog.warn(TAG, "onReceiveActionStartCache busying poll next day intervalHour : " + intervalHour+" ,countOfDay : "+tmp1);
                    mTimerHandler.removeMessages(EVENT_START_CACHE);
                    mTimerHandler.sendEmptyMessageDelayed(EVENT_START_CACHE, intervalHour * 60 * 60 * 1000);
                }
            } else {
                // Busy path: wait the poll interval in hours plus random jitter; 1000L keeps the
                // sum in long math, e.g. 2 hours is 7200000 ms plus up to 14340000 ms of jitter
                // with default settings.
                int hour = P2PCacheUtils.getPollInterval();
                OttLog.warn(TAG, "onReceiveActionStartCache busying hour : " + hour);
                if (mTimerHandler != null) {                               
                    mTimerHandler.removeMessages(EVENT_START_CACHE);
                    mTimerHandler.sendEmptyMessageDelayed(EVENT_START_CACHE, hour * 60 * 60 * 1000L + randomDelayMillis());
                }
            }
        } else {
            // Outside no-start regions the cache starts whether or not playback is running.
            startP2PCacheAsync(false);
            //计算下一个时间段的上传点
            if (mTimerHandler != null) {  
                int tmp= P2PCacheUtils.getPollCount();
                int intervalHour =24/tmp;
                OttLog.warn(TAG, "onReceiveActionStartCache no busy next day intervalHour : " + intervalHour+" ,countOfDay : "+tmp);
                mTimerHandler.removeMessages(EVENT_START_CACHE);
                mTimerHandler.sendEmptyMessageDelayed(EVENT_START_CACHE, intervalHour * 60 * 60 * 1000);
            }
        }
    }

    /**
     * 重新计算上传点
     */
    public void resetPollingTimer(){
        // Replaces any pending cache run with one after the poll interval in hours, with no random
        // jitter added, unlike the busy path in onStartCacheMessage.
        int hour = P2PCacheUtils.getPollInterval();
        OttLog.warn(TAG, "reSetPollingTimer hour : " + hour);
        if (mTimerHandler != null) {                               
            mTimerHandler.removeMessages(EVENT_START_CACHE);
            mTimerHandler.sendEmptyMessageDelayed(EVENT_START_CACHE, hour * 60 * 60 * 1000L);
        }
    }

    private void onPollingMessage() {
        try {
            if (mTimerHandler != null) {
                // A value of 0 means schedulePolling has not run yet, and then no message is
                // reposted.
                if (mPollingTimerMinutes > 0) {
                    if(P2PCacheUtils.isCacheForceStopped()) {
                        // Yingshi force stop flag.
                        return;
                    }

                    // The next poll is posted before this one is queued, so the cycle keeps going
                    // whatever the publish task does on the pool.
                    mTimerHandler.removeMessages(EVENT_POLLING);
                    mTimerHandler.sendEmptyMessageDelayed(EVENT_POLLING, mPollingTimerMinutes * 60 * 1000);
                    runCachePoll();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void onStartUpMessage() {//处理开机启动通知
        // The steps run in order on one pool thread: clear cache, register receivers and post the
        // first cache run, then queue startUpCache as a separate pool task.
        P2PThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                P2PCacheUtils.clearAllCache(false);
                runStart();
                runStartUpTask();
            }
        });
    }

    private void runCachePoll() {
        P2PThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                // Runs on a pool thread so publishing never blocks the main-thread Handler.
                P2PCacheMgr.getInstance().publishHourly();
            }
        });
    }

    private void runStartUpTask() {
        P2PThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                startUpCache();
            }
        });
    }

    public void startUpCache(){
        // Same failure rule as startCacheByType: any early return, rejected check or exception
        // leaves this false and the finally block tears everything down.
        boolean isStart = false;
        try {
            if (DebugFlags.debugLog) {
                OttLog.debug(TAG, "onReceiveActionStartUp enter.");
            }

            if (mTimerHandler != null) {
                // Drops a pending EVENT_STARTUP so a direct call or a restart path does not also
                // fire the initial delayed start-up.
                mTimerHandler.removeMessages(EVENT_STARTUP);
            }

            if (!ensureContext()) {
                OttLog.error(TAG, "onReceiveActionStartUp uninit.");
                isStart = false;
                return;
            }

            // Yingshi force stop flag.
            if (P2PCacheUtils.isCacheForceStopped()) {
                OttLog.error(TAG, "onReceiveActionStartUp isForceStop is true.");
                isStart = false;
                return;
            }

            // check cibn package. Yingshi exist, no cache.
            if (P2PCacheUtils.isYingshiInstalled()) {
                OttLog.error(TAG, "onReceiveActionStartUp cibn package, yingshi is Exist, no cache.");
                isStart = false;
                return;
            }

            ProxyP2pUtil.loadConfig(false);
            File saveDir = com.calbetra.m3u8Proxy.videocache.StorageUtils.getIndividualCacheDirectory(mContext);
            boolean pp2pCacheIsEnable = ProxyP2pUtil.isPp2pCacheEnabled();
            // Unlike startCacheByType, start-up also needs free storage, an existing cache
            // directory and the upload switch.
            boolean checkAvailableStorage = CacheContinueUtil.checkAvailableStorage(saveDir);
            boolean isValidDir = (null != saveDir && saveDir.exists());
            boolean isRegion = ProxyP2pUtil.isRegion();
            boolean isYpsSwitch = ProxyP2pUtil.isUploadEnabled();

            OttLog.debug(TAG, "onReceiveActionStartUp pp2pCacheIsEnable : " + pp2pCacheIsEnable
                    + " ,checkAvailableStorage : " + checkAvailableStorage
                    + " ,isValidDir : " + isValidDir
                    + " ,isRegion : "+isRegion
                    + " ,upload : "+isYpsSwitch
            );

            HashMap<String, String> dataMap = new HashMap<String, String>();
            StringBuilder sbStartInfo = new StringBuilder();
            sbStartInfo.append("pp2pEnable:").append(pp2pCacheIsEnable)
                    .append("_checkAvailableStorage:").append(checkAvailableStorage)
                    .append("_isValidDir:").append(isValidDir)
                    .append("_isRegion:").append(isRegion)
            ;

            // yes or no start .
            dataMap.put("pp2p_cache_start_info", sbStartInfo.toString());
            dataMap.put("pp2p_cache_alarm_start_time", String.valueOf(System.currentTimeMillis()));

            // All five checks must pass; the upload switch is checked but not written into the
            // reported start info string.
            if (pp2pCacheIsEnable && checkAvailableStorage && isValidDir && isRegion && isYpsSwitch) {
                P2PCacheMgr.getInstance().setSaveDir(saveDir);
                // load local files.
                if(P2PCacheMgr.getInstance().loadLocalM3u8Files()){
                    // set polling timer.
                    schedulePolling();
                }
                isStart = true;
                ProxyP2pUtil.reportEvent(ErrorCode.PROXY_TS_CACHE_DOWNLOAD, "99858", dataMap);
            } else {
                // Rejection runs stopTimers, which also removes the cache run that
                // startCacheByType may just have posted.
                isStart = false;
                OttLog.debug(TAG, "onReceiveActionStartUp pp2pCacheIsEnable false:<");
                ProxyP2pUtil.reportEvent(ErrorCode.PROXY_TS_CACHE_DOWNLOAD, "99864", dataMap);
            }
        } catch (Exception e) {
            e.printStackTrace();
            isStart = false;
        } finally {
            if (!isStart) {
                unregisterShutdownReceiver();
                stopTimers();
            }
        }
    }

    /**
     * isAccsStart is only logged and reported as the start type; within this class it is passed as
     * false.
     */
    private void startP2PCacheAsync(final boolean isAccsStart){
        P2PThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                startP2PCache(isAccsStart);
            }
        });
    }

    /**
     * The checks here are collected first and reported together, including the force-stop flag and
     * the download switch, before one decision.
     */
    private void startP2PCache(boolean isAccsStart) {
        boolean isStart = false;
        try {
            if (!ensureContext()) {
                OttLog.error(TAG, "startP2PCache no isInit isAccsStart : " + isAccsStart);
                isStart = false;
                return;
            }

            // check cibn package. Yingshi exist, no cache.
            if (P2PCacheUtils.isYingshiInstalled()) {
                OttLog.error(TAG, "checkAvailableStorage cibn package, yingshi is Exist, no cache.");
                isStart = false;
                return;
            }

            ProxyP2pUtil.loadConfig(false);
            HashMap<String, String> dataMap = new HashMap<String, String>();
            File saveDir = com.calbetra.m3u8Proxy.videocache.StorageUtils.getIndividualCacheDirectory(mContext);
            // ensure pp2p is enable.
            boolean pp2pCacheIsEnable = ProxyP2pUtil.isPp2pCacheEnabled();
            boolean pp2pCacheDown = ProxyP2pUtil.isPp2pCacheDownEnabled();

            boolean checkAvailableStorage = CacheContinueUtil.checkAvailableStorage(saveDir);
            boolean isValidDir = (null != saveDir && saveDir.exists());
            boolean isForceStop = P2PCacheUtils.isCacheForceStopped();
            boolean isRegion = ProxyP2pUtil.isRegion();

            OttLog.debug(TAG, "startP2PCache pp2pCacheIsEnable : " + pp2pCacheIsEnable
                    + " ,pp2pCacheDown : " + pp2pCacheDown
                    + " ,checkAvailableStorage : " + checkAvailableStorage
                    + " ,isValidDir : " + isValidDir
                    + " ,isAccsStart : " + isAccsStart
                    + " ,isForceStop : " + isForceStop
                    + " ,isRegion : " + isRegion
            );

            if (DebugFlags.debugLog) {
                OttLog.debug(TAG, "onReceiveActionStartUp saveDir : " + (null != saveDir ? saveDir.getAbsolutePath() : "empty saveDir"));
            }

            StringBuilder sbStartInfo = new StringBuilder();
            sbStartInfo.append("pp2pEnable:").append(pp2pCacheIsEnable)
                    .append("_pp2pCacheDown:").append(pp2pCacheDown)
                    .append("_checkAvailableStorage:").append(checkAvailableStorage)
                    .append("_isValidDir:").append(isValidDir)
                    .append("_isAcces:").append(isAccsStart)
                    .append("_isForceStop:").append(isForceStop)
                    .append("_isRegion:").append(isRegion)
            ;

            dataMap.put("pp2p_cache_start_info", sbStartInfo.toString());
            dataMap.put("pp2p_cache_alarm_start_time", String.valueOf(System.currentTimeMillis()));
            // Six conditions must hold; a force stop set after start-up shows up here as a
            // rejected start with full report data.
            if (pp2pCacheIsEnable && pp2pCacheDown && checkAvailableStorage && isValidDir && !isForceStop && isRegion) {
                isStart = true;

                // Reported start type is "1" for a timer start, "2" when isAccsStart is true, and
                // "0" when the start is rejected.
                dataMap.put("pp2p_cache_start_type", isAccsStart ? "2":"1");
                P2PCacheMgr.getInstance().setSaveDir(saveDir);
                // The save directory must be set before start so the manager works in the
                // directory just checked.
                P2PCacheMgr.getInstance().start();

                // set polling timer.
                schedulePolling();
                // success
                ProxyP2pUtil.reportEvent(ErrorCode.PROXY_TS_CACHE_DOWNLOAD, "99855", dataMap);
            } else {
                OttLog.error(TAG, "startP2PCache pp2pCacheIsEnable false:<");
                isStart = false;
                dataMap.put("pp2p_cache_start_type", "0");
                ProxyP2pUtil.reportEvent(ErrorCode.PROXY_TS_CACHE_DOWNLOAD, "99865", dataMap);
            }
        } catch (Exception e) {
            e.printStackTrace();
            isStart = false;
            OttLog.error(TAG, "startP2PCache Exception :"+e.getMessage());
        } finally {
            if (!isStart) {
                unregisterShutdownReceiver();
                stopTimers();
            }
        }
    }

    // Timer Handler.
    private Handler mTimerHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(final Message msg) {
            // mTimerHandler is created on the main looper when the instance is constructed, so
            // every message is handled on the main thread and the null checks elsewhere always
            // pass.
            if (DebugFlags.debugLog) {
                OttLog.warn(TAG, "handleMessage  what : " + msg.what);
            }

            // Initial start-up and the delayed restart share onStartUpMessage; separate codes let
            // screen and dream events replace only their own pending restart.
            if (msg.what == EVENT_STARTUP) {
                onStartUpMessage();
            } else if (msg.what == EVENT_POLLING) {
                onPollingMessage();
            } else if(msg.what == EVENT_START_CACHE){
                onStartCacheMessage();
            }else if(msg.what == EVENT_START_UP_AFTER){
                onStartUpMessage();
            }
        }
    };


    private void unregisterShutdownReceiver() {
        // Called from failure paths on pool threads as well as the main thread.
        OttLog.warn(TAG, "unRegister");
        try {
            if (mContext != null){
                if(mActionReceiver != null) {
                    // Removes the receiver from both filters it was registered with; Throwable is
                    // caught because unregistering a receiver the context does not know throws.
                    mContext.unregisterReceiver(mActionReceiver);
                    mActionReceiver = null;
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    public void stopTimers() {
        OttLog.warn(TAG, "stopRemind");
        try {
            if (mTimerHandler != null) {
                // A null token removes every pending message of all four codes from this Handler,
                // so no start-up, poll or cache run survives.
                mTimerHandler.removeCallbacksAndMessages(null);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Reset even when removal throws, so startTimer can always start a fresh sequence
        // afterwards.
        mTimerIsStart = false;
    }

    private long randomDelayMillis() {
        // Upper bounds for the jitter, read from cloud settings with defaults of 4 hours and 60
        // minutes.
        int hour = CloudConfigWrapper.getIntConfig("sysplayer.proxy.pp2p.cache.top.randomhour", 4);
        int min = CloudConfigWrapper.getIntConfig("sysplayer.proxy.pp2p.cache.top.randommin",60);
        Random random = new Random(System.currentTimeMillis());
        // nextInt(n) picks 0 to n-1, so the defaults give 0 up to 3 * 3600000 + 59 * 60000 =
        // 14340000 ms; the int result is widened to long on return.
        return (random.nextInt(hour) * 60 * 60 * 1000 + random.nextInt(min) * 60 * 1000);
    }
}
