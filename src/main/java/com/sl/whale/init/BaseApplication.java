package com.sl.whale.init;

import android.app.Application;
import android.content.Context;

import com.selvanix.music.uibase.manager.AppManager;
import com.selvanix.music.util.AppContextHolder;

/**
 * The app's Application: holds the context and runs the start-up.
 */
public class BaseApplication extends Application {
    private static Context sContext;

    public static Context getContext() {
        return sContext;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        sContext = this;
        AppContextHolder.setContext(this);
        AppManager.getInstance().init(this);
        StartUpManager.getInstance().start(this);
    }
}
