package com.sl.whale.init;

import android.content.Context;

import com.selvanix.music.util.MainHandler;
import com.selvanix.music.util.logtrack.LogTracker;
import com.sl.whale.agoo.AgooManager;
import com.sl.whale.user.manager.UserManager2;
import com.youku.shuttleproxy.ShuttleProxy;

/**
 * Runs the app's start-up and tells when it is done; the splash waits for it. The start-up is
 * posted to the main thread, so it runs once the Application has been created, before the first
 * screen's first poll.
 */
public class StartUpManager {
    private static final StartUpManager INSTANCE = new StartUpManager();

    private volatile boolean mStartUpFinished;
    private volatile boolean mSplashDismissed;

    public static StartUpManager getInstance() {
        return INSTANCE;
    }

    /**
     * Reads back the user session, registers push and starts the player SDK with its local proxy,
     * once a process, then reports start-up finished.
     */
    public void start(final Context context) {
        MainHandler.handler.post(new Runnable() {
            @Override
            public void run() {
                if (mStartUpFinished) {
                    return;
                }
                try {
                    UserManager2.getInstance().restore();
                    AgooManager.INSTANCE.init();
                    ShuttleProxy.init(context);
                } finally {
                    LogTracker.log("StartUpManager", "start-up finished");
                    mStartUpFinished = true;
                }
            }
        });
    }

    public boolean isStartUpFinished() {
        return mStartUpFinished;
    }

    public void setSplashDismissed(boolean dismissed) {
        mSplashDismissed = dismissed;
    }

    public boolean isSplashDismissed() {
        return mSplashDismissed;
    }
}
