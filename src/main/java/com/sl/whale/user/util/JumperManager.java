package com.sl.whale.user.util;

import com.selvanix.music.uibase.manager.AppManager;

/**
 * The activities shown, under the name some callers use: the app's AppManager.
 */
public final class JumperManager {
    private JumperManager() {
    }

    public static AppManager getInstance() {
        return AppManager.getInstance();
    }
}
