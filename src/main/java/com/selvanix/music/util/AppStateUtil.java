package com.selvanix.music.util;

import com.selvanix.music.uibase.manager.AppManager;

public class AppStateUtil {
    /**
     * Toasts show only while one of the app's activities is in the foreground.
     */
    public static boolean canShowToast() {
        return AppManager.getInstance().isForeground();
    }
}
